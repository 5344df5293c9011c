package tv.selridor.ptools.util;

/**
 * Combines the modification times of pHasLastModified objects.
 */
public final class pDefaultHasLastModified {
	
	private pDefaultHasLastModified() {
		// prevent instantiation
	}
	
	/**
	 * Returns the later of the two modification times. A null argument counts as absent, so with
	 * both null the result is 0 (unknown).
	 */
	public static long maxLastModified(pHasLastModified p_a, pHasLastModified p_b) {
		if (p_a == null) {
			return p_b != null ? p_b.lastModified() : 0;
		}
		if (p_b == null) {
			return p_a.lastModified();
		}
		return Math.max(p_a.lastModified(), p_b.lastModified());
	}
	
}
