package tv.selridor.ptools.util;

/**
 * Implemented by objects that keep a cache which can be dropped on request.
 */
public interface pHasCache {
	
	void clearCache();
	
}
