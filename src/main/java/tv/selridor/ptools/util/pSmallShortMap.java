package tv.selridor.ptools.util;

/**
 * A compact map from short keys to values, for a few entries. Readers need no lock, as with
 * pSmallIntMap, which holds the entries.
 */
public class pSmallShortMap<V> {
	
	private final pSmallIntMap<V> m_data_map = new pSmallIntMap<V>();
	
	/**
	 * Returns null if p_key is not stored.
	 */
	public V get(short p_key) {
		return m_data_map.get(p_key);
	}
	
	/**
	 * Stores p_value under p_key, replacing any earlier value.
	 */
	public void put(short p_key, V p_value) {
		m_data_map.put(p_key, p_value);
	}
	
}
