package tv.selridor.ptools.lang.util;

/**
 * Formats and parses long values without creating intermediate objects. Parsing accepts only
 * ASCII digits of the given radix and reports failures through a default value, never an
 * exception.
 */
public final class pLongUtil
{
	
private pLongUtil()
{
	// prevent instantiation
}

/**
 * Returns the number of decimal digits of p_value, which must be >= 0.
 */
public static int stringSize(long p_value)
{
	int i_size = 1;
	while (p_value >= 10) {
		p_value /= 10;
		i_size++;
	}
	return i_size;
}

/**
 * Writes the decimal digits of p_value (>= 0) into p_buffer so that the last digit is just before
 * p_end.
 */
public static void getChars(long p_value, char[] p_buffer, int p_end)
{
	do {
		p_buffer[--p_end] = (char) ('0' + (int) (p_value % 10));
		p_value /= 10;
	} while (p_value > 0);
}

/**
 * Parses [p_start, p_end) of p_text as an unsigned number, or returns -1 if it is empty or
 * invalid.
 */
public static long parsePositiveLong(CharSequence p_text, int p_start, int p_end, int p_radix)
{
	return parse(p_text, p_start, p_end, p_radix, false, -1);
}

/**
 * Parses [p_start, p_end) of p_text as an unsigned number, or returns p_default if it is empty,
 * invalid, signed or too large. Whitespace is not skipped.
 */
public static long parsePositiveLong(CharSequence p_text, int p_start, int p_end, int p_radix, long p_default)
{
	return parse(p_text, p_start, p_end, p_radix, false, p_default);
}

/**
 * Like parsePositiveLong, after trimming whitespace from the range.
 */
public static long parsePositiveLongTrim(CharSequence p_text, int p_start, int p_end, int p_radix, long p_default)
{
	int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_text, p_start, p_end);
	int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_text, i_start, p_end);
	return parse(p_text, i_start, i_end, p_radix, false, p_default);
}

/**
 * Parses the trimmed range as a number with an optional '+' or '-' sign, or returns p_default if
 * it is empty, invalid or too large.
 */
public static long parseLongTrim(CharSequence p_text, int p_start, int p_end, int p_radix, long p_default)
{
	int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_text, p_start, p_end);
	int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_text, i_start, p_end);
	return parse(p_text, i_start, i_end, p_radix, true, p_default);
}

/**
 * The value is accumulated as a negative number, so Long.MIN_VALUE can be parsed too.
 */
private static long parse(CharSequence p_text, int p_start, int p_end, int p_radix, boolean p_signed, long p_default)
{
	if (p_start >= p_end) {
		return p_default;
	}
	int i = p_start;
	boolean i_negative = false;
	if (p_signed) {
		char i_char = p_text.charAt(i);
		if (i_char == '-' || i_char == '+') {
			i_negative = i_char == '-';
			if (++i >= p_end) {
				return p_default;
			}
		}
	}
	long i_limit = i_negative ? Long.MIN_VALUE : -Long.MAX_VALUE;
	long i_multiply_min = i_limit / p_radix;
	long i_result = 0;
	for (; i < p_end; i++) {
		int i_digit = digit(p_text.charAt(i), p_radix);
		if (i_digit < 0 || i_result < i_multiply_min) {
			return p_default;
		}
		i_result *= p_radix;
		if (i_result < i_limit + i_digit) {
			return p_default;
		}
		i_result -= i_digit;
	}
	return i_negative ? i_result : -i_result;
}

/**
 * Returns the value of an ASCII digit or letter in p_radix, or -1.
 */
private static int digit(char p_char, int p_radix)
{
	int i_value;
	if (p_char >= '0' && p_char <= '9') {
		i_value = p_char - '0';
	} else if (p_char >= 'a' && p_char <= 'z') {
		i_value = p_char - 'a' + 10;
	} else if (p_char >= 'A' && p_char <= 'Z') {
		i_value = p_char - 'A' + 10;
	} else {
		return -1;
	}
	return i_value < p_radix ? i_value : -1;
}
}
