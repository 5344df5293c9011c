package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * An integer option given as -name N. The value must lie within the range of its property.
 */
public class pIntegerUsageArg extends pAbstractUsageArg
{
	private final pConfigIntegerProperty m_data_property;
	
	private volatile int m_data_value;
	
	
public pIntegerUsageArg(String p_name, String p_usage, String p_description, pConfigIntegerProperty p_property)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = p_property;
}

@Override
protected void parseValue(String p_value)
{
	m_data_value = m_data_property.parse(p_value);
}

@Override
protected String createUsage()
{
	return "[-" + getName() + " <N>]";
}

/**
 * The command-line value, else the owner's configured value, else the property's default.
 */
public int getValue(pHasConfigHandler p_owner)
{
	if (valueIsSet()) {
		return m_data_value;
	}
	
	pConfigHandler i_handler = getConfigHandler(p_owner);
	
	return i_handler != null ? i_handler.getInteger(m_data_property) : m_data_property.getDefaultInteger();
}

}
