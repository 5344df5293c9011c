package tv.selridor.ptools.runtime;

import java.util.ArrayList;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * An option that may be repeated, -name v1 -name v2, to give a list of texts. In configuration
 * the list is one comma-separated text.
 */
public class pStringListUsageArg extends pAbstractUsageArg
{
	private static final String[] EMPTY = new String[0];
	
	private final pConfigProperty m_data_property;
	
	// Replaced, never changed in place, so readers always see a complete array.
	private volatile String[] m_data_values = EMPTY;
	
	
public pStringListUsageArg(String p_name, String p_usage, String p_description)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = null;
}

public pStringListUsageArg(String p_name, String p_usage, String p_description, pConfigProperty p_property)
{
	super(p_name, p_usage, p_description);
	
	m_data_property = p_property;
}

/**
 * Appends one value; each occurrence of the option adds one.
 */
@Override
protected synchronized void parseValue(String p_value)
{
	String[] i_values = new String[m_data_values.length + 1];
	
	System.arraycopy(m_data_values, 0, i_values, 0, m_data_values.length);
	i_values[m_data_values.length] = p_value;
	
	m_data_values = i_values;
}

@Override
protected String createUsage()
{
	return "[-" + getName() + " v1 [-" + getName() + " v2 [...]]]";
}

/**
 * The command-line values in the order given, unsplit. Never null.
 */
public String[] getValues()
{
	return m_data_values.clone();
}

/**
 * The command-line values, else the owner's configured text (else the property's default) split
 * at commas, with each entry trimmed and empty entries dropped. Returns null when the configured
 * text is null.
 */
public String[] getValues(pHasConfigHandler p_owner)
{
	if (valueIsSet() || m_data_property == null) {
		return getValues();
	}
	
	pConfigHandler i_handler = getConfigHandler(p_owner);
	
	return split(i_handler != null ? i_handler.getString(m_data_property) : m_data_property.getDefaultValue());
}

/**
 * The same as getValues(p_owner), but an empty array instead of null.
 */
public String[] getStringValues(pHasConfigHandler p_owner)
{
	String[] i_values = getValues(p_owner);
	
	return i_values != null ? i_values : EMPTY;
}

private static String[] split(String p_text)
{
	if (p_text == null) {
		return null;
	}
	
	ArrayList<String> i_values = new ArrayList<String>();
	
	for (String i_value : p_text.split(",")) {
		i_value = i_value.trim();
		
		if (!i_value.isEmpty()) {
			i_values.add(i_value);
		}
	}
	
	return i_values.toArray(EMPTY);
}

}
