/*
 * Exposes a hostname verifier that hands every check to the platform's default verifier.
 */
package tv.selridor.ptools.net.ssl.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class pHostnameVerifierUtil {

	
/**
 * Read once at class load, so a later HttpsURLConnection.setDefaultHostnameVerifier call does not
 * change it.
 */
private static final HostnameVerifier VERIFIER_PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

public static final HostnameVerifier VERIFIER_TRUST_ANY = new HostnameVerifier()
{
	public boolean verify(String hostname, SSLSession session)
	{
		return VERIFIER_PLATFORM.verify(hostname, session);
	}
};


private pHostnameVerifierUtil()
{
	// prevent instantiation
}

}
