package tv.selridor.ptools.data.util;

/**
 * Holds marker types for data objects.
 */
public final class pDataUtil
{
	/**
	 * Marks objects whose content changes in place after creation, such as streams or responses
	 * that are re-initialised and reused. It has no methods.
	 */
	public interface pMutable
	{
	}
	
	
	private pDataUtil()
	{
		// prevent instantiation
	}
}
