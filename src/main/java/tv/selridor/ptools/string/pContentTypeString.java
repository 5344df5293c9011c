package tv.selridor.ptools.string;

import java.text.ParseException;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;

/**
 * Reads header values of the form {@code value; name1=value1; name2="value 2"}, such as
 * Content-Type, Content-Disposition or one item of an Accept header. Double quotes protect the
 * separators inside them, and a backslash inside quotes escapes the next character. Parameter
 * names are matched whole and ignoring case.
 */
public final class pContentTypeString
{
	/**
	 * A reusable tokenizer that splits a range at a separator character, skipping separators
	 * inside double quotes. After each step, start() and end() give the bounds of the current
	 * token with the surrounding whitespace removed (quotes are kept). Tokens may be empty. An
	 * unbalanced quote throws a ParseException.
	 */
	public static class pParameterTokenizer
	{
		// Where the next token starts; past the end of the range once the last one was read.
		private int m_data_position;
		private int m_data_start;
		private int m_data_end;
		
		
		public pParameterTokenizer()
		{
		}
		
		/**
		 * Starts over at the beginning of s[start, end).
		 */
		public void reset(CharSequence p_s, int p_start, int p_end)
		{
			m_data_position = p_start;
			m_data_start = p_start;
			m_data_end = p_start;
		}
		
		/**
		 * Moves to the next token of s[start, end) that ends at an unquoted p_sep or at the end
		 * of the range. Returns false when the range is used up.
		 */
		public boolean nextSubstring(CharSequence p_s, int p_start, int p_end, char p_sep) throws ParseException
		{
			int i = Math.max(m_data_position, p_start);
			if (i > p_end) {
				return false;
			}
			int i_sep = indexOfUnquoted(p_s, i, p_end, p_sep);
			if (i_sep < 0) {
				throw new ParseException("Unbalanced quote", i);
			}
			m_data_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_s, i, i_sep);
			m_data_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_s, m_data_start, i_sep);
			m_data_position = i_sep + 1;
			return true;
		}
		
		/**
		 * The same as nextSubstring, for the tokens within one segment.
		 */
		public boolean nextToken(CharSequence p_s, int p_start, int p_end, char p_sep) throws ParseException
		{
			return nextSubstring(p_s, p_start, p_end, p_sep);
		}
		
		/**
		 * The number of tokens in s[start, end): 0 for a blank range, else the number of unquoted
		 * separators plus one. The tokenizer is then set to the beginning of that range, so the
		 * next nextToken gives its first token.
		 */
		public int count(CharSequence p_s, int p_start, int p_end, char p_sep) throws ParseException
		{
			reset(p_s, p_start, p_end);
			if (pCharSequenceUtil_NoRangeCheck.trimStart(p_s, p_start, p_end) >= p_end) {
				return 0;
			}
			int i_count = 1;
			int i = p_start;
			while ((i = indexOfUnquoted(p_s, i, p_end, p_sep)) < p_end) {
				if (i < 0) {
					throw new ParseException("Unbalanced quote", p_start);
				}
				i_count++;
				i++;
			}
			return i_count;
		}
		
		public int start()
		{
			return m_data_start;
		}
		
		public int end()
		{
			return m_data_end;
		}
	}
	
	
	private pContentTypeString()
	{
		// prevent instantiation
	}
	
	/**
	 * The value of parameter p_name, without quotes, or null if the header is null or has no
	 * such parameter.
	 */
	public static String getParameter(CharSequence p_header, String p_name)
	{
		return p_header != null ? getParameter(p_header, 0, p_header.length(), p_name) : null;
	}
	
	/**
	 * The same as getParameter(header, name), within header[start, end).
	 */
	public static String getParameter(CharSequence p_header, int p_start, int p_end, String p_name)
	{
		if (p_header == null) {
			return null;
		}
		// The main value comes first and is skipped.
		int i = indexOfUnquotedOrEnd(p_header, p_start, p_end, ';');
		while (i < p_end) {
			int i_segment_start = i + 1;
			i = indexOfUnquotedOrEnd(p_header, i_segment_start, p_end, ';');
			int i_eq = indexOfUnquotedOrEnd(p_header, i_segment_start, i, '=');
			if (i_eq >= i) {
				continue;
			}
			int i_name_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_header, i_segment_start, i_eq);
			int i_name_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_header, i_name_start, i_eq);
			if (pString.equalsIgnoreCase(p_header, i_name_start, i_name_end, p_name)) {
				int i_value_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_header, i_eq + 1, i);
				return unquote(p_header, i_value_start, pCharSequenceUtil_NoRangeCheck.trimEnd(p_header, i_value_start, i));
			}
		}
		return null;
	}
	
	/**
	 * The main value (before the first ';', trimmed). When it equals an element of p_known,
	 * ignoring case, that element is returned.
	 */
	public static String getValue(CharSequence p_header, String[] p_known)
	{
		return p_header != null ? getValue(p_header, 0, p_header.length(), p_known) : null;
	}
	
	/**
	 * The same as getValue(header, known), within header[start, end). p_known may be null. A
	 * blank value gives null.
	 */
	public static String getValue(CharSequence p_header, int p_start, int p_end, String[] p_known)
	{
		if (p_header == null) {
			return null;
		}
		int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_header, p_start, p_end);
		int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_header, i_start, indexOfUnquotedOrEnd(p_header, i_start, p_end, ';'));
		if (i_start >= i_end) {
			return null;
		}
		if (p_known != null) {
			for (String i_known : p_known) {
				if (pString.equalsIgnoreCase(p_header, i_start, i_end, i_known)) {
					return i_known;
				}
			}
		}
		return pCharSequenceUtil_NoRangeCheck.substring(p_header, i_start, i_end);
	}
	
	/**
	 * True if the main value of the header equals p_value, ignoring case. A null header gives
	 * false.
	 */
	public static boolean valueEquals(String p_header, String p_value)
	{
		if (p_header == null) {
			return false;
		}
		int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_header, 0, p_header.length());
		int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_header, i_start, indexOfUnquotedOrEnd(p_header, i_start, p_header.length(), ';'));
		return pString.equalsIgnoreCase(p_header, i_start, i_end, p_value);
	}
	
	/**
	 * True if parameter p_name is present and its unquoted value equals p_value exactly.
	 */
	public static boolean parameterEquals(String p_header, String p_name, String p_value)
	{
		String i_value = getParameter(p_header, p_name);
		return i_value != null && i_value.equals(p_value);
	}
	
	/**
	 * The index of the first p_sep in s[start, end) outside double quotes, end if there is none,
	 * or -1 if a quote is left open.
	 */
	private static int indexOfUnquoted(CharSequence p_s, int p_start, int p_end, char p_sep)
	{
		boolean i_quoted = false;
		for (int i = p_start; i < p_end; i++) {
			char c = p_s.charAt(i);
			if (i_quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					i_quoted = false;
				}
			} else if (c == '"') {
				i_quoted = true;
			} else if (c == p_sep) {
				return i;
			}
		}
		return i_quoted ? -1 : p_end;
	}
	
	// As indexOfUnquoted, but an open quote simply runs to the end.
	private static int indexOfUnquotedOrEnd(CharSequence p_s, int p_start, int p_end, char p_sep)
	{
		int i = indexOfUnquoted(p_s, p_start, p_end, p_sep);
		return i < 0 ? p_end : i;
	}
	
	/**
	 * s[start, end) without surrounding double quotes and with backslash escapes resolved.
	 */
	private static String unquote(CharSequence p_s, int p_start, int p_end)
	{
		if (p_end - p_start < 2 || p_s.charAt(p_start) != '"' || p_s.charAt(p_end - 1) != '"') {
			return pCharSequenceUtil_NoRangeCheck.substring(p_s, p_start, p_end);
		}
		pBaseStringBuilder i_result = new pBaseStringBuilder(p_end - p_start - 2);
		for (int i = p_start + 1; i < p_end - 1; i++) {
			char c = p_s.charAt(i);
			if (c == '\\' && i + 1 < p_end - 1) {
				c = p_s.charAt(++i);
			}
			i_result.append(c);
		}
		return i_result.toString();
	}
}
