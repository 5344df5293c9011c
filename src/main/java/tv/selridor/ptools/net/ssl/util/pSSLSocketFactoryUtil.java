/*
 * Exposes the platform's default SSL socket factory as a shared constant, fetched once at class
 * load.
 */
package tv.selridor.ptools.net.ssl.util;

import javax.net.ssl.SSLSocketFactory;

public class pSSLSocketFactoryUtil
{
	public static final SSLSocketFactory FACTORY_TRUST_ANY = (SSLSocketFactory) SSLSocketFactory.getDefault();

	
private pSSLSocketFactoryUtil()
{
	// prevent instantiation
}

}
