package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;

/**
 * Splits text at a separator character and trims whitespace from each token; blank tokens are
 * skipped. It can be used as an object, like java.util.StringTokenizer, or through the static
 * methods that keep their state in an int array and give token bounds instead of strings.
 */
public class pStringTrimTokenizer
{
	private final String m_data_value;
	private final char m_data_separator;
	// {cursor, start, end}, as for the static methods.
	private final int[] m_data_state = nextSubstringData();
	
	
	/**
	 * A null string gives no tokens.
	 */
	public pStringTrimTokenizer(String p_s, char p_sep)
	{
		m_data_value = p_s != null ? p_s : "";
		m_data_separator = p_sep;
	}
	
	/**
	 * The next trimmed, non-blank token, or null at the end.
	 */
	public String nextToken()
	{
		return nextSubstring(m_data_value, m_data_separator, m_data_state) ? m_data_value.substring(m_data_state[1], m_data_state[2]) : null;
	}
	
	/**
	 * The number of tokens that nextToken() will still return.
	 */
	public int countTokens()
	{
		int[] i_data = { m_data_state[0], 0, 0 };
		int i_count = 0;
		while (nextSubstring(m_data_value, m_data_separator, i_data)) {
			i_count++;
		}
		return i_count;
	}
	
	/**
	 * Fresh state for iterating over a whole string. Slot 0 is the position to search from; after
	 * each successful nextSubstring, slots 1 and 2 are the start and end of the trimmed token.
	 */
	public static int[] nextSubstringData()
	{
		return new int[3];
	}
	
	/**
	 * Fresh state for iterating over [start, end) of a string.
	 */
	public static int[] nextSubstringData(int p_start, int p_end)
	{
		return new int[] { p_start, p_start, p_start };
	}
	
	/**
	 * Moves to the next non-blank token of the whole string. Returns false when none is left.
	 */
	public static boolean nextSubstring(CharSequence p_s, char p_sep, int[] p_data)
	{
		return nextSubstring(p_s, 0, p_s.length(), p_sep, p_data);
	}
	
	/**
	 * Moves to the next non-blank token within [start, end). Returns false when none is left.
	 */
	public static boolean nextSubstring(CharSequence p_s, int p_start, int p_end, char p_sep, int[] p_data)
	{
		int i = Math.max(p_data[0], p_start);
		while (i < p_end) {
			int j = i;
			while (j < p_end && p_s.charAt(j) != p_sep) {
				j++;
			}
			i = pCharSequenceUtil_NoRangeCheck.trimStart(p_s, i, j);
			int i_token_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_s, i, j);
			p_data[0] = j + 1;
			if (i < i_token_end) {
				p_data[1] = i;
				p_data[2] = i_token_end;
				return true;
			}
			i = j + 1;
		}
		p_data[0] = i;
		return false;
	}
	
	/**
	 * The first trimmed, non-blank token, or null if there is none (or the string is null).
	 */
	public static String firstToken(String p_s, char p_sep)
	{
		return new pStringTrimTokenizer(p_s, p_sep).nextToken();
	}
}
