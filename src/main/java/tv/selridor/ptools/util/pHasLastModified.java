package tv.selridor.ptools.util;

/**
 * Implemented by objects that know when they were last modified.
 */
public interface pHasLastModified {
	
	/**
	 * Milliseconds since the epoch. 0 or less means unknown.
	 */
	long lastModified();
	
}
