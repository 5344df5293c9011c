package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * A switch given as -name, -name:on or -name:off. It never takes the next token as its value.
 */
public class pBooleanUsageArg extends pAbstractUsageArg
{
	private final pConfigBooleanProperty m_data_property;
	private final boolean m_data_default;
	
	private volatile boolean m_data_value;
	
	
public pBooleanUsageArg(String p_name, String p_usage, String p_description, pConfigBooleanProperty p_property)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = p_property;
	m_data_default = p_property.getDefaultBoolean();
}

public pBooleanUsageArg(String p_name, String p_usage, String p_description, boolean p_default)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = null;
	m_data_default = p_default;
}

@Override
public boolean takesValue()
{
	return false;
}

/**
 * A missing value means on.
 */
@Override
protected void parseValue(String p_value)
{
	if (p_value == null) {
		m_data_value = true;
		return;
	}
	
	Boolean i_value = pConfigBooleanProperty.toBoolean(p_value);
	
	if (i_value == null) {
		throw new IllegalArgumentException("\"" + p_value + "\" is neither on nor off");
	}
	
	m_data_value = i_value.booleanValue();
}

@Override
protected String createUsage()
{
	return "[-" + getName() + "[:on|:off]]";
}

/**
 * The command-line value, else the default.
 */
public boolean getValue()
{
	return valueIsSet() ? m_data_value : m_data_default;
}

/**
 * The command-line value, else the owner's configured value, else the default.
 */
public boolean getValue(pHasConfigHandler p_owner)
{
	if (valueIsSet()) {
		return m_data_value;
	}
	
	pConfigHandler i_handler = getConfigHandler(p_owner);
	
	if (m_data_property != null && i_handler != null) {
		return i_handler.getBoolean(m_data_property);
	}
	
	return m_data_default;
}

}
