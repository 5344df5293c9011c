package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.util.pUseEncoding;

/**
 * String helpers: concatenation of a fixed number of parts and whitespace trimming indices.
 * Each concat overload has a fixed arity on purpose: an int part is appended in decimal, while
 * (CharSequence, int, int) stands for the range [start, end) of the sequence. A null part gives
 * "null", as with the + operator.
 */
public final class pStringUtil
{
	
private pStringUtil()
{
	// prevent instantiation
}

public static String concat(String p_a, String p_b)
{
	return p_a + p_b;
}

public static String concat(String p_a, int p_b)
{
	return p_a + p_b;
}

public static String concat(String p_a, String p_b, String p_c)
{
	return p_a + p_b + p_c;
}

public static String concat(String p_a, int p_b, String p_c)
{
	return p_a + p_b + p_c;
}

public static String concat(String p_a, String p_b, int p_c)
{
	return p_a + p_b + p_c;
}

public static String concat(String p_a, String p_b, String p_c, String p_d)
{
	return p_a + p_b + p_c + p_d;
}

public static String concat(String p_a, String p_b, String p_c, String p_d, String p_e)
{
	return p_a + p_b + p_c + p_d + p_e;
}

public static String concat(String p_a, String p_b, String p_c, String p_d, String p_e, String p_f)
{
	return p_a + p_b + p_c + p_d + p_e + p_f;
}

/**
 * Returns p_a followed by the range [p_start, p_end) of p_text.
 */
public static String concat(String p_a, CharSequence p_text, int p_start, int p_end)
{
	return new StringBuilder(p_end - p_start + 16).append(p_a).append(p_text, p_start, p_end).toString();
}

/**
 * Returns p_a, then the range [p_start, p_end) of p_text, then p_b.
 */
public static String concat(String p_a, CharSequence p_text, int p_start, int p_end, String p_b)
{
	return new StringBuilder(p_end - p_start + 32).append(p_a).append(p_text, p_start, p_end).append(p_b).toString();
}

/**
 * Returns the UTF-8 bytes of p_a + p_b.
 */
public static byte[] concatToBytes(String p_a, String p_b)
{
	return (p_a + p_b).getBytes(pUseEncoding.CHARSET_UTF_8);
}

/**
 * Returns the index of the first non-whitespace character, or the length if there is none.
 */
public static int trimStart(String p_text)
{
	return pCharSequenceUtil_NoRangeCheck.trimStart(p_text, 0, p_text.length());
}

/**
 * Returns the index after the last non-whitespace character, or 0 if there is none.
 */
public static int trimEnd(String p_text)
{
	return pCharSequenceUtil_NoRangeCheck.trimEnd(p_text, 0, p_text.length());
}
}
