package tv.selridor.ptools.security.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Creates keystores for servers that have none configured.
 */
public final class pKeystoreUtil
{
	public static final String TRACE_PREFIX = "KeystoreUtil";
	
	/**
	 * Alias of the key pair in a created keystore.
	 */
	public static final String KEY_ALIAS = "mykey";
	
	/**
	 * Days a created certificate stays valid.
	 */
	public static final int VALIDITY_DAYS = 365;
	
	// keytool reads the password from this environment variable of its own process, so the
	// password does not appear on its command line.
	private static final String ENV_PASSWORD = "PTOOLS_KEYSTORE_PASSWORD";
	
	
private pKeystoreUtil()
{
	// prevent instantiation
}

/**
 * Creates a temporary JKS keystore, deleted when the JVM exits, that holds one RSA key pair with a
 * self-signed certificate. The running JDK's keytool makes it. The key has the same password as
 * the store.
 *
 * @param p_cname the common name used in the default distinguished name.
 * @param p_dname the distinguished name; when null or empty it is
 * "CN=(p_cname), OU=orgUnit, O=org, L=city, S=state, C=countryCode".
 * @param p_san the subject alternative names in keytool's -ext syntax, with or without the "SAN="
 * prefix; when null or empty it is "SAN=dns:localhost,ip:127.0.0.1".
 * @param p_password the store and key password, at least 6 characters as keytool requires.
 * @throws IOException if keytool fails; the message holds its output.
 */
public static File createTempKeystoreFile(String p_cname, String p_dname, String p_san, String p_password) throws Exception
{
	if (p_password == null) {
		throw new IllegalArgumentException("No keystore password given");
	}
	
	String i_dname = p_dname != null && !p_dname.isEmpty() ? p_dname : "CN=" + p_cname + ", OU=orgUnit, O=org, L=city, S=state, C=countryCode";
	String i_san = p_san != null && !p_san.isEmpty() ? p_san : "SAN=dns:localhost,ip:127.0.0.1";
	
	if (!i_san.regionMatches(true, 0, "SAN=", 0, 4)) {
		i_san = "SAN=" + i_san;
	}
	
	File i_file = File.createTempFile("keystore", ".jks");
	
	i_file.deleteOnExit();
	
	// keytool refuses to use an existing empty file, so only the name is kept.
	if (!i_file.delete()) {
		throw new IOException("Failed to prepare the temporary keystore file: " + i_file.getAbsolutePath());
	}
	
	File i_keytool = new File(System.getProperty("java.home"), pConfigUtil.isWindows() ? "bin/keytool.exe" : "bin/keytool");
	
	ProcessBuilder i_builder = new ProcessBuilder(
		i_keytool.getAbsolutePath(),
		"-genkeypair",
		"-noprompt",
		"-alias", KEY_ALIAS,
		"-keyalg", "RSA",
		"-keysize", "2048",
		"-validity", Integer.toString(VALIDITY_DAYS),
		"-dname", i_dname,
		"-ext", i_san,
		"-keystore", i_file.getAbsolutePath(),
		"-storetype", "JKS",
		"-storepass:env", ENV_PASSWORD,
		"-keypass:env", ENV_PASSWORD
	);
	
	i_builder.environment().put(ENV_PASSWORD, p_password);
	i_builder.redirectErrorStream(true);
	
	if (pStaticTraceImpl.isDebugEnabled()) {
		pStaticTraceImpl.debug(TRACE_PREFIX, "Creating temporary keystore ", i_file.getAbsolutePath(), " for ", i_dname, " (", i_san, ")");
	}
	
	Process i_process = i_builder.start();
	
	// keytool gets no input, so it cannot wait for a prompt's answer.
	i_process.getOutputStream().close();
	
	String i_output = new String(i_process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
	int i_exit = i_process.waitFor();
	
	if (i_exit != 0) {
		i_file.delete();
		
		throw new IOException("keytool failed (exit code " + i_exit + "): " + i_output);
	}
	
	if (pStaticTraceImpl.isDebugEnabled() && !i_output.isEmpty()) {
		pStaticTraceImpl.debug(TRACE_PREFIX, "keytool: ", i_output);
	}
	
	return i_file;
}

}
