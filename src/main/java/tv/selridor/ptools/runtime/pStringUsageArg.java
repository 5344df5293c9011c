package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * A text option given as -name value.
 */
public class pStringUsageArg extends pAbstractUsageArg
{
	private final pConfigProperty m_data_property;
	private final String m_data_default;
	
	private volatile String m_data_value;
	
	
public pStringUsageArg(String p_name, String p_usage, String p_description, pConfigProperty p_property)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = p_property;
	m_data_default = p_property.getDefaultValue();
}

public pStringUsageArg(String p_name, String p_usage, String p_description, String p_default)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = null;
	m_data_default = p_default;
}

@Override
protected void parseValue(String p_value)
{
	m_data_value = p_value;
}

/**
 * The command-line value, else the default (which may be null).
 */
public String getValue()
{
	return valueIsSet() ? m_data_value : m_data_default;
}

/**
 * The command-line value, else the owner's configured value, else the default (which may be
 * null).
 */
public String getValue(pHasConfigHandler p_owner)
{
	if (valueIsSet()) {
		return m_data_value;
	}
	
	pConfigHandler i_handler = getConfigHandler(p_owner);
	
	if (m_data_property != null && i_handler != null) {
		return i_handler.getString(m_data_property);
	}
	
	return m_data_default;
}

}
