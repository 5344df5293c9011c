package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigProperty;

/**
 * A secret text option given as -name password. Its value is returned in clear text, and is never
 * shown in the usage text.
 */
public class pPasswordUsageArg extends pStringUsageArg
{
	
public pPasswordUsageArg(String p_name, String p_usage, String p_description, pConfigProperty p_property)
{
	super(p_name, p_usage, p_description, p_property);
}

@Override
protected String createUsage()
{
	return "[-" + getName() + " password]";
}

}
