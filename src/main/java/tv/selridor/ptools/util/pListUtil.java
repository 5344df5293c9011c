package tv.selridor.ptools.util;

/**
 * Holds the read-only list view shared by the list types.
 */
public final class pListUtil {
	
	/**
	 * Read access to an indexed list.
	 */
	public interface pListIterator<T> {
		
		int size();
		
		T get(int p_index);
		
		boolean contains(T p_element);
	}
	
	private pListUtil() {
		// prevent instantiation
	}
	
}
