package tv.selridor.ptools.config;

/**
 * A boolean configuration value with a default.
 */
public class pConfigBooleanProperty extends pConfigProperty
{
	private final boolean m_data_default_boolean;
	
	
public pConfigBooleanProperty(String p_key, boolean p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4)
{
	super(p_key, Boolean.toString(p_default), p_flag_1, p_flag_2, p_flag_3, p_flag_4);
	
	m_data_default_boolean = p_default;
}

public pConfigBooleanProperty(String p_key, boolean p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4, boolean p_flag_5)
{
	this(p_key, p_default, p_flag_1, p_flag_2, p_flag_3, p_flag_4);
}

public boolean getDefaultBoolean()
{
	return m_data_default_boolean;
}

/**
 * Reads a boolean word, ignoring case and surrounding spaces: true, on, yes and 1 mean true;
 * false, off, no and 0 mean false. Returns null for anything else.
 */
public static Boolean toBoolean(String p_text)
{
	if (p_text == null) {
		return null;
	}
	
	String i_text = p_text.trim();
	
	if (i_text.equalsIgnoreCase("true") || i_text.equalsIgnoreCase("on") || i_text.equalsIgnoreCase("yes") || i_text.equals("1")) {
		return Boolean.TRUE;
	}
	
	if (i_text.equalsIgnoreCase("false") || i_text.equalsIgnoreCase("off") || i_text.equalsIgnoreCase("no") || i_text.equals("0")) {
		return Boolean.FALSE;
	}
	
	return null;
}

}
