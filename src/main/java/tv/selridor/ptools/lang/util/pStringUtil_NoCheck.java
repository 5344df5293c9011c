package tv.selridor.ptools.lang.util;

/**
 * String helpers that do not validate their ranges: callers pass valid indices.
 */
public final class pStringUtil_NoCheck
{
	
private pStringUtil_NoCheck()
{
	// prevent instantiation
}

/**
 * Returns [p_start, p_end) of p_text without its leading and trailing whitespace.
 */
public static String trim(String p_text, int p_start, int p_end)
{
	int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_text, p_start, p_end);
	int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_text, i_start, p_end);
	return p_text.substring(i_start, i_end);
}
}
