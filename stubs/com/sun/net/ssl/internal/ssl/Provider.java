// Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which JDK 17 lacks. Like the
// original it is a provider named "SunJSSE"; since the JDK always installs its own SunJSSE,
// Security.addProvider(new Provider()) finds that name taken and stays a no-op.
package com.sun.net.ssl.internal.ssl;

/**
 * A provider named "SunJSSE" that offers no services of its own.
 */
public final class Provider extends java.security.Provider
{
	private static final long serialVersionUID = 1L;
	
	
public Provider()
{
	super("SunJSSE", "17", "Stand-in for the JDK 8 SunJSSE provider class");
}

}
