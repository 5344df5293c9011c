package tv.selridor.ptools.lang.util;

import java.util.Arrays;

/**
 * Appends to a plain char[] buffer whose used length the caller keeps. The buffer is grown when
 * needed, so callers must use the returned array.
 */
public final class pStringBuilderUtil2
{
	
private pStringBuilderUtil2()
{
	// prevent instantiation
}

/**
 * Writes p_text at p_count and returns the buffer, or a larger copy if it did not fit.
 */
public static char[] append(char[] p_buffer, int p_count, String p_text)
{
	int i_len = p_text.length();
	p_buffer = ensureCapacity(p_buffer, p_count + i_len);
	p_text.getChars(0, i_len, p_buffer, p_count);
	return p_buffer;
}

/**
 * Writes p_char at p_count and returns the buffer, or a larger copy if it did not fit.
 */
public static char[] append(char[] p_buffer, int p_count, char p_char)
{
	p_buffer = ensureCapacity(p_buffer, p_count + 1);
	p_buffer[p_count] = p_char;
	return p_buffer;
}

/**
 * Returns the first p_count characters as a String.
 */
public static String toString(char[] p_buffer, int p_count)
{
	return new String(p_buffer, 0, p_count);
}

private static char[] ensureCapacity(char[] p_buffer, int p_needed)
{
	if (p_needed <= p_buffer.length) {
		return p_buffer;
	}
	return Arrays.copyOf(p_buffer, Math.max(p_needed, p_buffer.length * 2));
}
}
