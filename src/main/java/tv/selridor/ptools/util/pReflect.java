package tv.selridor.ptools.util;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Reads resources that belong to classes.
 */
public final class pReflect
{
	public static final String TRACE_PREFIX = "Reflect";
	
	
private pReflect()
{
	// prevent instantiation
}

/**
 * Reads the resource p_name, relative to the package of p_class, as UTF-8 text. A missing or
 * unreadable resource is traced and gives null.
 */
public static String readTextResource(Class<?> p_class, String p_name)
{
	try {
		return pResourceUtil.readTextResourceBypassURL(p_class, p_name);
	} catch (Exception ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, ": Failed to read text resource: ", p_name, ex);
		}
		return null;
	}
}

}
