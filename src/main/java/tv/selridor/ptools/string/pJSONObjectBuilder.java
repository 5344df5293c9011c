package tv.selridor.ptools.string;

import java.io.File;
import java.nio.charset.Charset;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.util.pDateUtil;

/**
 * Builds the text of one JSON object. The root object is open from the start, so members can be
 * added at once. Nested objects and arrays are opened and closed in stack order (the caller
 * closes them in reverse order of opening), and the commas between members and elements are
 * written as needed. An optional prefix, such as "while(1);", is written before the JSON by
 * getBytes. Not thread-safe.
 */
public class pJSONObjectBuilder
{
	/**
	 * Implemented by threads that keep their own date format for JSON output.
	 */
	public interface pHasJSONDateFormat
	{
		pDateUtil.pDateTimeFormat getJSONDateFormat();
	}
	
	/**
	 * Used when the current thread has no date format of its own. It is immutable, so all
	 * threads share it.
	 */
	private static final pDateUtil.pDateTimeFormat DATE_FORMAT_DEFAULT = new pDateUtil.pDateTimeFormat_JSON_Short();
	
	private final String m_data_prefix;
	private final pBaseStringBuilder m_data_json = new pBaseStringBuilder(256);
	// True until the innermost open object or array has its first member or element.
	private boolean m_flag_empty = true;
	
	
	public pJSONObjectBuilder()
	{
		this(null);
	}
	
	/**
	 * @param p_prefix text written before the JSON by getBytes, or null
	 */
	public pJSONObjectBuilder(String p_prefix)
	{
		m_data_prefix = p_prefix;
		m_data_json.append('{');
	}
	
	public void addMember(String p_name, String p_value)
	{
		addName(p_name);
		if (p_value == null) {
			m_data_json.append("null");
		} else {
			appendString(p_value, 0, p_value.length());
		}
	}
	
	/**
	 * Null is written as null, numbers and booleans as they are, a pHasJSONString as its JSON, and
	 * anything else as the string of its toString().
	 */
	public void addMember(String p_name, Object p_value)
	{
		if (p_value instanceof Double || p_value instanceof Float) {
			// NaN and the infinities have no JSON form.
			double i_value = ((Number) p_value).doubleValue();
			addName(p_name);
			m_data_json.append(Double.isNaN(i_value) || Double.isInfinite(i_value) ? "null" : p_value.toString());
		} else if (p_value == null || p_value instanceof Number || p_value instanceof Boolean) {
			addName(p_name);
			m_data_json.append(String.valueOf(p_value));
		} else if (p_value instanceof pString.pHasJSONString) {
			addName(p_name);
			m_data_json.append(((pString.pHasJSONString) p_value).toJSONString());
		} else {
			addMember(p_name, p_value.toString());
		}
	}
	
	public void addMember(String p_name, boolean p_value)
	{
		addName(p_name);
		m_data_json.append(p_value);
	}
	
	public void addMember(String p_name, long p_value)
	{
		addName(p_name);
		m_data_json.append(p_value);
	}
	
	/**
	 * Adds s[start, end) as a string value.
	 */
	public void addMember(String p_name, String p_s, int p_start, int p_end)
	{
		addName(p_name);
		appendString(p_s, p_start, p_end);
	}
	
	/**
	 * Adds a file path as a string, with '/' as the separator on every platform.
	 */
	public void addFilepathMember(String p_name, String p_path)
	{
		addMember(p_name, p_path != null && File.separatorChar != '/' ? p_path.replace(File.separatorChar, '/') : p_path);
	}
	
	/**
	 * Adds a point in time as a string, in the date format of the current thread if it has one
	 * (see pHasJSONDateFormat), else as ISO 8601 in UTC.
	 */
	public void addDateMember(String p_name, long p_millis)
	{
		Thread i_thread = Thread.currentThread();
		pDateUtil.pDateTimeFormat i_format = i_thread instanceof pHasJSONDateFormat ? ((pHasJSONDateFormat) i_thread).getJSONDateFormat() : null;
		addMember(p_name, (i_format != null ? i_format : DATE_FORMAT_DEFAULT).format(p_millis));
	}
	
	/**
	 * Opens an object as the value of member p_name. Close it with closeObject().
	 */
	public void addObject(String p_name)
	{
		addName(p_name);
		open('{');
	}
	
	/**
	 * Opens an array as the value of member p_name. Add elements with addArrayObject() and close
	 * it with closeArray().
	 */
	public void addArray(String p_name)
	{
		addName(p_name);
		open('[');
	}
	
	/**
	 * Opens an object as the next element of the current array. Close it with closeObject().
	 */
	public void addArrayObject()
	{
		addSeparator();
		open('{');
	}
	
	/**
	 * Closes the innermost object, whether it is a member value or an array element.
	 */
	public void closeObject()
	{
		close('}');
	}
	
	public void closeArray()
	{
		close(']');
	}
	
	/**
	 * The JSON text, with the root object closed. The prefix is not included.
	 */
	public String toJSONString()
	{
		return m_data_json.toString().concat("}");
	}
	
	/**
	 * The prefix followed by the JSON text, encoded with p_charset.
	 */
	public byte[] getBytes(Charset p_charset)
	{
		String i_json = toJSONString();
		return (m_data_prefix != null ? m_data_prefix.concat(i_json) : i_json).getBytes(p_charset);
	}
	
	private void addSeparator()
	{
		if (m_flag_empty) {
			m_flag_empty = false;
		} else {
			m_data_json.append(',');
		}
	}
	
	private void addName(String p_name)
	{
		addSeparator();
		appendString(p_name, 0, p_name.length());
		m_data_json.append(':');
	}
	
	private void open(char p_open)
	{
		m_data_json.append(p_open);
		m_flag_empty = true;
	}
	
	private void close(char p_close)
	{
		m_data_json.append(p_close);
		// The closed value was a member or element of its parent, so the parent is not empty.
		m_flag_empty = false;
	}
	
	/**
	 * Appends s[start, end) as a quoted JSON string, with quotes, backslashes and control
	 * characters escaped.
	 */
	private void appendString(String p_s, int p_start, int p_end)
	{
		m_data_json.append('"');
		for (int i = p_start; i < p_end; i++) {
			char c = p_s.charAt(i);
			switch (c) {
				case '"':
					m_data_json.append("\\\"");
					break;
				case '\\':
					m_data_json.append("\\\\");
					break;
				case '\n':
					m_data_json.append("\\n");
					break;
				case '\r':
					m_data_json.append("\\r");
					break;
				case '\t':
					m_data_json.append("\\t");
					break;
				default:
					if (c < ' ') {
						// Control characters are below 0x20, so the first two of the four hex digits are 0.
						m_data_json.append("\\u00");
						m_data_json.append(pIntegerUtil.DIGITS[c >> 4]);
						m_data_json.append(pIntegerUtil.DIGITS[c & 15]);
					} else {
						m_data_json.append(c);
					}
					break;
			}
		}
		m_data_json.append('"');
	}
}
