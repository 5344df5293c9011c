package tv.selridor.ptools.runtime;

import java.io.File;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * An option naming a file to read, given as -name file. The path is not checked here: the user of
 * the file checks that it exists when it needs it.
 */
public class pInputFileUsageArg extends pAbstractUsageArg
{
	private final pConfigProperty m_data_property;
	
	private volatile String m_data_value;
	
	
public pInputFileUsageArg(String p_name, String p_usage, String p_description, pConfigProperty p_property)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = p_property;
}

@Override
protected void parseValue(String p_value)
{
	m_data_value = p_value;
}

@Override
protected String createUsage()
{
	return "[-" + getName() + " file]";
}

/**
 * The path as given on the command line, else the owner's configured path, else the property's
 * default.
 */
public String getValueAsString(pHasConfigHandler p_owner)
{
	if (valueIsSet()) {
		return m_data_value;
	}
	
	pConfigHandler i_handler = getConfigHandler(p_owner);
	
	return i_handler != null ? i_handler.getString(m_data_property) : m_data_property.getDefaultValue();
}

/**
 * The same path as a File, or null when the path is null or empty.
 */
public File getValue(pHasConfigHandler p_owner)
{
	String i_path = getValueAsString(p_owner);
	
	return i_path == null || i_path.isEmpty() ? null : new File(i_path);
}

}
