package tv.selridor.ptools.util;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks, for HTTP header values.
 */
public final class Base64
{
	
	private Base64()
	{
		// prevent instantiation
	}
	
	/**
	 * The Base64 form of the UTF-8 bytes of the text.
	 */
	public static String encodeString(String p_text)
	{
		return encodeBytes(p_text.getBytes(pUseEncoding.CHARSET_UTF_8));
	}
	
	public static String encodeBytes(byte[] p_bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(p_bytes);
	}
	
	/**
	 * The decoded bytes. Text that is not valid Base64 gives an empty array, so a bad credential
	 * reads as an empty one instead of failing the request.
	 */
	public static byte[] decode(String p_text)
	{
		try {
			return java.util.Base64.getDecoder().decode(p_text);
		} catch (IllegalArgumentException ex) {
			return new byte[0];
		}
	}
}
