package tv.selridor.ptools.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Holds the character sets used for encoding text.
 */
public final class pUseEncoding
{
	public static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
	
	
private pUseEncoding()
{
	// prevent instantiation
}
}
