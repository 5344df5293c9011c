package tv.selridor.ptools.net.util;

import java.util.Date;

/**
 * if lots of dates with seconds resolution have to be converted to a date string
 * this interface can be used to speed up this process, moreover the implementations
 * have to assume, that the provided times are in increasing order
 */
public interface pDateFormat
{
	String format(
			long	p_time
			);
	String format(
			Date	p_date
			);
	/**
	 * The returned array may be shared between calls, so callers must not modify it.
	 */
	byte[] formatToBytes(
			long	p_time
			);
}
