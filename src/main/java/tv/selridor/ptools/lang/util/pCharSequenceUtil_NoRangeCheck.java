package tv.selridor.ptools.lang.util;

/**
 * Range helpers for CharSequences that do not validate their ranges: callers pass valid start
 * (inclusive) and end (exclusive) indices. Whitespace is any character up to ' ', as with
 * String.trim.
 */
public final class pCharSequenceUtil_NoRangeCheck
{
	
private pCharSequenceUtil_NoRangeCheck()
{
	// prevent instantiation
}

/**
 * Tells whether [p_start, p_end) of p_text is exactly p_other. A null p_other gives false.
 */
public static boolean equals(CharSequence p_text, int p_start, int p_end, String p_other)
{
	if (p_other == null) {
		return false;
	}
	return equals(p_text, p_start, p_end, p_other, 0, p_other.length());
}

/**
 * Tells whether [p_start, p_end) of p_text is exactly one of the elements of p_any.
 */
public static boolean equals(CharSequence p_text, int p_start, int p_end, String[] p_any)
{
	if (p_any == null) {
		return false;
	}
	for (int i = 0; i < p_any.length; i++) {
		if (equals(p_text, p_start, p_end, p_any[i])) {
			return true;
		}
	}
	return false;
}

/**
 * Tells whether [p_a_start, p_a_end) of p_a has the same characters as [p_b_start, p_b_end) of
 * p_b. Ranges of different lengths are not equal.
 */
public static boolean equals(CharSequence p_a, int p_a_start, int p_a_end, String p_b, int p_b_start, int p_b_end)
{
	int i_len = p_a_end - p_a_start;
	if (i_len != p_b_end - p_b_start) {
		return false;
	}
	for (int i = 0; i < i_len; i++) {
		if (p_a.charAt(p_a_start + i) != p_b.charAt(p_b_start + i)) {
			return false;
		}
	}
	return true;
}

/**
 * Returns [p_start, p_end) of p_text as a String.
 */
public static String substring(CharSequence p_text, int p_start, int p_end)
{
	return p_text.subSequence(p_start, p_end).toString();
}

/**
 * Returns the index of the first non-whitespace character in [p_start, p_end), or p_end if there
 * is none. An empty or reversed range reads nothing.
 */
public static int trimStart(CharSequence p_text, int p_start, int p_end)
{
	while (p_start < p_end && p_text.charAt(p_start) <= ' ') {
		p_start++;
	}
	return p_start;
}

/**
 * Returns the index after the last non-whitespace character in [p_start, p_end), or p_start if
 * there is none. A reversed range returns p_end unchanged, which stays below p_start.
 */
public static int trimEnd(CharSequence p_text, int p_start, int p_end)
{
	while (p_end > p_start && p_text.charAt(p_end - 1) <= ' ') {
		p_end--;
	}
	return p_end;
}
}
