/*
 * Tells whether a socket address is loopback; a null address, or one whose getAddress returns
 * null, counts as not loopback.
 */
package tv.selridor.ptools.net.util;

import java.net.InetSocketAddress;

public class pInetSocketAddressUtil
{

	
private pInetSocketAddressUtil()
{
	// no instances
}


public static boolean isLoopbackAddress(InetSocketAddress p_address)
{
	return p_address != null ? pInetAddressUtil.isLoopbackAddress(p_address.getAddress()) : false;
}

}
