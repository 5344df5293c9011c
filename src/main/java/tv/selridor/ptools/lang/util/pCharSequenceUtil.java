package tv.selridor.ptools.lang.util;

/**
 * Helpers that work on any CharSequence, such as a String or a pBaseStringBuilder. Ranges are
 * given as start (inclusive) and end (exclusive) absolute indices.
 */
public final class pCharSequenceUtil
{
	/**
	 * An object that can give its content as a CharSequence.
	 */
	public interface pHasCharSequence
	{
		CharSequence getCharSequence();
	}
	
	
private pCharSequenceUtil()
{
	// prevent instantiation
}

/**
 * Returns the index of the first p_char in p_text, or -1.
 */
public static int indexOf(CharSequence p_text, char p_char)
{
	return indexOf(p_text, 0, p_text.length(), p_char);
}

/**
 * Returns the absolute index of the first p_char in [p_start, p_end) of p_text, or -1.
 */
public static int indexOf(CharSequence p_text, int p_start, int p_end, char p_char)
{
	for (int i = p_start; i < p_end; i++) {
		if (p_text.charAt(i) == p_char) {
			return i;
		}
	}
	return -1;
}

/**
 * Tells whether the range [p_start, p_end) of p_text begins with p_prefix. It is false if the
 * prefix is longer than the range.
 */
public static boolean startsWith(CharSequence p_text, int p_start, int p_end, String p_prefix)
{
	int i_len = p_prefix.length();
	if (i_len > p_end - p_start) {
		return false;
	}
	for (int i = 0; i < i_len; i++) {
		if (p_text.charAt(p_start + i) != p_prefix.charAt(i)) {
			return false;
		}
	}
	return true;
}

/**
 * Compares the characters of two sequences of any type. Two nulls are equal.
 */
public static boolean equals(CharSequence p_a, CharSequence p_b)
{
	if (p_a == p_b) {
		return true;
	}
	if (p_a == null || p_b == null) {
		return false;
	}
	int i_len = p_a.length();
	if (i_len != p_b.length()) {
		return false;
	}
	for (int i = 0; i < i_len; i++) {
		if (p_a.charAt(i) != p_b.charAt(i)) {
			return false;
		}
	}
	return true;
}

/**
 * Throws an IndexOutOfBoundsException unless 0 <= p_start <= p_end <= length.
 */
public static void checkRange(CharSequence p_text, int p_start, int p_end)
{
	if (p_start < 0 || p_end > p_text.length() || p_start > p_end) {
		throw new IndexOutOfBoundsException("Invalid range [" + p_start + ", " + p_end + ") for length " + p_text.length());
	}
}

/**
 * Returns the range [p_start, p_end) of p_text as a String.
 */
public static String substring(CharSequence p_text, int p_start, int p_end)
{
	return p_text.subSequence(p_start, p_end).toString();
}

/**
 * Compares two ranges character by character. The result is exactly -1, 0 or 1; a range that is
 * a prefix of the other is the smaller one.
 */
public static int compare(CharSequence p_a, int p_a_start, int p_a_end, CharSequence p_b, int p_b_start, int p_b_end)
{
	int i_len_a = p_a_end - p_a_start;
	int i_len_b = p_b_end - p_b_start;
	int i_len = Math.min(i_len_a, i_len_b);
	for (int i = 0; i < i_len; i++) {
		char i_a = p_a.charAt(p_a_start + i);
		char i_b = p_b.charAt(p_b_start + i);
		if (i_a != i_b) {
			return i_a < i_b ? -1 : 1;
		}
	}
	if (i_len_a == i_len_b) {
		return 0;
	}
	return i_len_a < i_len_b ? -1 : 1;
}

/**
 * Returns the parts joined into a new String; a null part gives "null". The parts are copied, so
 * a builder passed in can be reused afterwards.
 */
public static String concat(CharSequence... p_parts)
{
	StringBuilder i_result = new StringBuilder();
	for (int i = 0; i < p_parts.length; i++) {
		i_result.append(p_parts[i]);
	}
	return i_result.toString();
}
}
