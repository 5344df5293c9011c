package tv.selridor.ptools.config;

/**
 * A secret configuration value, such as a login password. It is stored and returned in clear
 * text, because its users need the clear value (Basic authentication credentials, for example).
 */
public class pConfigPasswordProperty extends pConfigProperty
{
	
public pConfigPasswordProperty(String p_key, String p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4, boolean p_flag_5)
{
	super(p_key, p_default, p_flag_1, p_flag_2, p_flag_3, p_flag_4, p_flag_5);
}

}
