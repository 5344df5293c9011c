package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes numbers and copies streams to output streams.
 */
public final class pOutputStreamUtil
{
	
private pOutputStreamUtil()
{
	// prevent instantiation
}

/**
 * Writes the value as ASCII digits in the given radix, with a '-' sign when negative and no
 * padding. No String is created. A radix outside 2 to 36 is taken as 10.
 */
public static void write(OutputStream p_out, long p_value, int p_radix) throws IOException
{
	if (p_radix < Character.MIN_RADIX || p_radix > Character.MAX_RADIX) {
		p_radix = 10;
	}
	// The digits are taken from the negative value, because Long.MIN_VALUE has no positive
	// counterpart.
	if (p_value < 0) {
		p_out.write('-');
		writeDigits(p_out, p_value, p_radix);
	} else {
		writeDigits(p_out, -p_value, p_radix);
	}
}

/**
 * Writes the digits of -p_negative, the most significant first.
 */
private static void writeDigits(OutputStream p_out, long p_negative, int p_radix) throws IOException
{
	if (p_negative <= -p_radix) {
		writeDigits(p_out, p_negative / p_radix, p_radix);
	}
	p_out.write(Character.forDigit((int) -(p_negative % p_radix), p_radix));
}

/**
 * Copies p_in to p_out until the end of p_in. Neither stream is closed.
 */
public static void copy(InputStream p_in, OutputStream p_out) throws IOException
{
	p_in.transferTo(p_out);
}

}
