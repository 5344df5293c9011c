package tv.selridor.ptools.net.util;

import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Checks and encodes parts of URLs.
 */
public final class pURLUtil
{
	
	private pURLUtil()
	{
		// prevent instantiation
	}
	
	/**
	 * Rejects decoded URL text that holds a null character (from "%00"), which could cut a file
	 * name short further down.
	 * 
	 * @throws IllegalArgumentException if the text holds '\0'
	 */
	public static void checkNullBytes(String p_decoded)
	{
		if (p_decoded != null && p_decoded.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("Null byte in URL");
		}
	}
	
	/**
	 * Percent-encodes a name as UTF-8 for use in a link, with the space as "%20".
	 */
	public static String encode(String p_s)
	{
		return pURLEncoder.encode(p_s, pUseEncoding.CHARSET_UTF_8);
	}
}
