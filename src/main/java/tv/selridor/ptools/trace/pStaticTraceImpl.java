package tv.selridor.ptools.trace;

import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The global trace facade. It is static, thread-safe and needs no setup, so it can be used from
 * static initialisers and from any thread. Each call writes one line to System.err with a
 * timestamp, the level and the concatenated parts; a trailing Throwable part is printed as a
 * stack trace after the line.
 * <p>
 * The level is read once from the system property <code>ptools.trace.level</code> (error, warn,
 * info or debug). Without it, error, warn and info are enabled and debug is not.
 */
public final class pStaticTraceImpl
{
	public static final String PROPERTY_LEVEL = "ptools.trace.level";
	
	private static final int LEVEL_ERROR = 0;
	private static final int LEVEL_WARN = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_DEBUG = 3;
	
	private static final int m_data_level = readLevel();
	
	// DateTimeFormatter is immutable, so one instance serves all threads.
	private static final DateTimeFormatter m_data_date_format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
	
	
private pStaticTraceImpl()
{
	// prevent instantiation
}

private static int readLevel()
{
	String i_value = null;
	try {
		i_value = System.getProperty(PROPERTY_LEVEL);
	} catch (SecurityException ex) {
		// keep the default
	}
	if (i_value != null) {
		i_value = i_value.trim();
		if (i_value.equalsIgnoreCase("error")) {
			return LEVEL_ERROR;
		}
		if (i_value.equalsIgnoreCase("warn")) {
			return LEVEL_WARN;
		}
		if (i_value.equalsIgnoreCase("info")) {
			return LEVEL_INFO;
		}
		if (i_value.equalsIgnoreCase("debug")) {
			return LEVEL_DEBUG;
		}
	}
	return LEVEL_INFO;
}

public static boolean isErrorEnabled()
{
	return m_data_level >= LEVEL_ERROR;
}

public static boolean isWarningEnabled()
{
	return m_data_level >= LEVEL_WARN;
}

public static boolean isInfoEnabled()
{
	return m_data_level >= LEVEL_INFO;
}

public static boolean isDebugEnabled()
{
	return m_data_level >= LEVEL_DEBUG;
}

public static void error(Object... p_parts)
{
	if (m_data_level >= LEVEL_ERROR) {
		write("ERROR", p_parts);
	}
}

public static void warn(Object... p_parts)
{
	if (m_data_level >= LEVEL_WARN) {
		write("WARN ", p_parts);
	}
}

public static void info(Object... p_parts)
{
	if (m_data_level >= LEVEL_INFO) {
		write("INFO ", p_parts);
	}
}

public static void debug(Object... p_parts)
{
	if (m_data_level >= LEVEL_DEBUG) {
		write("DEBUG", p_parts);
	}
}

/**
 * Formats a time in milliseconds since the epoch as local date and time.
 */
public static String formatDateTime(long p_millis)
{
	return m_data_date_format.format(Instant.ofEpochMilli(p_millis));
}

/**
 * Writes one trace line. The parts are rendered into a String here, before returning, because
 * callers reuse their builders right after the call. A trailing Throwable is not part of the
 * message; its stack trace follows the line.
 */
static void write(String p_level, Object[] p_parts)
{
	StringBuilder i_line = new StringBuilder(128);
	i_line.append(formatDateTime(System.currentTimeMillis()));
	i_line.append(' ');
	i_line.append(p_level);
	i_line.append(' ');
	
	Throwable i_exception = null;
	int i_count = p_parts == null ? 0 : p_parts.length;
	if (i_count > 0 && p_parts[i_count - 1] instanceof Throwable) {
		i_exception = (Throwable) p_parts[i_count - 1];
		i_count--;
	}
	for (int i = 0; i < i_count; i++) {
		i_line.append(String.valueOf(p_parts[i]));
		// The first part is mostly a category, such as a server name: it is set off from the
		// message, unless it is itself a message fragment that ends with a blank, or the message
		// brings its own ':'.
		if (i == 0 && i_count > 1 && i_line.charAt(i_line.length() - 1) != ' ' && !String.valueOf(p_parts[1]).startsWith(":")) {
			i_line.append(": ");
		}
	}
	String i_text = i_line.toString();
	
	PrintStream i_out = System.err;
	// One lock keeps the line and its stack trace together when several threads trace.
	synchronized (i_out) {
		i_out.println(i_text);
		if (i_exception != null) {
			i_exception.printStackTrace(i_out);
		}
	}
}
}
