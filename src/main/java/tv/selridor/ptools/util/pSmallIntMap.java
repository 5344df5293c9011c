package tv.selridor.ptools.util;

import java.util.Arrays;

/**
 * A compact map from int keys to values, for a few entries. Readers need no lock: every change
 * builds new arrays and publishes them at once, so a reader always sees a complete state.
 */
public class pSmallIntMap<V> {
	
	/**
	 * One published state. Its arrays are never changed after construction.
	 */
	private static final class pEntries {
		
		private final int[] m_data_keys;
		private final Object[] m_data_values;
		
		pEntries(int[] p_keys, Object[] p_values) {
			m_data_keys = p_keys;
			m_data_values = p_values;
		}
		
		int indexOf(int p_key) {
			for (int i = 0; i < m_data_keys.length; i++) {
				if (m_data_keys[i] == p_key) {
					return i;
				}
			}
			return -1;
		}
	}
	
	private static final pEntries EMPTY = new pEntries(new int[0], new Object[0]);
	
	private volatile pEntries m_data_entries = EMPTY;
	
	/**
	 * Returns null if p_key is not stored.
	 */
	@SuppressWarnings("unchecked")
	public V get(int p_key) {
		final pEntries i_entries = m_data_entries;
		final int i = i_entries.indexOf(p_key);
		return i >= 0 ? (V) i_entries.m_data_values[i] : null;
	}
	
	/**
	 * Stores p_value under p_key, replacing any earlier value.
	 */
	public synchronized void put(int p_key, V p_value) {
		final pEntries i_entries = m_data_entries;
		final int i = i_entries.indexOf(p_key);
		final Object[] i_values;
		if (i >= 0) {
			i_values = i_entries.m_data_values.clone();
			i_values[i] = p_value;
			m_data_entries = new pEntries(i_entries.m_data_keys, i_values);
		} else {
			final int i_len = i_entries.m_data_keys.length;
			final int[] i_keys = Arrays.copyOf(i_entries.m_data_keys, i_len + 1);
			i_values = Arrays.copyOf(i_entries.m_data_values, i_len + 1);
			i_keys[i_len] = p_key;
			i_values[i_len] = p_value;
			m_data_entries = new pEntries(i_keys, i_values);
		}
	}
	
	/**
	 * Removes p_key if it is stored. Later entries move down by one position.
	 */
	public synchronized void remove(int p_key) {
		final pEntries i_entries = m_data_entries;
		final int i = i_entries.indexOf(p_key);
		if (i < 0) {
			return;
		}
		final int i_len = i_entries.m_data_keys.length - 1;
		final int[] i_keys = new int[i_len];
		final Object[] i_values = new Object[i_len];
		System.arraycopy(i_entries.m_data_keys, 0, i_keys, 0, i);
		System.arraycopy(i_entries.m_data_keys, i + 1, i_keys, i, i_len - i);
		System.arraycopy(i_entries.m_data_values, 0, i_values, 0, i);
		System.arraycopy(i_entries.m_data_values, i + 1, i_values, i, i_len - i);
		m_data_entries = new pEntries(i_keys, i_values);
	}
	
	public int size() {
		return m_data_entries.m_data_keys.length;
	}
	
	/**
	 * Returns the value at position p_index, from 0 to size()-1, in insertion order.
	 */
	@SuppressWarnings("unchecked")
	public V getValue(int p_index) {
		return (V) m_data_entries.m_data_values[p_index];
	}
	
	public synchronized void clear() {
		m_data_entries = EMPTY;
	}
	
}
