package tv.selridor.ptools.config;

import java.util.Locale;

import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;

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
 * Reads a boolean word of pBooleanUtil's lists, ignoring case and surrounding spaces: true, on,
 * yes and 1 mean true; false, off, no and 0 mean false. Returns null for anything else.
 */
public static Boolean toBoolean(String p_text)
{
	if (p_text == null) {
		return null;
	}
	
	// Each list holds the lower-case spelling of every word.
	String i_text = p_text.trim().toLowerCase(Locale.ROOT);
	
	if (pString.equals(i_text, pBooleanUtil.STRINGS_TRUE)) {
		return Boolean.TRUE;
	}
	
	if (pString.equals(i_text, pBooleanUtil.STRINGS_FALSE)) {
		return Boolean.FALSE;
	}
	
	return null;
}

}
