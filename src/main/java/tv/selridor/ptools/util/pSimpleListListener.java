package tv.selridor.ptools.util;

/**
 * Receives the changes of a pSimpleList. Each callback runs after the change is done.
 */
public interface pSimpleListListener {
	
	void added(pSimpleList p_list, Object p_value);
	
	void removed(pSimpleList p_list, Object p_value);
	
	/**
	 * Fired once after all elements were removed, without a removed() call per element.
	 */
	void cleared(pSimpleList p_list);
	
	void updated(pSimpleList p_list, Object p_value);
	
	/**
	 * Fired when the list is disposed.
	 */
	void closed(pSimpleList p_list);
	
}
