package tv.selridor.ptools.lang.util;

import java.nio.charset.Charset;

/**
 * Converts values to bytes.
 */
public final class pByteUtil
{
	
private pByteUtil()
{
	// prevent instantiation
}

/**
 * Returns the text of p_value.toString() encoded with p_charset.
 */
public static byte[] getBytes(Object p_value, Charset p_charset)
{
	return p_value.toString().getBytes(p_charset);
}
}
