package tv.selridor.ptools.data;

/**
 * Supplies the bytes of a request body.
 */
public interface pDataSource
{
	/**
	 * Returns the whole body, never null. It may be called more than once, for example on each
	 * retry of a request, and must return the same data each time.
	 */
	public byte[] getBinaryData() throws Exception;
}
