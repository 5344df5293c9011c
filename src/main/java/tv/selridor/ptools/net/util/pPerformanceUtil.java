/*
 * Turns a byte count and elapsed milliseconds into a rate and a readable bits-per-second string.
 */
package tv.selridor.ptools.net.util;

public class pPerformanceUtil
{
	
private pPerformanceUtil()
{
	// prevent instantiation
}

public static double speed(
		long	p_bytes,
		long	p_time_ms
		)
{
	// Zero or negative durations give 0 instead of dividing by zero.
	if (p_time_ms > 0L)
	{
		return 1000.0 * p_bytes / p_time_ms;
	}
	else
	{
		return 0.0;
	}
}

public static String speedString(
		long	p_bytes,
		long	p_time_ms
		)
{
	// Example: 5000 bytes in 2000 ms is 2500 bytes/s, times 8 gives 20000 bits, shown as "20.0
	// kbits/s".
	return speedString(8 * speed(p_bytes, p_time_ms));
}

public static String speedString(
		double	i_bits
		)
{
	if (i_bits > 1000000000)
	{
		return (i_bits / 1000000000) + " Gbits/s";
	}
	else if (i_bits > 1000000)
	{
		return (i_bits / 1000000) + " Mbits/s";
	}
	else if (i_bits > 1000)
	{
		return (i_bits / 1000) + " kbits/s";
	}
	else
	{
		return i_bits + "bits/s";
	}
}

}
