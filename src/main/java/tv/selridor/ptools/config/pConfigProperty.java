package tv.selridor.ptools.config;

/**
 * Describes one configuration value: its key and its default. The key may contain the ${ID}
 * placeholder, which pConfigHandler resolves from its owner when the value is looked up.
 * Subclasses say how a stored text is read.
 */
public class pConfigProperty
{
	private final String m_data_key;
	private final String m_data_default;
	
	
/**
 * The four trailing flags are part of the callers' signature. No caller reads them back, so they
 * are not kept.
 */
public pConfigProperty(String p_key, String p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4)
{
	m_data_key = p_key;
	m_data_default = p_default;
}

/**
 * The same with a fifth flag, which is not kept either.
 */
public pConfigProperty(String p_key, String p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4, boolean p_flag_5)
{
	this(p_key, p_default, p_flag_1, p_flag_2, p_flag_3, p_flag_4);
}

public String getKey()
{
	return m_data_key;
}

/**
 * Returns the default as text, or null when the property has none.
 */
public String getDefaultValue()
{
	return m_data_default;
}

/**
 * Turns a stored text into the value the program uses. Plain properties store their value as it
 * is.
 */
protected String toClearText(String p_stored)
{
	return p_stored;
}

@Override
public String toString()
{
	return m_data_key;
}

}
