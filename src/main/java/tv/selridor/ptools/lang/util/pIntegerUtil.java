package tv.selridor.ptools.lang.util;

/**
 * Formats and parses int values without creating intermediate objects.
 */
public final class pIntegerUtil
{
	/**
	 * Digit characters indexed by their value, for radix up to 16.
	 */
	public static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	
private pIntegerUtil()
{
	// prevent instantiation
}

/**
 * Writes the decimal digits of p_value (>= 0) into p_buffer so that the last digit is just before
 * p_end.
 */
public static void getChars(int p_value, char[] p_buffer, int p_end)
{
	pLongUtil.getChars(p_value, p_buffer, p_end);
}

/**
 * Parses [p_start, p_end) of p_text as an unsigned number, or returns -1 if it is empty, invalid
 * or too large for an int.
 */
public static int parsePositiveInt(CharSequence p_text, int p_start, int p_end, int p_radix)
{
	long i_value = pLongUtil.parsePositiveLong(p_text, p_start, p_end, p_radix, -1);
	return i_value > Integer.MAX_VALUE ? -1 : (int) i_value;
}

/**
 * Parses the trimmed range as a number with an optional sign, or returns p_default if it is
 * empty, invalid or out of the int range.
 */
public static int parseIntTrim(CharSequence p_text, int p_start, int p_end, int p_radix, int p_default)
{
	long i_value = pLongUtil.parseLongTrim(p_text, p_start, p_end, p_radix, p_default);
	return (i_value < Integer.MIN_VALUE || i_value > Integer.MAX_VALUE) ? p_default : (int) i_value;
}
}
