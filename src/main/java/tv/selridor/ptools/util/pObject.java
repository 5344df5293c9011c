package tv.selridor.ptools.util;

/**
 * Holds the dispose contracts: objects that release their resources, and owners that dispose
 * other objects along with themselves.
 */
public final class pObject {
	
	/**
	 * Implemented by objects that release their resources on dispose(). The object is not used
	 * afterwards.
	 */
	public interface pCanDispose {
		void dispose();
	}
	
	/**
	 * Implemented by owners that dispose the registered objects in their own dispose().
	 */
	public interface pCanDisposeOthers {
		void addDisposable(pCanDispose p_dispose);
	}
	
	private pObject() {
		// prevent instantiation
	}
	
	/**
	 * Disposes p_obj if it can be disposed. Always returns null, so that callers can write the
	 * result back into the field and drop the reference in one step.
	 */
	public static Object dispose(Object p_obj) {
		if (p_obj instanceof pCanDispose) {
			((pCanDispose) p_obj).dispose();
		}
		return null;
	}
	
}
