package tv.selridor.ptools.util;

import java.util.Arrays;

/**
 * A compact map for a few entries. Keys are kept in arrays and found by a linear search on their
 * hash codes, then compared with equals. It is not thread-safe.
 */
public class pSmallHashMap<K, V> {
	
	private Object[] m_data_keys;
	private Object[] m_data_values;
	private int[] m_data_hashes;
	private int m_data_size;
	
	public pSmallHashMap(int p_capacity) {
		m_data_keys = new Object[p_capacity];
		m_data_values = new Object[p_capacity];
		m_data_hashes = new int[p_capacity];
	}
	
	/**
	 * Returns null if p_key is not stored.
	 */
	@SuppressWarnings("unchecked")
	public V get(K p_key) {
		final int i = indexOf(p_key);
		return i >= 0 ? (V) m_data_values[i] : null;
	}
	
	/**
	 * Stores p_value under p_key and returns the previous value.
	 */
	@SuppressWarnings("unchecked")
	public V put(K p_key, V p_value) {
		final int i = indexOf(p_key);
		if (i >= 0) {
			final V i_old = (V) m_data_values[i];
			m_data_values[i] = p_value;
			return i_old;
		}
		if (m_data_size == m_data_keys.length) {
			final int i_capacity = Math.max(4, m_data_size * 2);
			m_data_keys = Arrays.copyOf(m_data_keys, i_capacity);
			m_data_values = Arrays.copyOf(m_data_values, i_capacity);
			m_data_hashes = Arrays.copyOf(m_data_hashes, i_capacity);
		}
		m_data_keys[m_data_size] = p_key;
		m_data_values[m_data_size] = p_value;
		m_data_hashes[m_data_size] = p_key.hashCode();
		m_data_size++;
		return null;
	}
	
	private int indexOf(Object p_key) {
		final int i_hash = p_key.hashCode();
		for (int i = 0; i < m_data_size; i++) {
			if (m_data_hashes[i] == i_hash && p_key.equals(m_data_keys[i])) {
				return i;
			}
		}
		return -1;
	}
	
}
