package tv.selridor.ptools.net;

import java.nio.charset.Charset;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Decodes percent-encoded URL text: '+' becomes a space, and each run of %XX escapes is read as
 * bytes in the given charset, so multi-byte characters come out whole. A '%' that is not
 * followed by two hex digits is copied as it is, and bytes that are not valid in the charset
 * become U+FFFD, so decoding never throws.
 */
public final class pURLDecoder
{
	
	private pURLDecoder()
	{
		// prevent instantiation
	}
	
	/**
	 * The decoded s[start, end).
	 */
	public static String decode(String p_s, int p_start, int p_end, Charset p_charset)
	{
		for (int i = p_start; i < p_end; i++) {
			char c = p_s.charAt(i);
			if (c == '%' || c == '+') {
				pBaseStringBuilder i_result = new pBaseStringBuilder(p_end - p_start);
				append(i_result, p_s, p_start, p_end, p_charset);
				return i_result.toString();
			}
		}
		return p_s.substring(p_start, p_end);
	}
	
	/**
	 * Appends the decoded s[start, end) to p_out.
	 */
	public static void append(pBaseStringBuilder p_out, String p_s, int p_start, int p_end, Charset p_charset)
	{
		byte[] i_bytes = null;
		int i = p_start;
		while (i < p_end) {
			char c = p_s.charAt(i);
			if (c == '+') {
				p_out.append(' ');
				i++;
				continue;
			}
			if (c != '%' || hexValue(p_s, i + 1, p_end) < 0 || hexValue(p_s, i + 2, p_end) < 0) {
				p_out.append(c);
				i++;
				continue;
			}
			// Collects the run of escapes. Each takes three characters, so the run has at most a
			// third of the remaining length in bytes.
			if (i_bytes == null) {
				i_bytes = new byte[(p_end - i) / 3];
			}
			int n = 0;
			while (i + 2 < p_end && p_s.charAt(i) == '%') {
				int i_high = hexValue(p_s, i + 1, p_end);
				int i_low = hexValue(p_s, i + 2, p_end);
				if (i_high < 0 || i_low < 0) {
					break;
				}
				i_bytes[n++] = (byte) ((i_high << 4) | i_low);
				i += 3;
			}
			p_out.append(new String(i_bytes, 0, n, p_charset));
		}
	}
	
	/**
	 * The value of the hex digit at p_index, or -1 if there is none.
	 */
	private static int hexValue(String p_s, int p_index, int p_end)
	{
		return p_index < p_end ? Character.digit(p_s.charAt(p_index), 16) : -1;
	}
}
