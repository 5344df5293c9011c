package tv.selridor.ptools.util;

import java.io.InputStream;
import java.util.Properties;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Loads the properties file that ships beside a class.
 */
public final class pLoadProperties
{
	public static final String TRACE_PREFIX = "LoadProperties";
	
	
private pLoadProperties()
{
	// prevent instantiation
}

/**
 * Loads the resource "[simple class name].properties" of p_class's package into p_target. Every
 * entry goes through p_target.put. It never throws, so it is safe in static initialisers: a
 * missing or bad file is traced, and the entries read so far are kept.
 */
public static void loadProperties(Properties p_target, Class<?> p_class)
{
	String i_name = p_class.getSimpleName() + ".properties";
	InputStream i_in = null;
	try {
		i_in = p_class.getResourceAsStream(i_name);
		if (i_in == null) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, ": Missing properties resource: ", i_name, " beside ", p_class.getName());
			}
			return;
		}
		p_target.load(i_in);
	} catch (Exception ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, ": Failed to load properties resource: ", i_name, " beside ", p_class.getName(), ex);
		}
	} finally {
		pCloseableUtil.close(i_in, "properties resource: ", i_name);
	}
}

}
