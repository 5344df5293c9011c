package tv.selridor.ptools.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date formats for JSON output and for reading dates in a given pattern.
 */
public final class pDateUtil
{
	/**
	 * Formats a point in time as text.
	 */
	public abstract static class pDateTimeFormat
	{
		public abstract String format(long p_millis);
		
		public String format(Date p_date)
		{
			return format(p_date.getTime());
		}
	}
	
	/**
	 * ISO 8601 in UTC with milliseconds, as JavaScript's Date.toJSON() writes it, for example
	 * "1994-11-06T08:49:37.000Z". The formatter is immutable, so an instance can be shared.
	 */
	public static class pDateTimeFormat_JSON extends pDateTimeFormat
	{
		private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
		
		@Override
		public String format(long p_millis)
		{
			return FORMATTER.format(Instant.ofEpochMilli(p_millis));
		}
	}
	
	/**
	 * ISO 8601 in UTC to the second, for example "1994-11-06T08:49:37Z". The formatter is
	 * immutable, so an instance can be shared.
	 */
	public static class pDateTimeFormat_JSON_Short extends pDateTimeFormat
	{
		private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
		
		@Override
		public String format(long p_millis)
		{
			return FORMATTER.format(Instant.ofEpochMilli(p_millis));
		}
	}
	
	/**
	 * Reads dates in a SimpleDateFormat pattern, in the default time zone. Parsing is strict, and
	 * text that does not fit gives null instead of an exception. Not thread-safe.
	 */
	public static class pDateFormat
	{
		private final SimpleDateFormat m_data_format;
		
		public pDateFormat(String p_pattern)
		{
			m_data_format = new SimpleDateFormat(p_pattern);
			m_data_format.setLenient(false);
		}
		
		/**
		 * The date, or null if the text does not match the pattern.
		 */
		public Date parse(String p_text)
		{
			return p_text != null ? m_data_format.parse(p_text, new ParsePosition(0)) : null;
		}
	}
	
	
	private pDateUtil()
	{
		// prevent instantiation
	}
}
