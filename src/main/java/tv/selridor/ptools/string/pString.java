package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Null-safe helpers for strings and character sequences.
 */
public final class pString
{
	/**
	 * An empty array, for Collection.toArray.
	 */
	public static final String[] STRINGS_EMPTY_ARRAY = new String[0];
	
	/**
	 * The bytes of a single space. Callers write the array directly and must not modify it.
	 */
	public static final byte[] SPACE_STRING_BYTES = { ' ' };
	
	/**
	 * Implemented by objects that have a detailed, multi-line description besides toString().
	 */
	public interface pHasLongString
	{
		String toLongString();
	}
	
	/**
	 * Implemented by objects that can describe themselves as a JSON object.
	 */
	public interface pHasJSONString
	{
		String toJSONString();
	}
	
	
	private pString()
	{
		// prevent instantiation
	}
	
	/**
	 * True if the sequence is not null and not empty. Whitespace counts as content.
	 */
	public static boolean isValid(CharSequence p_s)
	{
		return p_s != null && p_s.length() > 0;
	}
	
	/**
	 * True if the sequence is not null and the range [start, end) is not empty. A range that was
	 * never set (-1, -1) is not valid.
	 */
	public static boolean isValid(CharSequence p_s, int p_start, int p_end)
	{
		return p_s != null && p_start >= 0 && p_end > p_start && p_end <= p_s.length();
	}
	
	public static String toString(int p_value)
	{
		return Integer.toString(p_value);
	}
	
	public static String toString(long p_value)
	{
		return Long.toString(p_value);
	}
	
	/**
	 * A readable list such as "[a, b]" for traces. A null array gives "null".
	 */
	public static String toString(String[] p_values)
	{
		if (p_values == null) {
			return "null";
		}
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		i_result.append('[');
		for (int i = 0; i < p_values.length; i++) {
			if (i > 0) {
				i_result.append(", ");
			}
			i_result.append(p_values[i]);
		}
		i_result.append(']');
		return i_result.toString();
	}
	
	/**
	 * Two nulls are equal; null and a string are not.
	 */
	public static boolean equals(String p_a, String p_b)
	{
		return p_a == null ? p_b == null : p_a.equals(p_b);
	}
	
	/**
	 * True if p_a equals any element of p_any. A null p_a only matches a null element.
	 */
	public static boolean equals(String p_a, String[] p_any)
	{
		if (p_any != null) {
			for (String i_any : p_any) {
				if (equals(p_a, i_any)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True if p_s[start, end) is exactly p_other.
	 */
	public static boolean equals(String p_s, int p_start, int p_end, String p_other)
	{
		if (p_s == null || p_other == null) {
			return false;
		}
		int i_len = p_other.length();
		return p_end - p_start == i_len && p_start >= 0 && p_end <= p_s.length() && p_s.regionMatches(p_start, p_other, 0, i_len);
	}
	
	public static boolean equalsIgnoreCase(String p_a, String p_b)
	{
		return p_a == null ? p_b == null : p_a.equalsIgnoreCase(p_b);
	}
	
	/**
	 * True if p_a equals any element of p_any, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String p_a, String[] p_any)
	{
		if (p_any != null) {
			for (String i_any : p_any) {
				if (equalsIgnoreCase(p_a, i_any)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True if p_s[start, end) equals p_other, ignoring case.
	 */
	public static boolean equalsIgnoreCase(CharSequence p_s, int p_start, int p_end, String p_other)
	{
		if (p_s == null || p_other == null) {
			return false;
		}
		int i_len = p_other.length();
		if (p_end - p_start != i_len || p_start < 0 || p_end > p_s.length()) {
			return false;
		}
		for (int i = 0; i < i_len; i++) {
			if (!equalsIgnoreCase(p_s.charAt(p_start + i), p_other.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	// Compares the way String.equalsIgnoreCase does.
	private static boolean equalsIgnoreCase(char p_a, char p_b)
	{
		if (p_a == p_b) {
			return true;
		}
		char i_a = Character.toUpperCase(p_a);
		char i_b = Character.toUpperCase(p_b);
		return i_a == i_b || Character.toLowerCase(i_a) == Character.toLowerCase(i_b);
	}
	
	/**
	 * True if p_s equals p_a followed by p_b, without building the concatenation. A null p_s gives
	 * false.
	 */
	public static boolean equalsConcat(String p_s, String p_a, String p_b)
	{
		if (p_s == null || p_a == null || p_b == null) {
			return false;
		}
		int i_len_a = p_a.length();
		return p_s.length() == i_len_a + p_b.length() && p_s.startsWith(p_a) && p_s.startsWith(p_b, i_len_a);
	}
	
	/**
	 * A null string gives false.
	 */
	public static boolean startsWith(String p_s, String p_prefix)
	{
		return p_s != null && p_prefix != null && p_s.startsWith(p_prefix);
	}
	
	/**
	 * A null string gives false.
	 */
	public static boolean endsWith(String p_s, String p_suffix)
	{
		return p_s != null && p_suffix != null && p_s.endsWith(p_suffix);
	}
	
	/**
	 * True if p_s ends with any of the suffixes, ignoring case.
	 */
	public static boolean endsWithIgnoreCase(String p_s, String[] p_suffixes)
	{
		if (p_s == null || p_suffixes == null) {
			return false;
		}
		int i_len = p_s.length();
		for (String i_suffix : p_suffixes) {
			if (i_suffix != null && i_suffix.length() <= i_len && p_s.regionMatches(true, i_len - i_suffix.length(), i_suffix, 0, i_suffix.length())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The value if it is valid, else null. An empty string becomes null.
	 */
	public static String selectValid(String p_value)
	{
		return isValid(p_value) ? p_value : null;
	}
	
	/**
	 * The value if it is valid, else the default.
	 */
	public static String selectValid(String p_value, String p_default)
	{
		return isValid(p_value) ? p_value : p_default;
	}
	
	public static String valueOf(Object p_value, String p_default)
	{
		return p_value == null ? p_default : p_value.toString();
	}
	
	/**
	 * The text with the prefix inserted at the start and after every line feed, for indenting a
	 * multi-line description.
	 */
	public static String addPrefix(CharSequence p_text, String p_prefix)
	{
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		addPrefix(i_result, p_text, p_prefix);
		return i_result.toString();
	}
	
	/**
	 * Appends the text to p_out with the prefix at the start and after every line feed.
	 */
	public static void addPrefix(pBaseStringBuilder p_out, CharSequence p_text, String p_prefix)
	{
		if (p_text == null) {
			p_out.append(p_prefix);
			p_out.append("null");
			return;
		}
		int i_len = p_text.length();
		int i_start = 0;
		for (int i = 0; i < i_len; i++) {
			if (p_text.charAt(i) == '\n') {
				p_out.append(p_prefix);
				p_out.append(p_text, i_start, i + 1);
				i_start = i + 1;
			}
		}
		p_out.append(p_prefix);
		p_out.append(p_text, i_start, i_len);
	}
}
