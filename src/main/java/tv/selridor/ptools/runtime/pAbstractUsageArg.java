package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * Base of the command-line options that pStaticCmdLineTool registers and parses. An option has a
 * name (given as -name), a synopsis for the usage text and a description. It remembers whether it
 * was given on the command line and the value parsed from it.
 * <p>
 * One option object may serve several owners: the command-line value is shared, while values from
 * configuration are read from the owner passed to the getters.
 */
public abstract class pAbstractUsageArg
{
	private final String m_data_name;
	private final String m_data_usage;
	private final String m_data_description;
	
	private volatile boolean m_flag_set;
	
	
/**
 * @param p_usage the synopsis, or null to have one made from the name and the type.
 */
protected pAbstractUsageArg(String p_name, String p_usage, String p_description)
{
	m_data_name = p_name;
	m_data_usage = p_usage;
	m_data_description = p_description;
}

/**
 * The option's name, without the leading '-'.
 */
public String getName()
{
	return m_data_name;
}

public String getUsage()
{
	return m_data_usage != null ? m_data_usage : createUsage();
}

public String getDescription()
{
	return m_data_description;
}

/**
 * True when the option was given on the command line.
 */
public boolean valueIsSet()
{
	return m_flag_set;
}

/**
 * True when the option reads its value from the next token of the command line.
 */
public boolean takesValue()
{
	return true;
}

/**
 * Parses one value given on the command line and marks the option as set. For an option that
 * takes a value, p_value is the next token; otherwise it is the text after "-name:", or null.
 *
 * @throws IllegalArgumentException if the value is not valid for the option. The message says why.
 */
public void parse(String p_value)
{
	parseValue(p_value);
	
	m_flag_set = true;
}

protected abstract void parseValue(String p_value);

/**
 * Makes the synopsis used when none was given.
 */
protected String createUsage()
{
	return "[-" + m_data_name + " value]";
}

/**
 * Returns the owner's config handler, or null when there is no owner or it has no handler.
 */
protected static pConfigHandler getConfigHandler(pHasConfigHandler p_owner)
{
	return p_owner != null ? p_owner.getConfigHandler() : null;
}

@Override
public String toString()
{
	return "-" + m_data_name;
}

}
