package tv.selridor.ptools.net;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Percent-encodes text for URLs. Only the unreserved characters of RFC 3986 (letters, digits and
 * "-._~") are kept as they are. Every other character, including the space, '+', '&', '=' and
 * '%', is written as %XX escapes of its bytes in the given charset, so pURLDecoder gives back
 * the original text in both paths and queries.
 */
public final class pURLEncoder
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	
	private pURLEncoder()
	{
		// prevent instantiation
	}
	
	/**
	 * The encoded text. A text that needs no escapes is returned as it is.
	 */
	public static String encode(String p_s, Charset p_charset)
	{
		int i_len = p_s.length();
		for (int i = 0; i < i_len; i++) {
			if (!isUnreserved(p_s.charAt(i))) {
				pBaseStringBuilder i_result = new pBaseStringBuilder(i_len + 16);
				append(i_result, p_s, 0, i_len, p_charset);
				return i_result.toString();
			}
		}
		return p_s;
	}
	
	/**
	 * Appends the encoded text to p_out.
	 */
	public static void append(pBaseStringBuilder p_out, String p_s, Charset p_charset)
	{
		append(p_out, p_s, 0, p_s.length(), p_charset);
	}
	
	/**
	 * Appends the encoded s[start, end) to p_out.
	 */
	public static void append(pBaseStringBuilder p_out, CharSequence p_s, int p_start, int p_end, Charset p_charset)
	{
		int i = p_start;
		while (i < p_end) {
			char c = p_s.charAt(i);
			if (isUnreserved(c)) {
				p_out.append(c);
				i++;
				continue;
			}
			// The whole run of characters to escape is encoded at once, so surrogate pairs stay
			// together.
			int i_run_end = i + 1;
			while (i_run_end < p_end && !isUnreserved(p_s.charAt(i_run_end))) {
				i_run_end++;
			}
			ByteBuffer i_bytes = p_charset.encode(CharBuffer.wrap(p_s, i, i_run_end));
			while (i_bytes.hasRemaining()) {
				int b = i_bytes.get();
				p_out.append('%');
				p_out.append(HEX_DIGITS[(b >> 4) & 15]);
				p_out.append(HEX_DIGITS[b & 15]);
			}
			i = i_run_end;
		}
	}
	
	private static boolean isUnreserved(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~';
	}
}
