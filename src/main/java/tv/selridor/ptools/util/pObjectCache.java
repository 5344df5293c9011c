package tv.selridor.ptools.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A thread-safe map from keys to cached objects. Keys are compared with equals and hashCode.
 * Entries stay until clear() is called. Every method that touches the entries synchronizes on the
 * cache itself, so callers may also use the instance as a lock.
 */
public class pObjectCache {
	
	private static final pObjectCache m_data_default = new pObjectCache("default", "Object Caches");
	
	private final HashMap<Object, Object> m_data_map = new HashMap<Object, Object>();
	
	private final String m_data_id;
	
	private final String m_data_tostring;
	
	public pObjectCache() {
		this(null, null);
	}
	
	/**
	 * @param p_id id of the cache
	 * @param p_tostring label returned by toString()
	 */
	public pObjectCache(String p_id, String p_tostring) {
		m_data_id = p_id;
		m_data_tostring = p_tostring;
	}
	
	/**
	 * The global cache, which holds the caches of other classes keyed by class.
	 */
	public static pObjectCache getDefaultInstance() {
		return m_data_default;
	}
	
	/**
	 * Clears the cache of p_obj if it has one. A null argument is ignored.
	 */
	public static void clearCache(Object p_obj) {
		if (p_obj instanceof pHasCache) {
			((pHasCache) p_obj).clearCache();
		}
	}
	
	public String getID() {
		return m_data_id;
	}
	
	/**
	 * Stores p_value under p_key and returns the previous value.
	 */
	public synchronized Object put(Object p_key, Object p_value) {
		return m_data_map.put(p_key, p_value);
	}
	
	/**
	 * Returns null on a miss.
	 */
	public synchronized Object get(Object p_key) {
		return m_data_map.get(p_key);
	}
	
	/**
	 * Returns a copy of the keys, so callers may iterate it while other threads change the cache.
	 */
	public synchronized Set<Object> keySet() {
		return new HashSet<Object>(m_data_map.keySet());
	}
	
	public synchronized void clear() {
		m_data_map.clear();
	}
	
	/**
	 * The cache has no eviction policy: entries stay until clear() whatever the setting, so both
	 * values behave the same.
	 */
	public void setRemoveObsoleteObjects(boolean p_set) {
		// nothing to do, entries are never removed by the cache itself
	}
	
	@Override
	public String toString() {
		return m_data_tostring != null ? m_data_tostring : super.toString();
	}
	
}
