package tv.selridor.ptools.net.util;

import java.net.InetAddress;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public class pInetAddressUtil {
	
	
private pInetAddressUtil()
{
	// no instances
}


public static boolean isLoopbackAddress(InetAddress p_address)
{
	return p_address != null ? p_address.isLoopbackAddress() : false;
}

/**
 * returns true if both hostnames are equal, ignoring upper/lower case differences
 * @param p_a
 *  at least on hostname
 * @param p_b
 *  the other hostname
 * @return
 *  true if equals, ignoring case
 */
public static boolean hostnameEquals(String p_a, String p_b)
{
	return pString.equalsIgnoreCase(p_a, p_b);
}


public static String toString(InetAddress inetAddress)
{
	// getCanonicalHostName may perform a reverse name lookup and block. If the lookup fails, it
	// returns the literal address.
	String i_hostname = inetAddress.getCanonicalHostName();
	
	if (i_hostname.equals(inetAddress.getHostAddress()))
	{
		return inetAddress.getHostAddress();
	}
	else
	{
		return pStringUtil.concat(i_hostname, " (", inetAddress.getHostAddress(), ")");
	}
}

}
