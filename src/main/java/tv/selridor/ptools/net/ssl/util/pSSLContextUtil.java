package tv.selridor.ptools.net.ssl.util;

import java.security.Provider;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Describes an SSL context's protocol, provider, protocols and cipher suites for tracing.
 */
public final class pSSLContextUtil
{
	public static final String TRACE_PREFIX = "SSLContextUtil";
	
	
private pSSLContextUtil()
{
	// prevent instantiation
}

/**
 * One "label: value" line per fact. Lists are comma-separated. Never throws: a part that cannot be
 * read is left out.
 */
public static String toString(SSLContext p_context)
{
	if (p_context == null) {
		return "null";
	}
	
	pBaseStringBuilder	i_result = new pBaseStringBuilder();
	
	i_result.append("protocol: ");
	i_result.append(p_context.getProtocol());
	
	Provider i_provider = p_context.getProvider();
	
	i_result.append("\nprovider: ");
	
	if (i_provider != null) {
		i_result.append(i_provider.getName());
		i_result.append(" ");
		i_result.append(i_provider.getVersionStr());
	}
	
	// The parameters need an initialised context; each set is read in its own try block, so one
	// failure does not drop the other.
	try {
		SSLParameters i_parameters = p_context.getDefaultSSLParameters();
		
		i_result.append("\ndefault protocols: ");
		i_result.append(String.join(", ", i_parameters.getProtocols()));
		i_result.append("\ndefault cipher suites: ");
		i_result.append(String.join(", ", i_parameters.getCipherSuites()));
	} catch (RuntimeException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get the default SSL parameters", ex);
		}
	}
	
	try {
		SSLParameters i_parameters = p_context.getSupportedSSLParameters();
		
		i_result.append("\nsupported protocols: ");
		i_result.append(String.join(", ", i_parameters.getProtocols()));
		i_result.append("\nsupported cipher suites: ");
		i_result.append(String.join(", ", i_parameters.getCipherSuites()));
	} catch (RuntimeException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get the supported SSL parameters", ex);
		}
	}
	
	return i_result.toString();
}

}
