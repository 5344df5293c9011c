package tv.selridor.ptools.string;

/**
 * Gives the string provider for a key, such as "metadata.release.date" (the date of an image
 * file) or "image.server.port" (the port written into the slideshow page). No provider is
 * registered in this code base, so each key gets a fallback whose value the callers can use as
 * it is: "0" for "image.server.port", which keeps the page script valid and matches the page's
 * own default, and null for any other key, which makes the callers use their own default.
 */
public final class pStringProviders
{
	/**
	 * Turns an object into a string for one key.
	 */
	public interface pStringProvider
	{
		/**
		 * The string for p_value; it may be null when there is none.
		 */
		String toString(Object p_value);
	}
	
	/**
	 * Returns a fixed value whatever the argument.
	 */
	private static final class pConstantStringProvider implements pStringProvider
	{
		private final String m_data_value;
		
		pConstantStringProvider(String p_value)
		{
			m_data_value = p_value;
		}
		
		@Override
		public String toString(Object p_value)
		{
			return m_data_value;
		}
	}
	
	private static final pStringProvider PROVIDER_PORT = new pConstantStringProvider("0");
	private static final pStringProvider PROVIDER_NULL = new pConstantStringProvider(null);
	
	
	private pStringProviders()
	{
		// prevent instantiation
	}
	
	/**
	 * The provider for the key; never null. The flag is not used by the fallback providers.
	 */
	public static pStringProvider getDefaultInstance(String p_key, boolean p_flag)
	{
		return "image.server.port".equals(p_key) ? PROVIDER_PORT : PROVIDER_NULL;
	}
}
