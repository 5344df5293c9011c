package tv.selridor.ptools.util;

import java.util.ArrayList;

/**
 * Holds the array-backed list types: a small list interface with its default implementation, and
 * a base class that keeps its elements in a protected list.
 */
public final class pArrayListUtil {
	
	/**
	 * An indexed list in insertion order.
	 */
	public interface pArrayList<T> extends pListUtil.pListIterator<T> {
		
		/**
		 * Appends p_element at the end.
		 */
		boolean add(T p_element);
		
		void clear();
	}
	
	/**
	 * The default pArrayList. It is not thread-safe.
	 */
	public static class pOptimizedArrayList<T> extends ArrayList<T> implements pArrayList<T> {
		
		private static final long serialVersionUID = 1L;
		
		public pOptimizedArrayList() {
			super();
		}
	}
	
	/**
	 * Base class for objects that are built on a list but do not expose it: the list methods are
	 * protected and carry a list_ prefix, so subclasses are free to declare size(), get() or
	 * clear() with their own meaning. It is not thread-safe.
	 */
	public static class pObjectList_Protected {
		
		private final ArrayList<Object> m_data_list;
		
		protected pObjectList_Protected(int p_capacity) {
			m_data_list = new ArrayList<Object>(p_capacity);
		}
		
		/**
		 * Copies the elements of p_tocopy into a list of its own, so later changes to either
		 * object do not affect the other.
		 */
		protected pObjectList_Protected(pObjectList_Protected p_tocopy) {
			m_data_list = new ArrayList<Object>(p_tocopy.m_data_list);
		}
		
		protected int list_size() {
			return m_data_list.size();
		}
		
		protected Object list_get(int p_index) {
			return m_data_list.get(p_index);
		}
		
		/**
		 * Replaces the element at p_index and returns the previous one.
		 */
		protected Object list_set(int p_index, Object p_obj) {
			return m_data_list.set(p_index, p_obj);
		}
		
		/**
		 * Appends p_obj at the end.
		 */
		protected void list_add(Object p_obj) {
			m_data_list.add(p_obj);
		}
		
		/**
		 * Removes the element at p_index and returns it. Later elements shift down by one.
		 */
		protected Object list_remove(int p_index) {
			return m_data_list.remove(p_index);
		}
		
		protected void list_clear() {
			m_data_list.clear();
		}
	}
	
	private pArrayListUtil() {
		// prevent instantiation
	}
	
}
