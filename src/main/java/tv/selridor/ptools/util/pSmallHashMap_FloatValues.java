package tv.selridor.ptools.util;

import java.util.Arrays;

/**
 * A compact map from a few keys to primitive float values, without boxing. Keys are found by a
 * linear search with equals. It is not thread-safe.
 */
public class pSmallHashMap_FloatValues<K> {
	
	private Object[] m_data_keys = new Object[4];
	private float[] m_data_values = new float[4];
	private int m_data_size;
	
	/**
	 * Returns p_default if p_key is not stored.
	 */
	public float get(K p_key, float p_default) {
		final int i = indexOf(p_key);
		return i >= 0 ? m_data_values[i] : p_default;
	}
	
	/**
	 * Stores p_value under p_key, replacing any earlier value.
	 */
	public void put(K p_key, float p_value) {
		final int i = indexOf(p_key);
		if (i >= 0) {
			m_data_values[i] = p_value;
			return;
		}
		if (m_data_size == m_data_keys.length) {
			m_data_keys = Arrays.copyOf(m_data_keys, m_data_size * 2);
			m_data_values = Arrays.copyOf(m_data_values, m_data_size * 2);
		}
		m_data_keys[m_data_size] = p_key;
		m_data_values[m_data_size] = p_value;
		m_data_size++;
	}
	
	public int size() {
		return m_data_size;
	}
	
	private int indexOf(Object p_key) {
		for (int i = 0; i < m_data_size; i++) {
			if (p_key.equals(m_data_keys[i])) {
				return i;
			}
		}
		return -1;
	}
	
}
