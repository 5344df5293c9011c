package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Helpers for comma-separated lists such as the value of a Vary header.
 */
public final class pStringList
{
	
	private pStringList()
	{
		// prevent instantiation
	}
	
	/**
	 * Merges the tokens of p_add into p_list: each trimmed token of p_add that is not in p_list yet
	 * (ignoring case) is added once, separated by ", ". Tokens go after the existing ones, or before
	 * them with p_prepend. For example "Accept-Encoding" and "accept-encoding, Accept" give
	 * "Accept-Encoding, Accept". When nothing is new, p_list itself is returned.
	 */
	public static String mergeIgnoreCase(String p_list, String p_add, boolean p_prepend)
	{
		if (!pString.isValid(p_list)) {
			return p_add;
		}
		
		pBaseStringBuilder i_new = null;
		pStringTrimTokenizer i_st = new pStringTrimTokenizer(p_add, ',');
		String i_token;
		while ((i_token = i_st.nextToken()) != null) {
			if (contains(p_list, i_token) || (i_new != null && contains(i_new, i_token))) {
				continue;
			}
			if (i_new == null) {
				i_new = new pBaseStringBuilder();
			} else {
				i_new.append(", ");
			}
			i_new.append(i_token);
		}
		
		if (i_new == null) {
			return p_list;
		}
		return p_prepend ? i_new.append(", ").append(p_list).toString() : new pBaseStringBuilder(p_list).append(", ").append(i_new).toString();
	}
	
	// True if one of the comma-separated tokens of p_list equals p_token, ignoring case.
	private static boolean contains(CharSequence p_list, String p_token)
	{
		int[] i_data = pStringTrimTokenizer.nextSubstringData();
		while (pStringTrimTokenizer.nextSubstring(p_list, ',', i_data)) {
			if (pString.equalsIgnoreCase(p_list, i_data[1], i_data[2], p_token)) {
				return true;
			}
		}
		return false;
	}
}
