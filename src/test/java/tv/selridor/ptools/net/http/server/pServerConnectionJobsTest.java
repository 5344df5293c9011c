/*
 * Starts the command-line server through pTestServer.start; startWithFile puts "-folder
 * /files,<temp dir>" first and writes a.txt holding "hello" into that folder. The tests cover the
 * control paths /restart, /empty, /dev/null and /test/, keep-alive and chunked framing, the
 * answers to malformed requests, and the worker pool growing and shrinking when idle. They also
 * cover the static start and stop entry points. stopServers ends the servers after every test.
 */
package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control paths that main adds, the connections and the thread pool of the command-line
 * server, and the service entry points.
 */
public class pServerConnectionJobsTest
{
	@TempDir
	Path m_data_dir;

@AfterEach
public void stopServers()
{
	pHTTPServer.stop(new String[0]);
}

private pTestServer startWithFile(String... p_args) throws Exception
{
	Files.writeString(m_data_dir.resolve("a.txt"), "hello");
	String[] i_args = new String[p_args.length + 2];
	i_args[0] = "-folder";
	i_args[1] = "/files," + m_data_dir;
	System.arraycopy(p_args, 0, i_args, 2, p_args.length);
	return pTestServer.start(i_args);
}

private static int count(String p_text, String p_part)
{
	// Split with limit -1 keeps trailing empty strings, so the piece count minus one equals the
	// number of matches, even at the very end: "a200b200" split on "200" gives 3 pieces, count 2.
	// The part is read as a regular expression, where '.' matches any character, the literal dot
	// included.
	return p_text.split(p_part, -1).length - 1;
}

@Test
public void restartServesAgain() throws Exception
{
	pTestServer i_server = startWithFile();
	// Two rounds show that the server serves again after each /restart, not just the first.
	for (int i = 0; i < 2; i++) {
		assertTrue(i_server.get("/restart", "").startsWith("HTTP/1.1 200"));
		String i_answer = i_server.get("/files/a.txt", "");
		assertTrue(i_answer.startsWith("HTTP/1.1 200") && i_answer.endsWith("\r\n\r\nhello"), i_answer);
	}
}

@Test
public void emptyRemovesEveryHandler() throws Exception
{
	pTestServer i_server = startWithFile();
	assertTrue(i_server.get("/files/a.txt", "").startsWith("HTTP/1.1 200"));
	assertTrue(i_server.get("/empty", "").startsWith("HTTP/1.1 200"));
	// After /empty the folder handler is gone and a.txt gives 404, while / still answers 200.
	assertTrue(i_server.get("/files/a.txt", "").startsWith("HTTP/1.1 404"));
	assertTrue(i_server.get("/", "").startsWith("HTTP/1.1 200"));
}

@Test
public void devNullTakesBody() throws Exception
{
	pTestServer i_server = startWithFile();
	String i_answer = i_server.send("POST /dev/null HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: 11\r\n\r\nhello world");
	assertTrue(i_answer.startsWith("HTTP/1.1 200"), i_answer);
}

@Test
public void testPathServesClassPathResource() throws Exception
{
	pTestServer i_server = startWithFile();
	String i_answer = i_server.get("/test/images/line-wait.gif", "");
	assertTrue(i_answer.startsWith("HTTP/1.1 200") && i_answer.contains("\r\nContent-Type: image/gif\r\n"), i_answer);
	assertTrue(i_answer.contains("\r\n\r\nGIF89a"), i_answer);
	// /test/ serves the same line-wait.gif as the class-path resource, its body beginning GIF89a,
	// and a missing name gives 404.
	assertTrue(i_server.get("/test/images/none.gif", "").startsWith("HTTP/1.1 404"));
}

@Test
public void keepAliveAnswersEachRequest() throws Exception
{
	pTestServer i_server = startWithFile();
	try (Socket i_socket = new Socket(InetAddress.getLoopbackAddress(), i_server.m_data_port)) {
		i_socket.setSoTimeout(3000);
		OutputStream i_out = i_socket.getOutputStream();
		InputStream i_in = i_socket.getInputStream();
		for (int i = 0; i < 2; i++) {
			i_out.write("GET /files/a.txt HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			String i_answer = "";
			// Reads one byte at a time until the body ends in "hello", so the second request goes
			// out on the same socket only after the first answer is fully read.
			while (!i_answer.endsWith("hello")) {
				i_answer += (char) i_in.read();
			}
			assertTrue(i_answer.startsWith("HTTP/1.1 200") && i_answer.contains("\r\nConnection: keep-alive\r\n"), i_answer);
		}
	}
}

@Test
public void chunkedBodyThenNextRequest() throws Exception
{
	pTestServer i_server = startWithFile();
	// A chunked body with an X-Trailer line, then a second request in the same write; the two "200
	// OK" lines show that the trailer and the blank line were consumed exactly.
	String i_answer = i_server.send("POST /dev/null HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\n"
		+ "5\r\nhello\r\n6\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n"
		+ "GET /files/a.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	assertEquals(2, count(i_answer, "HTTP/1.1 200 OK"), i_answer);
	assertTrue(i_answer.endsWith("\r\n\r\nhello"), i_answer);
}

@Test
public void connectionCloseCloses() throws Exception
{
	pTestServer i_server = startWithFile();
	long i_start = System.currentTimeMillis();
	String i_answer = i_server.get("/files/a.txt", "");
	assertTrue(i_answer.contains("\r\nConnection: close\r\n") && i_answer.endsWith("hello"), i_answer);
	assertTrue(System.currentTimeMillis() - i_start < 2000, "closed by the server, not by the read timeout");
}

/**
 * Each bad request gets the answer the code gives it, or none when it stops mid-way, and the
 * server goes on serving.
 */
@Test
public void badRequestsGetTheirAnswers() throws Exception
{
	pTestServer i_server = startWithFile();
	String i_long = "a".repeat(5000);
	// Each row holds a raw request and the expected start of its answer. A 5000-char path gives
	// 414, as do a 20000-char header and a header line without a colon; a chunk size of "zz" gives
	// 400.
	String[][] i_cases = new String[][] {
		{ "GARBAGE\r\n\r\n", "HTTP/1.1 400" },
		{ "GET / HTTP/1.1 more\r\n\r\n", "HTTP/1.1 400" },
		{ "GET / NOTHTTP/1.1\r\nHost: localhost\r\n\r\n", "HTTP/1.1 400" },
		{ "GET /" + i_long + " HTTP/1.1\r\nHost: localhost\r\n\r\n", "HTTP/1.1 414" },
		{ "GET / HTTP/1.1\r\nHost: localhost\r\nX-Long: " + i_long.repeat(4) + "\r\n\r\n", "HTTP/1.1 414" },
		{ "GET / HTTP/1.1\r\nHost localhost\r\n\r\n", "HTTP/1.1 414" },
		{ "POST /dev/null HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n", "HTTP/1.1 400" },
	};
	for (String[] i_case: i_cases) {
		String i_answer = i_server.send(i_case[0]);
		// Every bad request must also be told Connection: close.
		assertTrue(i_answer.startsWith(i_case[1]) && i_answer.contains("\r\nConnection: close\r\n"), i_case[0] + i_answer);
	}
	// stops mid-way: the client closes before the end of the headers
	try (Socket i_socket = new Socket(InetAddress.getLoopbackAddress(), i_server.m_data_port)) {
		i_socket.setSoTimeout(3000);
		i_socket.getOutputStream().write("GET /files/a.txt HTTP/1.1\r\nHost: loc".getBytes(StandardCharsets.ISO_8859_1));
		i_socket.shutdownOutput();
		// The server closes without answering, so the first read returns end of stream.
		assertEquals(-1, i_socket.getInputStream().read());
	}
	assertTrue(i_server.get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
}

private static int workers(int p_port)
{
	String i_prefix = "HTTP Server (" + p_port + "): Worker";
	// Counts the live threads in the whole JVM whose names start with this port's worker prefix.
	return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(i_prefix)).count();
}

/**
 * A kept-alive connection holds the one core worker: the next client gets a new one, up to the
 * maximum, and it ends after the idle timeout. Without a pool, each connection gets a thread.
 */
@Test
public void threadPoolGrowsToItsMaximum() throws Exception
{
	// One core worker, at most two, thread timeout 1 and no prestart, so workers appear only on
	// demand; the loop below waits up to 60 × 100 ms = 6 s for the extra one to end.
	pTestServer i_server = startWithFile("-min-threads", "1", "-max-threads", "2", "-thread-timeout", "1", "-prestart-all-threads:off");
	try (Socket i_idle = new Socket(InetAddress.getLoopbackAddress(), i_server.m_data_port)) {
		i_idle.getOutputStream().write("GET /files/a.txt HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// Reading one byte of the answer shows a worker has taken this connection, which stays
		// open while the second request is made.
		i_idle.getInputStream().read();
		assertTrue(i_server.get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
		assertEquals(2, workers(i_server.m_data_port));
	}
	for (int i = 0; i < 60 && workers(i_server.m_data_port) > 1; i++) {
		Thread.sleep(100);
	}
	assertEquals(1, workers(i_server.m_data_port));
	
	pHTTPServer.stop(new String[0]);
	// Even with -max-threads 0, the server still answers a request.
	assertTrue(startWithFile("-max-threads", "0").get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
}

@Test
public void serviceEntryPointsStartAndStop() throws Exception
{
	Files.writeString(m_data_dir.resolve("a.txt"), "hello");
	int i_port = pTestServer.freePort();
	// pHTTPServer.start takes the same arguments as main and returns with the server listening, as
	// the request right after it shows.
	pHTTPServer.start(new String[] { "-port", Integer.toString(i_port), "-folder", "/files," + m_data_dir });
	assertTrue(pTestServer.connect(i_port).get("/files/a.txt", "").endsWith("\r\n\r\nhello"));
	
	pHTTPServer.stop(new String[0]);
	assertFalse(pTestServer.isListening(i_port));
}
}
