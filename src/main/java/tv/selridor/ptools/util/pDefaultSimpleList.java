package tv.selridor.ptools.util;

import java.util.Vector;

/**
 * A thread-safe list of objects in insertion order, registered in manager views under its id.
 */
public class pDefaultSimpleList implements pSimpleList, pObject.pCanDispose {
	
	private final String m_data_id;
	
	/**
	 * Vector synchronizes each call, so readers may iterate by index while another thread adds.
	 */
	private final Vector<Object> m_data_elements = new Vector<Object>();
	
	public pDefaultSimpleList(String p_id) {
		m_data_id = p_id;
	}
	
	@Override
	public String getID() {
		return m_data_id;
	}
	
	/**
	 * Appends p_obj at the end.
	 */
	public void addElement(Object p_obj) {
		m_data_elements.addElement(p_obj);
	}
	
	/**
	 * Removes the first occurrence of p_obj and returns true if it was present.
	 */
	public boolean removeElement(Object p_obj) {
		return m_data_elements.removeElement(p_obj);
	}
	
	public int size() {
		return m_data_elements.size();
	}
	
	public Object elementAt(int p_index) {
		return m_data_elements.elementAt(p_index);
	}
	
	/**
	 * Releases the contents. The elements themselves are not disposed.
	 */
	@Override
	public void dispose() {
		m_data_elements.clear();
	}
	
}
