package tv.selridor.ptools.lang.util;

/**
 * Recognises the text spellings of boolean values.
 */
public final class pBooleanUtil
{
	/**
	 * The spellings taken as true. They are compared exactly, so each case variant is listed.
	 */
	public static final String[] STRINGS_TRUE = { "true", "True", "TRUE", "1", "yes", "Yes", "YES", "on", "On", "ON" };
	/**
	 * The spellings taken as false. No element is also in STRINGS_TRUE.
	 */
	public static final String[] STRINGS_FALSE = { "false", "False", "FALSE", "0", "no", "No", "NO", "off", "Off", "OFF" };
	
	
private pBooleanUtil()
{
	// prevent instantiation
}

/**
 * Converts a value such as an xsd:boolean (true, false, 1, 0) or one of the other spellings
 * above, after trimming. A null or unrecognised value gives p_default.
 */
public static boolean convertXMLvalue(String p_value, boolean p_default)
{
	if (p_value == null) {
		return p_default;
	}
	String i_value = p_value.trim();
	if (contains(STRINGS_TRUE, i_value)) {
		return true;
	}
	if (contains(STRINGS_FALSE, i_value)) {
		return false;
	}
	return p_default;
}

private static boolean contains(String[] p_list, String p_value)
{
	for (int i = 0; i < p_list.length; i++) {
		if (p_list[i].equals(p_value)) {
			return true;
		}
	}
	return false;
}
}
