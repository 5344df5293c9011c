package tv.selridor.ptools.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A secret configuration value that may be stored obfuscated, so it does not appear in clear in a
 * configuration file. A stored text of the form OBF:(Base64 of the UTF-8 bytes) is decoded on
 * read; any other text is taken as the clear value. This hides the value from a casual look only;
 * it is not encryption.
 */
public class pConfigObfuscatedProperty extends pConfigProperty
{
	public static final String PREFIX_OBFUSCATED = "OBF:";
	
	
public pConfigObfuscatedProperty(String p_key, String p_default, boolean p_flag_1, boolean p_flag_2, boolean p_flag_3, boolean p_flag_4)
{
	super(p_key, p_default, p_flag_1, p_flag_2, p_flag_3, p_flag_4);
}

/**
 * Decodes an obfuscated text. A text with the prefix but no valid Base64 after it is returned as
 * it is.
 */
@Override
protected String toClearText(String p_stored)
{
	if (p_stored != null && p_stored.startsWith(PREFIX_OBFUSCATED)) {
		try {
			return new String(Base64.getDecoder().decode(p_stored.substring(PREFIX_OBFUSCATED.length())), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			// not Base64, so it is a clear value that happens to start with the prefix
		}
	}
	
	return p_stored;
}

}
