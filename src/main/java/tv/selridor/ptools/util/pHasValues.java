package tv.selridor.ptools.util;

/**
 * Implemented by objects that carry a map of named values, such as cached parse results.
 */
public interface pHasValues {
	
	/**
	 * Returns null if no value is stored under p_key.
	 */
	Object getValue(CharSequence p_key);
	
	/**
	 * Stores p_value under p_key and returns the previous value. A null p_value removes the key.
	 */
	Object putValue(String p_key, Object p_value);
	
}
