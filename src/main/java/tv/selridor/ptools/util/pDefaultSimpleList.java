package tv.selridor.ptools.util;

import tv.selridor.ptools.collections.util.pArrayList;

/**
 * A thread-safe list of objects in insertion order, registered in manager views under its id. It
 * is a pArrayList whose label is its id, and that empties itself when disposed.
 */
public class pDefaultSimpleList extends pArrayList<Object> implements pObject.pCanDispose {
	
	public pDefaultSimpleList(String p_id) {
		super(p_id, p_id);
	}
	
	/**
	 * Releases the contents. The elements themselves are not disposed.
	 */
	@Override
	public void dispose() {
		clear();
	}
	
}
