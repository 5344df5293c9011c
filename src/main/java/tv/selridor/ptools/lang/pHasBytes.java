package tv.selridor.ptools.lang;

import java.nio.charset.Charset;

/**
 * An object that can give its text as encoded bytes.
 */
public interface pHasBytes
{
	/**
	 * Returns the text encoded with p_charset. The result may be a shared cached array, so callers
	 * must not modify it.
	 */
	byte[] getBytes(Charset p_charset);
}
