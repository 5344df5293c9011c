package tv.selridor.ptools.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds maps with character sequence keys that can be looked up by a range of a longer sequence,
 * without building a substring for the lookup.
 */
public final class pHashMapUtil {
	
	/**
	 * A map whose keys are compared ignoring case. Not thread-safe: fill it first, then share it for
	 * reading.
	 */
	public static class pHashMap_CaseInsensitiveCharSequence<V> {
		
		private final HashMap<pKey, V> m_data_map = new HashMap<pKey, V>();
		
		/**
		 * Stores p_value and returns the previous value. A key that differs from a stored one only
		 * in case replaces its value and keeps the stored spelling.
		 */
		public V put(String p_key, V p_value) {
			return m_data_map.put(new pKey(p_key, 0, p_key.length(), true), p_value);
		}
		
		public boolean containsKey(String p_key) {
			return m_data_map.containsKey(new pKey(p_key, 0, p_key.length(), true));
		}
		
		public V getOrDefault(String p_key, V p_default) {
			return getOrDefault(p_key, 0, p_key.length(), p_default);
		}
		
		/**
		 * Looks up the key that equals p_s[p_start, p_end) ignoring case.
		 */
		public V getOrDefault(CharSequence p_s, int p_start, int p_end, V p_default) {
			return m_data_map.getOrDefault(new pKey(p_s, p_start, p_end, true), p_default);
		}
		
		/**
		 * Returns a copy of the keys as they were first put.
		 */
		public Set<CharSequence> keySet() {
			final HashSet<CharSequence> i_result = new HashSet<CharSequence>();
			for (pKey i_key : m_data_map.keySet()) {
				i_result.add(i_key.m_data_chars);
			}
			return i_result;
		}
	}
	
	/**
	 * A map whose keys are compared case-sensitively. Not thread-safe: fill it first, then share it
	 * for reading.
	 */
	public static class pHashMap_CharSequence<V> {
		
		private final HashMap<pKey, V> m_data_map = new HashMap<pKey, V>();
		
		/**
		 * Stores p_value and returns the previous value.
		 */
		public V put(String p_key, V p_value) {
			return m_data_map.put(new pKey(p_key, 0, p_key.length(), false), p_value);
		}
		
		/**
		 * Looks up the key that equals p_s[p_start, p_end). Returns null on a miss.
		 */
		public V get(CharSequence p_s, int p_start, int p_end) {
			return m_data_map.get(new pKey(p_s, p_start, p_end, false));
		}
	}
	
	/**
	 * A key over the range [start, end) of a character sequence. The hash is computed from the
	 * characters, case-folded when case is ignored, so a stored key and a lookup range with the same
	 * characters meet in the same bucket.
	 */
	private static final class pKey {
		
		private final CharSequence m_data_chars;
		private final int m_data_start;
		private final int m_data_end;
		private final boolean m_flag_ignore_case;
		private final int m_data_hash;
		
		pKey(CharSequence p_chars, int p_start, int p_end, boolean p_ignore_case) {
			m_data_chars = p_chars;
			m_data_start = p_start;
			m_data_end = p_end;
			m_flag_ignore_case = p_ignore_case;
			int i_hash = 0;
			for (int i = p_start; i < p_end; i++) {
				i_hash = 31 * i_hash + charAt(i);
			}
			m_data_hash = i_hash;
		}
		
		/**
		 * Folds the case the same way String.equalsIgnoreCase compares characters.
		 */
		private char charAt(int p_index) {
			final char c = m_data_chars.charAt(p_index);
			return m_flag_ignore_case ? Character.toLowerCase(Character.toUpperCase(c)) : c;
		}
		
		@Override
		public int hashCode() {
			return m_data_hash;
		}
		
		@Override
		public boolean equals(Object p_obj) {
			if (p_obj == this) {
				return true;
			}
			if (!(p_obj instanceof pKey)) {
				return false;
			}
			final pKey i_other = (pKey) p_obj;
			final int i_len = m_data_end - m_data_start;
			if (i_other.m_data_hash != m_data_hash || i_other.m_data_end - i_other.m_data_start != i_len) {
				return false;
			}
			for (int i = 0; i < i_len; i++) {
				if (charAt(m_data_start + i) != i_other.charAt(i_other.m_data_start + i)) {
					return false;
				}
			}
			return true;
		}
	}
	
	private pHashMapUtil() {
		// prevent instantiation
	}
	
}
