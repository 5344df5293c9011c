/*
 * Copies proxy settings from this object's configuration into JVM-wide system properties when
 * apply is called. One shared instance is created when the class loads and is returned by
 * getDefaultInstance. Because these are system properties, they apply to connections across the
 * whole JVM, not to one client.
 */
package tv.selridor.ptools.net.http.client;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pComplexObject;
import tv.selridor.ptools.string.pString;

public class pHTTPProxy extends pComplexObject {

	/**
	 * The config keys match the system property names that apply writes; hosts default to empty.
	 */
	public static final pConfigProperty PROP_HTTP_PROXY_HOST = new pConfigProperty("http.proxyHost",
			"", true, true, true, true, true);
	/**
	 * Ports are limited to 0..65535 and default to 80 for HTTP and 443 for HTTPS.
	 */
	public static final pConfigIntegerProperty PROP_HTTP_PROXY_PORT = new pConfigIntegerProperty(
			"http.proxyPort", 80, 0, 0xFFFF, true, true, true, true, true);

	public static final pConfigProperty PROP_HTTPS_PROXY_HOST = new pConfigProperty(
			"https.proxyHost", "", true, true, true, true, true);
	public static final pConfigIntegerProperty PROP_HTTPS_PROXY_PORT = new pConfigIntegerProperty(
			"https.proxyPort", 443, 0, 0xFFFF, true, true, true, true, true);

	public static final pConfigProperty PROP_HTTP_NON_PROXY_HOSTS = new pConfigProperty(
			"http.nonProxyHosts", "", true, true, true, true, true);
	public static final pConfigBooleanProperty PROP_USE_SYSTEM = new pConfigBooleanProperty(
			"java.net.useSystemProxies", false, true, true, true, true, true);

	private static pHTTPProxy DEFAULT;

	static {
		DEFAULT = new pHTTPProxy();
	}

	/**
	 * Private, so DEFAULT is the only instance.
	 */
	private pHTTPProxy() {
		super();
	}

	/**
	 * Reads every value from the config handler on each call, so config changes take effect only
	 * when apply runs again.
	 */
	public void apply() {
		String i_http_host = getConfigHandler().getString(PROP_HTTP_PROXY_HOST);
		// A host that pString.isValid rejects is written as an empty string, and its port is then
		// also written empty instead of the configured number; for example, an invalid host with
		// port 8080 sets no port.
		System.setProperty("http.proxyHost", pString.selectValid(i_http_host, ""));
		System.setProperty("http.proxyPort", pString.isValid(i_http_host) ? pString
				.toString(getConfigHandler().getInteger(PROP_HTTP_PROXY_PORT)) : "");

		String i_https_host = getConfigHandler().getString(PROP_HTTPS_PROXY_HOST);
		System.setProperty("https.proxyHost", pString.selectValid(i_https_host, ""));
		System.setProperty("https.proxyPort", pString.isValid(i_https_host) ? pString
				.toString(getConfigHandler().getInteger(PROP_HTTPS_PROXY_PORT)) : "");

		System.setProperty("http.nonProxyHosts", getConfigHandler().getString(
				PROP_HTTP_NON_PROXY_HOSTS));
		// Written as "true" or "false" from the boolean property.
		System.setProperty("java.net.useSystemProxies", Boolean.toString(getConfigHandler()
				.getBoolean(PROP_USE_SYSTEM)));
	}

	public static pHTTPProxy getDefaultInstance() {
		return DEFAULT;
	}
}
