package tv.selridor.ptools.string;

/**
 * Matches strings against a pattern where '*' stands for any run of characters (also none) and
 * '?' for exactly one character. Instances are immutable, so threads can share them.
 */
public class pDefaultStringMatcher implements pStringMatcher
{
	private final String m_data_pattern;
	private final boolean m_flag_ignore_case;
	
	
	private pDefaultStringMatcher(String p_pattern, boolean p_ignore_case)
	{
		m_data_pattern = p_pattern;
		m_flag_ignore_case = p_ignore_case;
	}
	
	/**
	 * A matcher for the whole pattern. With p_ignore_case, letters match regardless of case.
	 */
	public static pStringMatcher getDefaultInstance(String p_pattern, boolean p_ignore_case)
	{
		return new pDefaultStringMatcher(p_pattern, p_ignore_case);
	}
	
	/**
	 * A matcher for the pattern p_s[start, end).
	 */
	public static pStringMatcher getDefaultInstance(String p_s, int p_start, int p_end, boolean p_ignore_case)
	{
		return new pDefaultStringMatcher(p_s.substring(p_start, p_end), p_ignore_case);
	}
	
	/**
	 * True if the pattern holds '*' or '?'.
	 */
	public static boolean containsWildcards(String p_pattern)
	{
		return p_pattern != null && (p_pattern.indexOf('*') >= 0 || p_pattern.indexOf('?') >= 0);
	}
	
	@Override
	public boolean matches(String p_s)
	{
		if (p_s == null) {
			return false;
		}
		
		int i_plen = m_data_pattern.length();
		int i_slen = p_s.length();
		int p = 0;
		int s = 0;
		// Position of the last '*' seen, and the text position it was tried at. On a mismatch the
		// star takes one more character and matching resumes after it.
		int i_star = -1;
		int i_star_s = 0;
		
		while (s < i_slen) {
			if (p < i_plen) {
				char c = m_data_pattern.charAt(p);
				if (c == '*') {
					i_star = p++;
					i_star_s = s;
					continue;
				}
				if (c == '?' || equals(c, p_s.charAt(s))) {
					p++;
					s++;
					continue;
				}
			}
			if (i_star < 0) {
				return false;
			}
			p = i_star + 1;
			s = ++i_star_s;
		}
		
		// Only stars may remain in the pattern.
		while (p < i_plen && m_data_pattern.charAt(p) == '*') {
			p++;
		}
		return p == i_plen;
	}
	
	private boolean equals(char p_a, char p_b)
	{
		if (p_a == p_b) {
			return true;
		}
		return m_flag_ignore_case && (Character.toUpperCase(p_a) == Character.toUpperCase(p_b) || Character.toLowerCase(p_a) == Character.toLowerCase(p_b));
	}
	
	@Override
	public String toString()
	{
		return m_data_pattern;
	}
}
