package tv.selridor.ptools.collections.util;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * A thread-safe list in insertion order that tells its pSimpleListListeners when elements are
 * added or removed and when it is cleared. The listeners run after the change, outside the list's
 * lock, in the thread that made the change.
 */
public class pArrayList<T> implements pSimpleList {
	
	private final String m_data_id;
	
	private final String m_data_tostring;
	
	/**
	 * Vector synchronizes each call, so readers may iterate by index while another thread adds.
	 */
	private final Vector<T> m_data_elements = new Vector<T>();
	
	private final CopyOnWriteArrayList<pSimpleListListener> m_data_listeners = new CopyOnWriteArrayList<pSimpleListListener>();
	
	/**
	 * @param p_id id under which the list is registered in manager views
	 * @param p_tostring label returned by toString()
	 */
	public pArrayList(String p_id, String p_tostring) {
		m_data_id = p_id;
		m_data_tostring = p_tostring;
	}
	
	@Override
	public String getID() {
		return m_data_id;
	}
	
	public int size() {
		return m_data_elements.size();
	}
	
	public T elementAt(int p_index) {
		return m_data_elements.elementAt(p_index);
	}
	
	/**
	 * Appends p_element at the end, then fires added().
	 */
	public void addElement(T p_element) {
		m_data_elements.addElement(p_element);
		for (pSimpleListListener i_listener : m_data_listeners) {
			i_listener.added(this, p_element);
		}
	}
	
	/**
	 * Removes the first occurrence of p_element. Fires removed() and returns true only if it was
	 * present.
	 */
	public boolean removeElement(T p_element) {
		if (!m_data_elements.removeElement(p_element)) {
			return false;
		}
		for (pSimpleListListener i_listener : m_data_listeners) {
			i_listener.removed(this, p_element);
		}
		return true;
	}
	
	/**
	 * Returns a copy of the elements in index order, so callers may change the list while they
	 * iterate the copy.
	 */
	public Object[] getObjectList() {
		return m_data_elements.toArray();
	}
	
	/**
	 * Removes all elements, then fires cleared() once.
	 */
	public void clear() {
		m_data_elements.clear();
		for (pSimpleListListener i_listener : m_data_listeners) {
			i_listener.cleared(this);
		}
	}
	
	public void addSimpleListListener(pSimpleListListener p_listener) {
		if (p_listener != null) {
			m_data_listeners.addIfAbsent(p_listener);
		}
	}
	
	public void removeSimpleListListener(pSimpleListListener p_listener) {
		m_data_listeners.remove(p_listener);
	}
	
	@Override
	public String toString() {
		return m_data_tostring;
	}
	
}
