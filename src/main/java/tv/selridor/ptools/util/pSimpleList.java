package tv.selridor.ptools.util;

/**
 * A list that can be registered in a manager view under its own id, and that reports its changes
 * to pSimpleListListener callbacks.
 */
public interface pSimpleList {
	
	/**
	 * The id under which the list is registered in a manager view.
	 */
	String getID();
	
}
