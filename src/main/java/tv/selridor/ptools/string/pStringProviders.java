package tv.selridor.ptools.string;

import java.io.File;

import tv.selridor.ptools.util.pDateUtil;

/**
 * Gives the string provider for a key, such as "metadata.release.date" (the date of an image
 * file) or "image.server.port" (the port written into the slideshow page). No provider is
 * registered in this code base, so each key gets a default whose value the callers can use as
 * it is: the file's last-modified time for "metadata.release.date", in the JSON date form that
 * the slideshow writes for a date from metadata.cfg; "0" for "image.server.port", which keeps the
 * page script valid and matches the page's own default; and null for any other key, which makes
 * the callers use their own default.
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
	
	/**
	 * The last-modified time of a File, or null for anything else or an unknown time.
	 */
	private static final pStringProvider PROVIDER_FILE_DATE = p_value -> p_value instanceof File && ((File) p_value).lastModified() > 0 ? new pDateUtil.pDateTimeFormat_JSON().format(((File) p_value).lastModified()) : null;
	
	
	private pStringProviders()
	{
		// prevent instantiation
	}
	
	/**
	 * The provider for the key; never null. The flag is not used by the fallback providers.
	 */
	public static pStringProvider getDefaultInstance(String p_key, boolean p_flag)
	{
		return "image.server.port".equals(p_key) ? PROVIDER_PORT : "metadata.release.date".equals(p_key) ? PROVIDER_FILE_DATE : PROVIDER_NULL;
	}
}
