package tv.selridor.ptools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties files.
 */
public final class pPropertiesUtil
{
	
private pPropertiesUtil()
{
	// prevent instantiation
}

/**
 * Loads the file into p_target. The file is read as Properties.store writes it: ISO-8859-1, with
 * other characters as unicode escapes. On failure, the entries read so far stay in p_target.
 */
public static void load(Properties p_target, File p_file) throws IOException
{
	try (InputStream i_in = new FileInputStream(p_file)) {
		p_target.load(i_in);
	}
}

}
