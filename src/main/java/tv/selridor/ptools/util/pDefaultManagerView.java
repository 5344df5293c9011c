package tv.selridor.ptools.util;

import java.util.HashMap;

/**
 * A manager view that keeps the runtime lists of its owner, each registered under an id.
 * Registering a list does not take it over: dispose() only drops the registrations, and the lists
 * stay in use by their owner.
 */
public class pDefaultManagerView implements pManagerView, pObject.pCanDispose {
	
	private final HashMap<String, pSimpleList> m_data_lists = new HashMap<String, pSimpleList>();
	
	/**
	 * Registers p_list under p_listid and replaces any list registered under that id before. A null
	 * list is ignored, since owners create their lists lazily.
	 */
	public void addRuntimeList(String p_listid, pSimpleList p_list) {
		if (p_list == null) {
			return;
		}
		synchronized (m_data_lists) {
			m_data_lists.put(p_listid, p_list);
		}
	}
	
	/**
	 * Registers p_list in p_view under the list's own id. Does nothing if the view is null (the
	 * owner has not created one yet), if it is not a pDefaultManagerView, or if the list is null.
	 */
	public static void addRuntimeList(pManagerView p_view, pSimpleList p_list) {
		if (p_view instanceof pDefaultManagerView && p_list != null) {
			((pDefaultManagerView) p_view).addRuntimeList(p_list.getID(), p_list);
		}
	}
	
	@Override
	public void dispose() {
		synchronized (m_data_lists) {
			m_data_lists.clear();
		}
	}
	
}
