/*
 * Starts the command-line server through pTestServer.start with the arguments main receives, after
 * writing a.txt holding "hello" into a per-test folder, and checks access rules over raw requests.
 * It covers Basic credentials on one folder or on every path, TLS with a keytool keystore or on a
 * separate narrowed port, the favicon, and host lists. stopServers runs after each test, so each
 * test can start its own instance.
 */
package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access jobs of the command-line server, started through main: Basic authentication, HTTPS,
 * the favicon and the host lists.
 */
public class pServerAccessJobsTest
{
	@TempDir
	Path m_data_dir;

@AfterEach
public void stopServers()
{
	// Runs after every test, pass or fail, so no server started through main outlives its test.
	pHTTPServer.stop(new String[0]);
}

private pTestServer startWithFile(String... p_args) throws Exception
{
	Files.writeString(m_data_dir.resolve("a.txt"), "hello");
	return pTestServer.start(p_args);
}

private static String basic(String p_credentials)
{
	// Builds a complete header line with its CRLF, ready to paste into a request; "bob:secret"
	// becomes "Basic Ym9iOnNlY3JldA==".
	return "Authorization: Basic " + Base64.getEncoder().encodeToString(p_credentials.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
}

/**
 * Sends a GET with Connection: close over TLS, trusting any certificate, and returns the session
 * (protocol, cipher, peer) and the answer.
 */
private static String[] httpsGet(int p_port, String p_path, String[] p_protocols, String[] p_ciphers) throws Exception
{
	SSLContext i_context = SSLContext.getInstance("TLS");
	// The trust manager's checks are empty, so the handshake accepts whatever certificate the
	// server presents, including the keytool-made one.
	i_context.init(null, new TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] p_chain, String p_type) {}
		public void checkServerTrusted(X509Certificate[] p_chain, String p_type) {}
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	} }, null);
	try (SSLSocket i_socket = (SSLSocket) i_context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), p_port)) {
		i_socket.setSoTimeout(5000);
		// Null keeps the client's default protocols or cipher suites; the narrowed-port test
		// passes a single entry to see the server refuse it.
		if (p_protocols != null) {
			i_socket.setEnabledProtocols(p_protocols);
		}
		if (p_ciphers != null) {
			i_socket.setEnabledCipherSuites(p_ciphers);
		}
		// The handshake runs before the request is written, so a refused protocol or cipher throws
		// SSLException here, which the assertThrows calls expect.
		i_socket.startHandshake();
		i_socket.getOutputStream().write(("GET " + p_path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		InputStream i_in = i_socket.getInputStream();
		String i_answer = new String(i_in.readAllBytes(), StandardCharsets.ISO_8859_1);
		// The first peer certificate is the server's own, and its subject shows which keystore
		// entry was used.
		X509Certificate i_peer = (X509Certificate) i_socket.getSession().getPeerCertificates()[0];
		return new String[] { i_socket.getSession().getProtocol(), i_socket.getSession().getCipherSuite(), i_peer.getSubjectX500Principal().getName(), i_answer };
	}
}

@Test
public void folderAsksForCredentials() throws Exception
{
	// The third field of the -folder value, bob:secret, is the login for that folder.
	pTestServer i_server = startWithFile("-folder", "/files," + m_data_dir + ",bob:secret");
	for (String i_auth: new String[] { "", basic("bob:wrong") }) {
		String i_answer = i_server.get("/files/a.txt", i_auth);
		assertTrue(i_answer.startsWith("HTTP/1.1 401"), i_answer);
		// The realm is "realm-" followed by the folder path; the answer and the path are both
		// compared in lower case.
		assertTrue(i_answer.toLowerCase().contains("www-authenticate: basic realm=\"realm-" + m_data_dir.toString().toLowerCase() + "\"\r\n"), i_answer);
	}
	// HEAD is guarded as well as GET.
	assertTrue(i_server.send("HEAD /files/a.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").startsWith("HTTP/1.1 401"));
	String i_answer = i_server.get("/files/a.txt", basic("bob:secret"));
	assertTrue(i_answer.startsWith("HTTP/1.1 200") && i_answer.endsWith("\r\n\r\nhello"), i_answer);
	// the login leaves the folder its default rights
	assertTrue(i_server.get("/files/", basic("bob:secret")).startsWith("HTTP/1.1 200"));
}

@Test
public void defaultAuthenticationGuardsEveryPath() throws Exception
{
	pTestServer i_server = startWithFile("-folder", "/files," + m_data_dir, "-auth-default",
		"-auth-default-realm", "my realm", "-auth-default-login", "al", "-auth-default-password", "pw");
	// With -auth-default even /stop is refused without credentials, and the port is still
	// listening afterwards.
	for (String i_path: new String[] { "/files/a.txt", "/", "/stop" }) {
		String i_answer = i_server.get(i_path, "");
		assertTrue(i_answer.startsWith("HTTP/1.1 401") && i_answer.contains("Basic realm=\"my realm\""), i_path + ": " + i_answer);
	}
	assertTrue(pTestServer.isListening(i_server.m_data_port));
	String i_answer = i_server.get("/files/a.txt", basic("al:pw"));
	assertTrue(i_answer.startsWith("HTTP/1.1 200") && i_answer.endsWith("hello"), i_answer);
}

/**
 * What the guard refuses: a header without credentials, another scheme or a lower-case one, no
 * colon, and the right password of another name.
 */
@Test
public void authenticationRefusesMalformedCredentials() throws Exception
{
	pTestServer i_server = startWithFile("-folder", "/files," + m_data_dir + ",bob:secret");
	String i_right = Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.ISO_8859_1));
	for (String i_auth: new String[] { "Authorization: Basic\r\n", "Authorization: Bearer " + i_right + "\r\n",
		"Authorization: basic " + i_right + "\r\n", basic("bobsecret"), basic("al:secret") }) {
		String i_answer = i_server.get("/files/a.txt", i_auth);
		assertTrue(i_answer.startsWith("HTTP/1.1 401"), i_auth + i_answer);
	}
}

@Test
public void httpsWithKeytoolKeystore() throws Exception
{
	File i_keystore = m_data_dir.resolve("server.jks").toFile();
	// Two key pairs go into one JKS file, so -ssl-key-name has to choose between them; the subject
	// checked later is CN=server, not CN=first.
	for (String i_alias: new String[] { "first", "server" }) {
		Process i_keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-noprompt", "-alias", i_alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
			"-dname", "CN=" + i_alias, "-keystore", i_keystore.getPath(), "-storetype", "JKS",
			"-storepass", "store-pw", "-keypass", "key-pw").redirectErrorStream(true).start();
		// The output is drained before waitFor, so keytool cannot block on a full pipe.
		i_keytool.getInputStream().readAllBytes();
		assertEquals(0, i_keytool.waitFor());
	}
	
	// the named key, and no client certificate asked for
	pTestServer i_server = startWithFile("-folder", "/files," + m_data_dir, "-ssl", "-ssl-jks", i_keystore.getPath(),
		"-ssl-jks-pwd", "store-pw", "-ssl-key-pwd", "key-pw", "-ssl-key-name", "server", "-ssl-req-client-auth:off");
	String[] i_result = httpsGet(i_server.m_data_port, "/files/a.txt", null, null);
	assertEquals("CN=server", i_result[2]);
	assertTrue(i_result[3].startsWith("HTTP/1.1 200") && i_result[3].endsWith("hello"), i_result[3]);
}

@Test
public void httpsOnItsOwnPortNarrowed() throws Exception
{
	int i_ssl_port = pTestServer.freePort();
	String i_cipher = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	// Each list is given NONE and then one entry, and the assertions below expect exactly that one
	// protocol and that one cipher to be offered; the main port keeps answering plain HTTP.
	pTestServer i_server = startWithFile("-folder", "/files," + m_data_dir, "-ssl", "-ssl-auto", "-ssl-port-enabled",
		"-ssl-port", Integer.toString(i_ssl_port), "-ssl-enabled-protocol", "NONE", "-ssl-enabled-protocol", "TLSv1.2",
		"-ssl-enabled-cipher", "NONE", "-ssl-enabled-cipher", i_cipher);
	assertTrue(i_server.get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
	
	String[] i_result = httpsGet(i_ssl_port, "/files/a.txt", null, null);
	assertArrayEquals(new String[] { "TLSv1.2", i_cipher }, Arrays.copyOf(i_result, 2));
	assertTrue(i_result[3].endsWith("\r\n\r\nhello"), i_result[3]);
	// what the socket no longer offers
	assertThrows(SSLException.class, () -> httpsGet(i_ssl_port, "/", new String[] { "TLSv1.3" }, null));
	// TLSv1.3 alone, or TLSv1.2 with a different AES-GCM suite, must fail the handshake.
	assertThrows(SSLException.class, () -> httpsGet(i_ssl_port, "/", new String[] { "TLSv1.2" }, new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" }));
}

@Test
public void missingKeystoreIsRefused() throws Exception
{
	int i_port = pTestServer.freePort();
	pHTTPServer.main(new String[] { "-port", Integer.toString(i_port), "-ssl", "-ssl-jks", m_data_dir.resolve("none.jks").toString(),
		"-ssl-jks-pwd", "store-pw", "-ssl-key-pwd", "key-pw" });
	// A keystore file that does not exist must stop main before it binds the port.
	assertFalse(pTestServer.isListening(i_port));
}

@Test
public void servesFavicon() throws Exception
{
	byte[] i_icon = new byte[] { 0, 0, 1, 0, 1, 0, 16, 16, 0, 0, 1, 0, 32, 0 };
	Files.write(m_data_dir.resolve("fav.ico"), i_icon);
	pTestServer i_server = pTestServer.start("-favicon", m_data_dir.resolve("fav.ico").toString());
	byte[] i_answer = i_server.sendBytes("GET /favicon.ico HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
	String i_head = new String(i_answer, StandardCharsets.ISO_8859_1);
	assertTrue(i_head.startsWith("HTTP/1.1 200") && i_head.contains("\r\nContent-Type: image/x-icon\r\n"), i_head);
	// The icon bytes must be the last bytes of the answer, unchanged; the head is decoded as
	// ISO-8859-1, so each byte stays one char.
	assertArrayEquals(i_icon, Arrays.copyOfRange(i_answer, i_answer.length - i_icon.length, i_answer.length));
}

@Test
public void hostListsRefuseAndLetIn() throws Exception
{
	// the client's address, whatever name it resolves to
	pTestServer i_refusing = startWithFile("-folder", "/files," + m_data_dir, "-hostname-blacklist", "127.*");
	pTestServer i_letting = pTestServer.start("-folder", "/files," + m_data_dir, "-hostname-blacklist", "*", "-hostname-whitelist", "127.0.0.1");
	
	long i_start = System.currentTimeMillis();
	// A refused client gets an empty answer: the connection is closed with no bytes written.
	assertEquals("", i_refusing.get("/files/a.txt", ""));
	assertTrue(System.currentTimeMillis() - i_start < 2000, "a refused connection is closed at once");
	assertTrue(i_letting.get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
}
}
