package tv.selridor.ptools.net.util;

import java.util.Calendar;
import java.util.Date;

import tv.selridor.ptools.lang.util.pIntegerUtil;

/**
 * Hand-built RFC 1123 dates in a fixed 29-char buffer, for example "Sun, 06 Nov 1994 08:49:37
 * GMT". The instance state makes it single-threaded.
 */
public class pRFC1123DateFormat implements pDateFormat
{
	private Calendar	m_c;
	
	private String		m_result;
	
	private byte[]		m_result_bytes;
	
	/**
	 * Layout: day 0-2, comma 3, day of month 5-6, month 8-10, year 12-15, time 17-24, " GMT"
	 * 25-28. This holds only for four-digit years.
	 */
	private final char[] m_buffer	= new char[29];
	
	
public pRFC1123DateFormat()
{
	m_c	= Calendar.getInstance();
	
	m_c.setTimeZone(pDateUtil.GMT);
}

public String format(
	long	p_time
	)
{
	// The cached text is reused for any time in the same second as the Calendar's current time,
	// so a Last-Modified date formatted after a later Date header still gets its own text.
	if (
		m_result != null 
	 && p_time / 1000 == m_c.getTimeInMillis() / 1000 )
	{
		return m_result;
	}
	
	// The cached bytes belong to the Calendar's former time.
	m_result_bytes = null;
	
	return (m_result = formatImpl(p_time));
}

public String format(
	Date	p_date
	)
{
	return format(p_date.getTime());
}

public byte[] formatToBytes(
	long	p_time
	)
{
	if (
		m_result_bytes != null 
	 && p_time / 1000 == m_c.getTimeInMillis() / 1000 )
	{
		return m_result_bytes;
	}
	
	// This updates the Calendar and m_result too, so a later format call can reuse this string.
	m_result = formatImpl(p_time);
	
	return (m_result_bytes = m_result.getBytes());
}


/**
 * The empty first slot makes Calendar.DAY_OF_WEEK, which is 1 for Sunday, usable directly as the
 * index.
 */
private static final String[]	DAYS = { "", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", };
/**
 * Indexed by Calendar.MONTH, where January is 0.
 */
private static final String[]	MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", };

private String formatImpl(
		long	p_date
		)
{
	m_c.setTimeInMillis(p_date);

//	Day of the week string
//	Comma
//	Space
//	2-digit day of month
//	Space
//	3-letter month string
//	Space
//	4-digit year
//	Space
//	Hours (24hr clock)
//	:
//	Minutes
//	:
//	Seconds
//	Space
//	GMT	Sun, 06 Nov 1994 08:49:37 GMT ; RFC 822 updated by RFC 1123
	
	
	DAYS[m_c.get(Calendar.DAY_OF_WEEK)].getChars(0, 3, m_buffer, 0);

	m_buffer[3] = ',';
	m_buffer[4] = ' ';

	int	i_value = m_c.get(Calendar.DAY_OF_MONTH);

	m_buffer[5] = pIntegerUtil.DIGITS[i_value / 10];
	m_buffer[6] = pIntegerUtil.DIGITS[i_value % 10];
	m_buffer[7] = ' ';

	MONTHS[m_c.get(Calendar.MONTH)].getChars(0, 3, m_buffer, 8);

	m_buffer[11] = ' ';

	// The year goes into 12-15. The space at 16 is written afterwards, so it is what remains at
	// that index.
	pIntegerUtil.getChars(m_c.get(Calendar.YEAR), m_buffer, 16);

	m_buffer[16] = ' ';

	i_value = m_c.get(Calendar.HOUR_OF_DAY);

	m_buffer[17] = pIntegerUtil.DIGITS[i_value / 10];
	m_buffer[18] = pIntegerUtil.DIGITS[i_value % 10];
	m_buffer[19] = ':';

	i_value = m_c.get(Calendar.MINUTE);

	if (i_value < 10)
	{
		m_buffer[20] = '0';
	}
	else
	{
		m_buffer[20] = pIntegerUtil.DIGITS[i_value / 10];
	}

	m_buffer[21] = pIntegerUtil.DIGITS[i_value % 10];
	m_buffer[22] = ':';

	i_value = m_c.get(Calendar.SECOND);

	m_buffer[23] = pIntegerUtil.DIGITS[i_value / 10];
	m_buffer[24] = pIntegerUtil.DIGITS[i_value % 10];

	" GMT".getChars(0, 4, m_buffer, 25);

	return new String(m_buffer);
}

}
