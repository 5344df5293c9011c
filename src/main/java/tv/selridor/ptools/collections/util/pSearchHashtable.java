package tv.selridor.ptools.collections.util;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;

/**
 * A table of values found by exact key, or else by the first Pattern, in the order the Patterns
 * were added, that matches the key's string form from toString(K).
 * <p>
 * The exact-key table is not thread-safe; callers guard it with their own lock. The Pattern
 * entries may be read while another thread changes them.
 */
public class pSearchHashtable<K, V> implements pSimpleList, pObject.pCanDispose {
	
	/**
	 * One Pattern entry. Entries are never changed; a new value replaces the whole entry.
	 */
	private static final class pPatternEntry<V> {
		
		private final Pattern m_data_pattern;
		private final V m_data_value;
		
		pPatternEntry(Pattern p_pattern, V p_value) {
			m_data_pattern = p_pattern;
			m_data_value = p_value;
		}
		
		/**
		 * Patterns are equal when their expressions and flags are, so a Pattern compiled again
		 * from the same expression finds its entry.
		 */
		boolean isPattern(Pattern p_pattern) {
			return m_data_pattern.pattern().equals(p_pattern.pattern()) && m_data_pattern.flags() == p_pattern.flags();
		}
	}
	
	private final String m_data_id;
	
	private HashMap<K, V> m_data_keys = new HashMap<K, V>();
	
	private final CopyOnWriteArrayList<pPatternEntry<V>> m_data_patterns = new CopyOnWriteArrayList<pPatternEntry<V>>();
	
	/**
	 * @param p_listid id under which the table is registered in manager views
	 */
	public pSearchHashtable(String p_listid) {
		m_data_id = p_listid;
	}
	
	@Override
	public String getID() {
		return m_data_id;
	}
	
	/**
	 * The string that the Patterns are matched against. Subclasses override it for their key type.
	 */
	public String toString(K p_key) {
		return String.valueOf(p_key);
	}
	
	/**
	 * Sizes the exact-key table for at least p_capacity keys.
	 */
	public void ensureCapacity(int p_capacity) {
		final HashMap<K, V> i_keys = new HashMap<K, V>(p_capacity * 4 / 3 + 1);
		i_keys.putAll(m_data_keys);
		m_data_keys = i_keys;
	}
	
	/**
	 * Stores p_value under the exact key p_key and returns the previous value.
	 */
	public V put(K p_key, V p_value) {
		return m_data_keys.put(p_key, p_value);
	}
	
	/**
	 * Adds a Pattern entry at the end. An entry with the same Pattern gets the new value and keeps
	 * its position. Returns the previous value.
	 */
	public V put(Pattern p_pattern, V p_value) {
		synchronized (m_data_patterns) {
			for (int i = 0; i < m_data_patterns.size(); i++) {
				final pPatternEntry<V> i_entry = m_data_patterns.get(i);
				if (i_entry.isPattern(p_pattern)) {
					m_data_patterns.set(i, new pPatternEntry<V>(p_pattern, p_value));
					return i_entry.m_data_value;
				}
			}
			m_data_patterns.add(new pPatternEntry<V>(p_pattern, p_value));
			return null;
		}
	}
	
	/**
	 * Removes the exact key p_key and returns its value.
	 */
	public V remove(K p_key) {
		return m_data_keys.remove(p_key);
	}
	
	/**
	 * Removes the entry of p_pattern and returns its value.
	 */
	public V remove(Pattern p_pattern) {
		synchronized (m_data_patterns) {
			for (pPatternEntry<V> i_entry : m_data_patterns) {
				if (i_entry.isPattern(p_pattern)) {
					m_data_patterns.remove(i_entry);
					return i_entry.m_data_value;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the value of the exact key p_key if there is one. Otherwise returns the value of the
	 * first Pattern, in the order they were added, that matches toString(p_key) as a whole, or else
	 * p_default. A null value counts as no entry.
	 */
	public V get(K p_key, V p_default) {
		final V i_value = m_data_keys.get(p_key);
		if (i_value != null) {
			return i_value;
		}
		String i_string = null;
		for (pPatternEntry<V> i_entry : m_data_patterns) {
			if (i_string == null) {
				i_string = toString(p_key);
			}
			if (i_entry.m_data_pattern.matcher(i_string).matches() && i_entry.m_data_value != null) {
				return i_entry.m_data_value;
			}
		}
		return p_default;
	}
	
	/**
	 * Drops all entries. The table is not used afterwards.
	 */
	@Override
	public void dispose() {
		m_data_keys.clear();
		m_data_patterns.clear();
	}
	
}
