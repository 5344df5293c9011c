package tv.selridor.ptools.util;

/**
 * Implemented by objects that can give their content as a String.
 */
public interface pHasStringValue {
	
	String getStringValue();
	
}
