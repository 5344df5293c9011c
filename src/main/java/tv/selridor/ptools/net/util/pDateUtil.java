package tv.selridor.ptools.net.util;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date formats of HTTP headers. The formatters are immutable, so every method can be
 * called from several threads at once.
 */
public final class pDateUtil
{
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	
	/**
	 * RFC 850, for example "Sunday, 06-Nov-94 08:49:37 GMT". Two-digit years 70 to 99 are read as
	 * 1970 to 1999, the others as 2000 to 2069.
	 */
	private static final DateTimeFormatter FORMAT_RFC_850 = new DateTimeFormatterBuilder()
		.appendPattern("EEEE, dd-MMM-")
		.appendValueReduced(ChronoField.YEAR, 2, 2, 1970)
		.appendPattern(" HH:mm:ss 'GMT'")
		.toFormatter(Locale.US)
		.withZone(ZoneOffset.UTC);
	
	/**
	 * ANSI C asctime(), for example "Sun Nov  6 08:49:37 1994", in GMT.
	 */
	private static final DateTimeFormatter FORMAT_ASCTIME = DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss uuuu", Locale.US).withZone(ZoneOffset.UTC);
	
	
	private pDateUtil()
	{
		// prevent instantiation
	}
	
	/**
	 * Reads an HTTP date in RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 850 or asctime form.
	 * 
	 * @throws DateTimeParseException if the text is in none of these forms
	 */
	public static Date parseDate(String p_text)
	{
		String i_text = p_text.trim();
		try {
			return Date.from(ZonedDateTime.parse(i_text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (DateTimeParseException ex) {
			// try the older forms below
		}
		try {
			return Date.from(ZonedDateTime.parse(i_text, FORMAT_RFC_850).toInstant());
		} catch (DateTimeParseException ex) {
			// try the last form below
		}
		return Date.from(ZonedDateTime.parse(i_text, FORMAT_ASCTIME).toInstant());
	}
}
