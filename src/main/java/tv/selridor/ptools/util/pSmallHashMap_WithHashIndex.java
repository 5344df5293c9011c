package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map with hash lookup that also gives its entries by position, in insertion order. Replacing
 * the value of a key keeps its position. It is not thread-safe.
 */
public class pSmallHashMap_WithHashIndex<K, V> {
	
	private final HashMap<K, V> m_data_map = new HashMap<K, V>();
	
	/**
	 * The keys in insertion order; getKey(n) and getValue(n) both read entry n from here.
	 */
	private final ArrayList<K> m_data_keys = new ArrayList<K>();
	
	/**
	 * Stores p_value under p_key and returns the previous value.
	 */
	public V put(K p_key, V p_value) {
		if (!m_data_map.containsKey(p_key)) {
			m_data_keys.add(p_key);
		}
		return m_data_map.put(p_key, p_value);
	}
	
	/**
	 * Returns null if p_key is not stored.
	 */
	public V get(K p_key) {
		return m_data_map.get(p_key);
	}
	
	/**
	 * Removes p_key and returns its value. Later entries move down by one position.
	 */
	public V remove(K p_key) {
		if (!m_data_map.containsKey(p_key)) {
			return null;
		}
		m_data_keys.remove(p_key);
		return m_data_map.remove(p_key);
	}
	
	public int size() {
		return m_data_keys.size();
	}
	
	/**
	 * Returns the key at position p_index, or null if there is none.
	 */
	public K getKey(int p_index) {
		return p_index >= 0 && p_index < m_data_keys.size() ? m_data_keys.get(p_index) : null;
	}
	
	/**
	 * Returns the value at position p_index, or null if there is none.
	 */
	public V getValue(int p_index) {
		return p_index >= 0 && p_index < m_data_keys.size() ? m_data_map.get(m_data_keys.get(p_index)) : null;
	}
	
}
