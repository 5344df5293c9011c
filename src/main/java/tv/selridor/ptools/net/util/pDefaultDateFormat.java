package tv.selridor.ptools.net.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats with a SimpleDateFormat pattern and caches the last result. Instances hold mutable
 * state, so confine each one to a single thread.
 */
public class pDefaultDateFormat implements pDateFormat
{
	private SimpleDateFormat	formatter;
	private Date				m_date;
	private String				m_result;
	private byte[]				m_result_bytes;
	
	
public pDefaultDateFormat(String p_pattern)
{
	// Locale.US keeps day and month names in English whatever the default locale is.
	formatter	= new SimpleDateFormat(p_pattern, Locale.US);
	
	formatter.setTimeZone(pDateUtil.GMT);
}

public String format(
	long	p_time
	)
{
	if (m_date == null)
	{
		m_date = new Date(p_time);
	}
	else
	{
		// The cached string is reused for any time in the same second as the last formatted time.
		if (
			m_result != null 
		 && p_time / 1000 == m_date.getTime() / 1000 )
		{
			return m_result;
		}
		
		m_date.setTime(p_time);
		// The cached bytes belong to the former time.
		m_result_bytes = null;
	}
	
	return (m_result = formatter.format(m_date));
}

public String format(
	Date	p_date
	)
{
	// Bypasses the cache and leaves m_date untouched.
	return formatter.format(p_date);
}

public byte[] formatToBytes(
	long	p_time
	)
{
	if (m_date == null)
	{
		m_date = new Date(p_time);
	}
	else
	{
		if (
			m_result_bytes != null 
		 && p_time / 1000 == m_date.getTime() / 1000 )
		{
			return m_result_bytes;
		}
		
		m_date.setTime(p_time);
	}
	
	// m_result is refreshed as well, keeping it in step with m_date.
	m_result = formatter.format(m_date);
	
	return (m_result_bytes = m_result.getBytes());
}

}
