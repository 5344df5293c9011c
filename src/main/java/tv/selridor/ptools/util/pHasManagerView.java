package tv.selridor.ptools.util;

/**
 * Implemented by objects that may own a manager view.
 */
public interface pHasManagerView {
	
	/**
	 * Returns null while the object has no view.
	 */
	pManagerView getManagerView();
	
}
