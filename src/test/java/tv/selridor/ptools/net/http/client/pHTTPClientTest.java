/*
 * Each test gets a fresh server on a free loopback port, started before it and stopped after it.
 * Four handlers give the client something to check: /hello returns fixed text, /echo sends back
 * the request's method, headers and body as one line, /echo/secret needs Basic credentials, and
 * /flaky fails twice before it answers. The retry tests change the client's count and delay
 * between calls and read the /flaky counter to count attempts. One test uses a raw socket server
 * that cuts the body short, and the proxy test restores every system property it touched.
 */
package tv.selridor.ptools.net.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.pTestServer;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHandler_BasicAuthentication;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;

/**
 * pHTTPClient against an embedded server: every get and post form, header entries, the Basic
 * retry on 401, the retry count and delay; and pHTTPProxy.apply.
 */
public class pHTTPClientTest
{
	/**
	 * JUnit creates a new directory for each test and deletes it afterwards; the bodies to post
	 * are written here.
	 */
	@TempDir
	Path m_data_dir;
	
	private pHTTPServer m_data_server;
	
	/**
	 * This has no trailing slash, so url() can append paths, and the Basic test can cut off the
	 * scheme to insert user info.
	 */
	private String m_data_base;
	
	/** Requests that reached /flaky. */
	private final AtomicInteger m_data_flaky_count = new AtomicInteger();

@BeforeEach
public void startServer() throws Exception
{
	int i_port = pTestServer.freePort();
	m_data_base = "http://127.0.0.1:" + i_port;
	m_data_server = new pHTTPServer(i_port, "127.0.0.1");
	// Because of the accented character, each read form has to turn the bytes back into exactly
	// the same text, not just ASCII.
	m_data_server.addHandler("GET", "/hello", new pHTTPRequestHandler_TextResponse("text/plain", "h\u00e9llo"));
	// Answers with what the request brought
	m_data_server.addHandler("*", "/echo", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			// The content can be null for a request without a body, and only getContentLength()
			// bytes of it are decoded.
			byte[] i_body = p_request.getContent();
			return new pHTTPMessage_Response(p_request.getMethod() + " " + p_request.getHeaderValue("Content-Type")
					+ " md5=" + p_request.getHeaderValue("Content-MD5") + " x=" + p_request.getHeaderValue("X-Test")
					+ " auth=" + p_request.getHeaderValue("Authorization")
					+ " [" + (i_body == null ? "" : new String(i_body, 0, p_request.getContentLength(), StandardCharsets.UTF_8)) + "]");
		}
	});
	// The test expects a request to /echo/secret without matching credentials to fail with a 401.
	m_data_server.addInternalHandler(new pHTTPMessageHandler_BasicAuthentication("realm", "user:pw", "/echo/secret"));
	m_data_server.addHandler("GET", "/flaky", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			// The first and second calls get 503 and the third gets "finally", so a client needs
			// at least two retries to succeed.
			return m_data_flaky_count.incrementAndGet() < 3 ? new pHTTPMessage_Response(503, "Busy", "busy") : new pHTTPMessage_Response("finally");
		}
	});
	m_data_server.addHandler("GET", "/echo/secret", new pHTTPRequestHandler_TextResponse("text/plain", "secret"));
	m_data_server.start();
}

@AfterEach
public void stopServer()
{
	m_data_server.stop();
}

private URL url(String p_path) throws IOException
{
	return new URL(m_data_base + p_path);
}

@Test
public void getsInEveryFormWithItsHeaderEntries() throws Exception
{
	pHTTPClient i_client = new pHTTPClient();
	i_client.getHeader().setHeaderValue("X-Test", "xval");
	
	assertEquals("h\u00e9llo", i_client.get("GET", url("/hello")));
	assertEquals("h\u00e9llo", i_client.getAsString("GET", url("/hello")));
	File i_file = i_client.getAsFile("GET", url("/hello"));
	assertEquals("h\u00e9llo", Files.readString(i_file.toPath()));
	ByteArrayOutputStream i_out = new ByteArrayOutputStream();
	i_client.get("GET", url("/hello"), i_out);
	assertEquals("h\u00e9llo", i_out.toString(StandardCharsets.UTF_8));
	
	// A header the request did not carry prints as "null" through string concatenation, and a GET
	// sends no body, so the brackets are empty.
	assertEquals("GET null md5=null x=xval auth=null []", i_client.getAsString("GET", url("/echo")));
}

@Test
public void postsFilesAndDataSources() throws Exception
{
	pHTTPClient i_client = new pHTTPClient();
	File i_data = m_data_dir.resolve("body.txt").toFile();
	Files.writeString(i_data.toPath(), "file body");
	// The data source is a lambda that returns the bytes to post.
	pDataSource i_source = () -> "name=v&x=2".getBytes(StandardCharsets.UTF_8);
	
	String i_file_answer = "POST text/plain md5=null x=null auth=null [file body]";
	// A posted file carries no Content-MD5 (md5=null), but the data source posts below do carry
	// one.
	assertEquals(i_file_answer, i_client.post("POST", url("/echo"), i_data, "text/plain"));
	assertEquals(i_file_answer, i_client.postAsString("POST", url("/echo"), i_data, "text/plain"));
	assertEquals(i_file_answer, Files.readString(i_client.postAsFile("POST", url("/echo"), i_data, "text/plain").toPath()));
	
	// Content-MD5 is the Base64 of the MD5 digest of "name=v&x=2"
	String i_source_answer = "POST application/x-www-form-urlencoded md5=RG+Q2fIn1YUkuQdE9pp7vg== x=null auth=null [name=v&x=2]";
	assertEquals(i_source_answer, i_client.post("POST", url("/echo"), i_source, "application/x-www-form-urlencoded"));
	assertEquals(i_source_answer, i_client.postAsString("POST", url("/echo"), i_source, "application/x-www-form-urlencoded"));
	assertEquals(i_source_answer, Files.readString(i_client.postAsFile("POST", url("/echo"), i_source, "application/x-www-form-urlencoded").toPath()));
}

@Test
public void retriesWithBasicCredentialsAfterTheDelay() throws Exception
{
	pHTTPClient i_client = new pHTTPClient();
	// The user info "user:pw" in the URL matches the credentials the Basic handler checks.
	URL i_secret = new URL("http://user:pw@" + m_data_base.substring("http://".length()) + "/echo/secret");
	
	// Without a retry the 401 is thrown; with one, the second attempt carries the URL's user info
	IOException i_failure = assertThrows(IOException.class, () -> i_client.getAsString("GET", i_secret));
	// The message is also passed as the assertion message, so a failure shows what was thrown.
	assertTrue(i_failure.getMessage().contains("401"), i_failure.getMessage());
	i_client.setRetryCount(1);
	i_client.setRetryDelay(0);
	assertEquals("secret", i_client.getAsString("GET", i_secret));
	assertEquals("secret", i_client.get("GET", i_secret));
	// No user info, no credentials: the retry gets the 401 again
	assertThrows(IOException.class, () -> i_client.getAsString("GET", url("/echo/secret")));
	
	// Two failures and a success take three attempts and two delays
	i_client.setRetryCount(2);
	// With a count of 2 and a delay of 200 ms, the attempts go 503, wait, 503, wait, success, so
	// at least 400 ms pass.
	i_client.setRetryDelay(200);
	long i_start = System.currentTimeMillis();
	assertEquals("finally", i_client.getAsString("GET", url("/flaky")));
	assertTrue(System.currentTimeMillis() - i_start >= 400);
	// Exactly three requests reached the handler, so no request follows the success.
	assertEquals(3, m_data_flaky_count.get());
	
	// A retry count too small gives up after count + 1 attempts
	m_data_flaky_count.set(0);
	// A count of 1 allows two attempts, and both get 503, so the IOException is thrown and the
	// counter stops at 2.
	i_client.setRetryCount(1);
	i_client.setRetryDelay(0);
	assertThrows(IOException.class, () -> i_client.getAsString("GET", url("/flaky")));
	assertEquals(2, m_data_flaky_count.get());
}

@Test
public void noRetryOnceTheBodyReachedTheStream() throws Exception
{
	// Each connection gets half of a chunked body, then the server drops it
	try (ServerSocket i_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
		// When the try block closes the ServerSocket, accept throws and the thread returns.
		new Thread(() -> {
			while (true) {
				try (Socket i_socket = i_server.accept()) {
					BufferedReader i_in = new BufferedReader(new InputStreamReader(i_socket.getInputStream(), StandardCharsets.ISO_8859_1));
					long i_length = 0;
					// The loop reads header lines up to the blank line and takes the body length
					// from "Content-Length: ", whose prefix is 16 characters long.
					for (String i_line; !(i_line = i_in.readLine()).isEmpty();) {
						i_length = i_line.startsWith("Content-Length: ") ? Long.parseLong(i_line.substring(16)) : i_length;
					}
					i_in.skip(i_length);
					// The answer is one 5-byte chunk without the terminating zero-size chunk, and
					// then the socket closes, so the client sees the body end early.
					i_socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException ex) {
					return;
				}
			}
		}).start();
		URL i_url = new URL("http://127.0.0.1:" + i_server.getLocalPort() + "/");
		pHTTPClient i_client = new pHTTPClient();
		i_client.setRetryCount(1);
		i_client.setRetryDelay(0);
		File i_data = m_data_dir.resolve("body.txt").toFile();
		Files.writeString(i_data.toPath(), "file body");
		
		// The failure is thrown, and what reached the stream is not followed by a second copy
		ByteArrayOutputStream i_out = new ByteArrayOutputStream();
		// "abcde" appears only once even though one retry is allowed, so no second attempt is made
		// after bytes reached the stream.
		assertThrows(IOException.class, () -> i_client.get("GET", i_url, i_out));
		assertEquals("abcde", i_out.toString(StandardCharsets.UTF_8));
		i_out.reset();
		assertThrows(IOException.class, () -> i_client.post("POST", i_url, i_data, "text/plain", i_out));
		assertEquals("abcde", i_out.toString(StandardCharsets.UTF_8));
		i_out.reset();
		assertThrows(IOException.class, () -> i_client.post("POST", i_url, () -> new byte[] { 'x' }, "text/plain", i_out));
		assertEquals("abcde", i_out.toString(StandardCharsets.UTF_8));
	}
}

@Test
public void proxyApplySetsTheJvmProperties()
{
	// These are the properties apply() writes; their values are saved so the finally block can
	// restore them.
	String[] i_keys = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts", "java.net.useSystemProxies" };
	String[] i_saved = new String[i_keys.length];
	for (int i = 0; i < i_keys.length; i++) {
		i_saved[i] = System.getProperty(i_keys[i]);
	}
	pHTTPProxy i_proxy = pHTTPProxy.getDefaultInstance();
	try {
		i_proxy.getConfigHandler().setValue("http.proxyHost", "proxy.invalid");
		i_proxy.getConfigHandler().setValue("http.proxyPort", "3128");
		i_proxy.getConfigHandler().setValue("http.nonProxyHosts", "localhost|127.*");
		i_proxy.apply();
		assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		// Proxy keys that were not configured end up as empty strings, not as missing properties.
		assertEquals("", System.getProperty("https.proxyHost"));
		assertEquals("", System.getProperty("https.proxyPort"));
		assertEquals("localhost|127.*", System.getProperty("http.nonProxyHosts"));
		assertEquals("false", System.getProperty("java.net.useSystemProxies"));
	} finally {
		for (String i_key: i_keys) {
			// The default instance is shared, so its settings are reset to null to keep other
			// tests unaffected.
			i_proxy.getConfigHandler().setValue(i_key, null);
		}
		for (int i = 0; i < i_keys.length; i++) {
			// A property that was missing before is cleared, because System.setProperty rejects a
			// null value.
			if (i_saved[i] == null) {
				System.clearProperty(i_keys[i]);
			} else {
				System.setProperty(i_keys[i], i_saved[i]);
			}
		}
	}
}
}
