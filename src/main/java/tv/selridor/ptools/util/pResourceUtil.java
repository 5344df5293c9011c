package tv.selridor.ptools.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.util.pCloseableUtil;

/**
 * Reads class-path resources.
 */
public final class pResourceUtil
{
	
private pResourceUtil()
{
	// prevent instantiation
}

/**
 * Reads the whole resource as UTF-8 text. The path is relative to the package of p_class, or
 * absolute when it starts with '/'. The resource is read through a connection with caching off,
 * so a jar is not held open afterwards and a changed resource is not served stale.
 */
public static String readTextResourceBypassURL(Class<?> p_class, String p_path) throws Exception
{
	URL i_url = p_class.getResource(p_path);
	if (i_url == null) {
		throw new pFileNotFoundException("Resource not found: " + p_path + " beside " + p_class.getName());
	}
	URLConnection i_connection = i_url.openConnection();
	i_connection.setUseCaches(false);
	InputStream i_in = i_connection.getInputStream();
	try {
		return new String(i_in.readAllBytes(), pUseEncoding.CHARSET_UTF_8);
	} finally {
		pCloseableUtil.close(i_in, "resource: ", i_url);
	}
}

}
