package tv.selridor.ptools.config.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Reads facts about the platform and the component properties shipped with a class.
 */
public final class pConfigUtil
{
	public static final String TRACE_PREFIX = "ConfigUtil";
	
	/**
	 * Name of the component properties resource, looked for in a class's package and then in each
	 * enclosing package up to the root.
	 */
	public static final String RESOURCE_COMPONENT_PROPERTIES = "component.properties";
	
	
private pConfigUtil()
{
	// prevent instantiation
}

/**
 * True when the os.name system property starts with "Windows".
 */
public static boolean isWindows()
{
	String i_name = System.getProperty("os.name");
	
	return i_name != null && i_name.startsWith("Windows");
}

/**
 * Loads the component properties that apply to a class: the first component.properties resource
 * found from the class's package upward to the root, read as UTF-8. Returns an empty object when
 * none is found or it cannot be read. Never throws.
 */
public static pComponentProperties getDefaultComponentProperties(Class<?> p_class)
{
	if (p_class == null) {
		return new pComponentProperties();
	}
	
	ClassLoader i_loader = p_class.getClassLoader();
	
	if (i_loader == null) {
		i_loader = ClassLoader.getSystemClassLoader();
	}
	
	String i_folder = p_class.getPackageName().replace('.', '/');
	
	while (true) {
		String i_path = i_folder.isEmpty() ? RESOURCE_COMPONENT_PROPERTIES : i_folder + "/" + RESOURCE_COMPONENT_PROPERTIES;
		
		try (InputStream i_in = i_loader.getResourceAsStream(i_path)) {
			if (i_in != null) {
				pComponentProperties i_result = new pComponentProperties();
				
				try (Reader i_reader = new InputStreamReader(i_in, StandardCharsets.UTF_8)) {
					i_result.load(i_reader);
				}
				
				return i_result;
			}
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read component properties: ", i_path, ex);
			}
			
			return new pComponentProperties();
		}
		
		if (i_folder.isEmpty()) {
			return new pComponentProperties();
		}
		
		i_folder = i_folder.substring(0, Math.max(0, i_folder.lastIndexOf('/')));
	}
}


/**
 * Properties that describe a component, such as tool.(tool).version. Keys are looked up exactly as
 * written, parentheses included.
 */
public static class pComponentProperties extends Properties
{
	
public pComponentProperties()
{
	super();
}

}

}
