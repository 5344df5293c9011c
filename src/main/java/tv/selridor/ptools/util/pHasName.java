package tv.selridor.ptools.util;

/**
 * Implemented by objects that have a display name. The name may be null.
 */
public interface pHasName {
	
	String getName();
	
}
