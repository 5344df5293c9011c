package tv.selridor.ptools.string;

/**
 * Splits text at a separator character without allocating: the caller keeps the state in an int
 * array. Runs of separators count as one, and leading or trailing separators give no token, so
 * countTokens agrees with nextSubstring when empty tokens are not requested.
 */
public final class pStringTokenizer
{
	
	private pStringTokenizer()
	{
		// prevent instantiation
	}
	
	/**
	 * The number of non-empty tokens.
	 */
	public static int countTokens(CharSequence p_s, char p_sep)
	{
		int i_count = 0;
		boolean i_in_token = false;
		int i_len = p_s.length();
		for (int i = 0; i < i_len; i++) {
			if (p_s.charAt(i) == p_sep) {
				i_in_token = false;
			} else if (!i_in_token) {
				i_in_token = true;
				i_count++;
			}
		}
		return i_count;
	}
	
	/**
	 * Moves to the next non-empty token. p_data[0] is the position to search from (0 at first);
	 * afterwards p_data[1] and p_data[2] hold the start and end of the token. Other slots are left
	 * alone. Returns false, with the bounds unchanged, when no token is left. With p_return_empty,
	 * every separator ends a token, so empty tokens between separators are returned too.
	 */
	public static boolean nextSubstring(CharSequence p_s, char p_sep, int[] p_data, boolean p_return_empty)
	{
		int i_len = p_s.length();
		int i = p_data[0];
		if (!p_return_empty) {
			while (i < i_len && p_s.charAt(i) == p_sep) {
				i++;
			}
			if (i >= i_len) {
				p_data[0] = i_len;
				return false;
			}
		} else if (i > i_len) {
			return false;
		}
		int i_start = i;
		while (i < i_len && p_s.charAt(i) != p_sep) {
			i++;
		}
		p_data[1] = i_start;
		p_data[2] = i;
		// Past the separator; at the end of the text this is i_len + 1, which ends the iteration.
		p_data[0] = i + 1;
		return true;
	}
	
	/**
	 * The next non-empty token, or null when none is left. p_data is the state (an array of at
	 * least 3 zeros at first), as for nextSubstring.
	 */
	public static String nextToken(String p_s, char p_sep, int[] p_data)
	{
		return nextSubstring(p_s, p_sep, p_data, false) ? p_s.substring(p_data[1], p_data[2]) : null;
	}
}
