package tv.selridor.ptools.config;

/**
 * An integer configuration value with a default and an allowed range (both ends included).
 */
public class pConfigIntegerProperty extends pConfigProperty
{
	private final int m_data_default_integer;
	private final int m_data_min;
	private final int m_data_max;
	
	
public pConfigIntegerProperty(String p_key, int p_default, int p_min, int p_max, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4)
{
	super(p_key, Integer.toString(p_default), p_flag_1, p_flag_2, p_flag_3, p_flag_4);
	
	m_data_default_integer = p_default;
	m_data_min = p_min;
	m_data_max = p_max;
}

public pConfigIntegerProperty(String p_key, int p_default, int p_min, int p_max, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4, boolean p_flag_5)
{
	this(p_key, p_default, p_min, p_max, p_flag_1, p_flag_2, p_flag_3, p_flag_4);
}

public int getDefaultInteger()
{
	return m_data_default_integer;
}

public int getMin()
{
	return m_data_min;
}

public int getMax()
{
	return m_data_max;
}

/**
 * Reads a decimal integer and checks it against the range. Surrounding spaces are ignored.
 *
 * @throws IllegalArgumentException if the text is not an integer or is out of range. The message
 * says which.
 */
public int parse(String p_text)
{
	int i_value;
	
	try {
		i_value = Integer.parseInt(p_text == null ? "" : p_text.trim());
	} catch (NumberFormatException ex) {
		throw new IllegalArgumentException("\"" + p_text + "\" is not an integer");
	}
	
	if (i_value < m_data_min || i_value > m_data_max) {
		throw new IllegalArgumentException(i_value + " is out of range (" + m_data_min + " to " + m_data_max + ")");
	}
	
	return i_value;
}

}
