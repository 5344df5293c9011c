/*
 * Embeds pHTTPServer in-process on a free loopback port and drives it over HTTP; createServer
 * builds a fresh instance for each test and stopServer stops it. Handlers are registered before
 * start: request handlers keyed by method and a literal path, a Pattern, a request filter or "*";
 * internal handlers; response handlers that rewrite or drop each answer; and payload handlers that
 * see body chunks. Answers are read back through fetch, which uses HttpURLConnection, or through
 * pTestServer for raw bytes, and are compared field by field as pAnswer records.
 */
package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteStream;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_File;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Found;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_HasBytesResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_InputStreamResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_MovedPermanently;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_SeeOther;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPResponseHandler_TextFileResponse;

/**
 * The server embedded as a library caller does (new pHTTPServer(port, host), start, stop): routing
 * through the handler tables, and every kind of response.
 */
public class pLibraryServerTest
{
	/**
	 * Per-test folder created by JUnit and deleted afterwards; the file handlers serve the files
	 * written here.
	 */
	@TempDir
	Path m_data_dir;
	
	private int m_data_port;
	
	/**
	 * Replaced inside routesThroughTheHandlerTables, so stopServer stops whichever instance is
	 * current.
	 */
	private pHTTPServer m_data_server;
	
	/** Status, Content-Type, Location and body of one answer. */
	private record pAnswer(int code, String type, String location, String body) {}

@BeforeEach
public void createServer() throws Exception
{
	m_data_port = pTestServer.freePort();
	m_data_server = new pHTTPServer(m_data_port, "127.0.0.1");
}

@AfterEach
public void stopServer()
{
	m_data_server.stop();
}

/**
 * A GET through HttpURLConnection, which keeps connections alive as a browser does, so a body
 * whose end the client cannot find shows up as a read timeout.
 */
private pAnswer fetch(String p_path) throws IOException
{
	HttpURLConnection i_c = (HttpURLConnection) new URL("http://127.0.0.1:" + m_data_port + p_path).openConnection();
	// Redirects are not followed, so the 3xx status and the Location header of the redirect
	// handlers reach the assertions.
	i_c.setInstanceFollowRedirects(false);
	i_c.setReadTimeout(5000);
	// HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
	// come from getErrorStream, which is null when there is no body.
	InputStream i_in = i_c.getResponseCode() < 400 ? i_c.getInputStream() : i_c.getErrorStream();
	// ISO-8859-1 maps each byte to one char, so binary bodies such as the GIF compare exactly with
	// a string built the same way.
	String i_body = i_in == null ? "" : new String(i_in.readAllBytes(), StandardCharsets.ISO_8859_1);
	return new pAnswer(i_c.getResponseCode(), i_c.getHeaderField("Content-Type"), i_c.getHeaderField("Location"), i_body);
}

/**
 * Wraps a fixed response in a handler that returns the same object on every call, for tests that
 * need a canned answer.
 */
private static pAbstractHTTPRequestHandler answer(pHTTPMessage_Response p_response)
{
	return new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			return p_response;
		}
	};
}

@Test
public void routesThroughTheHandlerTables() throws Throwable
{
	m_data_server.addHandler("GET", "/a", new pHTTPRequestHandler_TextResponse("text/plain", "uri"));
	m_data_server.addHandler("GET", Pattern.compile("/p/[0-9]+"), new pHTTPRequestHandler_TextResponse("text/plain", "pattern"));
	m_data_server.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/f"), new pHTTPRequestHandler_TextResponse("text/plain", "filter"));
	pHTTPRequestHandler i_first = new pHTTPRequestHandler_TextResponse("text/plain", "first");
	pHTTPRequestHandler i_second = new pHTTPRequestHandler_TextResponse("text/plain", "second");
	m_data_server.addHandler("GET", "/o", i_first);
	// Two handlers sit on the same method and path: the fetch of /o expects the later one, and
	// after that one is removed, the earlier one.
	m_data_server.addHandler("GET", "/o", i_second);
	m_data_server.addHandler("GET", "/i", new pHTTPRequestHandler_TextResponse("text/plain", "user"));
	// This internal handler answers only /i, yet the fetch of /i expects "internal" rather than
	// "user", so internal handlers are asked before the method tables; for other paths it returns
	// null and routing goes on.
	m_data_server.addInternalHandler(new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			return p_request.getPath().equals("/i") ? new pHTTPMessage_Response("internal") : null;
		}
	});
	// Applied to the answer after the request handler; the raw GET of /a below finds the header it
	// adds, written as x-seen in lower case.
	m_data_server.addHandler(new pAbstractHTTPResponseHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
			p_response.setHeaderValue("X-Seen", p_request.getPath());
			return p_response;
		}
	});
	StringBuilder i_chunks = new StringBuilder();
	// Receives the decoded chunks of a chunked body; the expected "[hello][ world]" shows one call
	// per chunk, with the hex size lines removed.
	m_data_server.addHandler(new pHTTPPayloadHandler() {
		public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_data) {
			i_chunks.append('[').append(new String(p_data, StandardCharsets.UTF_8)).append(']');
		}
		public void setEnabled(boolean p_set) {
		}
		public boolean isEnabled() {
			return true;
		}
	});
	m_data_server.addHandler("POST", "/post", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			// Decodes only the first getContentLength bytes of the content buffer and echoes them
			// as the answer text.
			return new pHTTPMessage_Response(new String(p_request.getContent(), 0, p_request.getContentLength(), StandardCharsets.UTF_8));
		}
	});
	m_data_server.start();
	
	assertEquals("uri", fetch("/a").body());
	assertEquals("pattern", fetch("/p/12").body());
	// The pattern must match the whole path, so /p/12/x falls through to 404.
	assertEquals(404, fetch("/p/12/x").code());
	// The filter for /f still matches when a query string follows.
	assertEquals("filter", fetch("/f?x=1").body());
	assertEquals("second", fetch("/o").body());
	assertEquals("internal", fetch("/i").body());
	assertEquals(404, fetch("/nothing").code());
	
	pTestServer i_raw = pTestServer.connect(m_data_port);
	// A raw socket is used because HttpURLConnection does not show the case of header names.
	assertTrue(i_raw.get("/a", "").contains("\r\nx-seen: /a\r\n"));
	
	m_data_server.removeHandler(i_second);
	assertEquals("first", fetch("/o").body());
	
	// Chunk sizes are in hex: 5 for "hello", 6 for " world", and 0 ends the body; the echo must
	// join them as "hello world".
	String i_response = i_raw.send("POST /post HTTP/1.1\r\nHost: x\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
			+ "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
	assertTrue(i_response.endsWith("\r\n\r\nhello world"), i_response);
	assertEquals("[hello][ world]", i_chunks.toString());
	// A POST to a path registered only for GET gets 404.
	assertTrue(i_raw.send("POST /a HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").startsWith("HTTP/1.1 404"));
	// A chunk as long as the connection's read buffer, then another one
	String i_big = "b".repeat(128 * 1024);
	// Integer.toHexString gives "20000" for the 131072 characters, and a second chunk follows at
	// once, so decoding must carry over a read that fills the buffer exactly.
	i_response = i_raw.send("POST /post HTTP/1.1\r\nHost: x\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
			+ Integer.toHexString(i_big.length()) + "\r\n" + i_big + "\r\n5\r\nhello\r\n0\r\n\r\n");
	assertTrue(i_response.endsWith("\r\n\r\n" + i_big + "hello"), "answer of " + i_response.length() + " chars");
	
	
	// A handler table without the server's method check: a handler takes its own method only
	pHTTPMessageHandler i_table = new pHTTPMessageHandler();
	// PROPPATCH ends in PATCH, so the null answer below shows that the whole method name is
	// compared, not a suffix.
	i_table.addHandler("PATCH", "/a", answer(pHTTPMessage_Response.RESPONSE_200));
	assertEquals(200, i_table.handle(new pDefaultHTTPMessage_Request(null, "PATCH", "/a")).getCode());
	assertNull(i_table.handle(new pDefaultHTTPMessage_Request(null, "PROPPATCH", "/a")));
	
	m_data_server.stop();
	// The port must refuse connections after stop, because the second server below reuses it.
	assertFalse(pTestServer.isListening(m_data_port));
	
	// Without a host, the server listens on the loopback address
	m_data_server = new pHTTPServer(m_data_port);
	m_data_server.start();
	assertTrue(pTestServer.isListening(m_data_port));
}

@Test
public void answersWithEachKindOfResponse() throws Exception
{
	// These files back the alias handler, the file handler and the 410 page.
	Files.writeString(m_data_dir.resolve("a.txt"), "file a");
	Files.writeString(m_data_dir.resolve("real.txt"), "aliased");
	Files.writeString(m_data_dir.resolve("gone.html"), "<p>gone</p>");
	// The GIF bytes are read from the class path to build the expected body for the /gif and /res/
	// cases.
	byte[] i_gif = pHTTPServer.class.getResourceAsStream("resources/images/line-wait.gif").readAllBytes();
	
	m_data_server.addHandler("GET", "/text", new pHTTPRequestHandler_TextResponse("text/plain", "T"));
	m_data_server.addHandler("GET", "/bytes", new pHTTPRequestHandler_ByteResponse("application/octet-stream", new byte[] { 'A', 'B' }));
	m_data_server.addHandler("GET", "/hasbytes", new pHTTPRequestHandler_HasBytesResponse("text/plain", p_charset -> "HB".getBytes(p_charset)));
	m_data_server.addHandler("GET", "/stream", new pHTTPRequestHandler_InputStreamResponse("text/plain", new ByteArrayInputStream("IS".getBytes())));
	pHTTPRequestHandler_ByteStream i_byte_stream = new pHTTPRequestHandler_ByteStream("text/plain");
	i_byte_stream.addContent("S1".getBytes());
	i_byte_stream.addContent("S2".getBytes());
	// Once closed, the expected body is both parts in order, S1S2, and fetch gets an end instead
	// of running into its read timeout.
	pHTTPRequestHandler_ByteStream.close(i_byte_stream.getID());
	m_data_server.addHandler("GET", "/bytestream", i_byte_stream);
	m_data_server.addHandler("GET", "/gif", new pHTTPRequestHandler_ResourceResponse("image/gif", pHTTPServer.class, "resources/images/line-wait.gif"));
	// Registered without a method or path, it serves class-path resources under /res/, so
	// /res/images/line-wait.gif gives the same GIF.
	m_data_server.addHandler(new pHTTPRequestHandler_ResourceResponse("/res/", pHTTPServer.class));
	m_data_server.addHandler("GET", "/json", answer(new pHTTPMessage_JSONResponse("{\"a\":1}")));
	m_data_server.addHandler("GET", "/gone", answer(new pHTTPMessage_Response(410, "Gone", "plain")));
	// Gives any 410 answer the body of gone.html as text/html; the expected row shows that the
	// "plain" text of the /gone handler is replaced.
	m_data_server.addHandler(new pHTTPResponseHandler_TextFileResponse(410, m_data_dir.resolve("gone.html").toFile()));
	m_data_server.addHandler("GET", "/proxy", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
			pHTTPMessage_Response_FromHTTPURLConnection i_response = new pHTTPMessage_Response_FromHTTPURLConnection(
					(HttpURLConnection) new URL("http://127.0.0.1:" + m_data_port + p_request.getQueryParameter("to", "/text")).openConnection());
			if (i_response.getCode() < 400) {
				i_response.downloadContent();
			}
			return i_response;
		}
	});
	m_data_server.addHandler("GET", "/302", new pHTTPRequestHandler_Found("/text"));
	m_data_server.addHandler("GET", "/303", new pHTTPRequestHandler_SeeOther("/text"));
	m_data_server.addHandler("GET", "/301", new pHTTPRequestHandler_MovedPermanently("/text"));
	m_data_server.addHandler("GET", "/307", new pHTTPRequestHandler_TemporaryRedirect("/text"));
	pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases i_aliases =
			new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(m_data_dir.toFile(), "/al/");
	// addAlias returns an object whose text is "alias:" plus the name, and that is the path
	// segment the alias answers under /al/.
	assertEquals("alias:x", i_aliases.addAlias("x", m_data_dir.resolve("real.txt").toFile()).toString());
	// Both folder handlers are registered under "*" and so see any GET path; each must pick out
	// its own prefix, /al/ or /files/.
	m_data_server.addHandler("GET", "*", i_aliases);
	pHTTPRequestHandler_FileResponse i_files = new pHTTPRequestHandler_FileResponse(m_data_dir.toFile(), "/files/");
	// A hook that answers files ending in .special, here b.special, which is never written to
	// disk; it returns null for others, so a.txt is served from the folder.
	i_files.addFileHandler(new pHTTPRequestHandler_File() {
		public pHTTPRequestHandler_FileResponse.pAccessRights getAccessRights(File p_file) {
			return null;
		}
		public pHTTPMessage_Response handle(pHTTPRequestHandler_FileResponse p_handler, File p_file, pHTTPMessage_Request p_request) {
			return p_file.getName().endsWith(".special") ? new pHTTPMessage_Response("special " + p_file.getName()) : null;
		}
	});
	m_data_server.addHandler("GET", "*", i_files);
	m_data_server.addHandler("GET", "/multi", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			// The boundary is taken from the response to build the Content-Type, and the test
			// later cuts it from that header to rebuild the expected body.
			pHTTPMessage_MultipartResponse i_response = new pHTTPMessage_MultipartResponse();
			i_response.addPart(new pHTTPMessage_Part("one") { public void close() {} });
			i_response.addPart(new pHTTPMessage_Part("two") { public void close() {} });
			i_response.setHeaderValue("Content-Type", "multipart/mixed; boundary=" + i_response.getMultipartBoundary());
			return i_response;
		}
	});
	m_data_server.start();
	
	String i_gif_text = new String(i_gif, StandardCharsets.ISO_8859_1);
	// In the expected rows, answers built from a String carry charset="UTF-8", while bytes,
	// streams, files and resources keep the type they were given.
	String[][] i_expected = {
		// path, status, Content-Type, body, Location
		{ "/text", "200", "text/plain; charset=\"UTF-8\"", "T", null },
		{ "/bytes", "200", "application/octet-stream", "AB", null },
		{ "/hasbytes", "200", "text/plain", "HB", null },
		{ "/stream", "200", "text/plain", "IS", null },
		{ "/bytestream", "200", "text/plain", "S1S2", null },
		{ "/gif", "200", "image/gif", i_gif_text, null },
		{ "/res/images/line-wait.gif", "200", "image/gif", i_gif_text, null },
		{ "/json", "200", "application/json; charset=\"UTF-8\"", "{\"a\":1}", null },
		{ "/gone", "410", "text/html", "<p>gone</p>", null },
		{ "/proxy", "200", "text/plain; charset=\"UTF-8\"", "T", null },
		{ "/302", "302", "text/plain; charset=\"UTF-8\"", "", "/text" },
		{ "/303", "303", "text/plain; charset=\"UTF-8\"", "", "/text" },
		{ "/301", "301", "text/plain; charset=\"UTF-8\"", "", "/text" },
		{ "/307", "307", "text/plain; charset=\"UTF-8\"", "", "/text" },
		{ "/al/alias:x", "200", "text/plain", "aliased", null },
		{ "/files/a.txt", "200", "text/plain", "file a", null },
		{ "/files/b.special", "200", "text/plain; charset=\"UTF-8\"", "special b.special", null },
	};
	for (String[] i_case: i_expected) {
		pAnswer i_answer = fetch(i_case[0]);
		// The record's equals compares all four fields, and the path is the failure message.
		assertEquals(new pAnswer(Integer.parseInt(i_case[1]), i_case[2], i_case[4], i_case[3]), i_answer, i_case[0]);
	}
	assertEquals(404, fetch("/al/alias:nope").code());
	// a relayed answer keeps its status text
	assertTrue(pTestServer.connect(m_data_port).get("/proxy?to=/gone", "").startsWith("HTTP/1.1 410 Gone\r\n"));
	
	pAnswer i_multi = fetch("/multi");
	String i_boundary = i_multi.type().substring("multipart/mixed; boundary=".length());
	// Each part has Content-Length 3 and a UTF-8 text type; the body ends with the boundary
	// followed by two dashes and no CRLF.
	assertEquals("--" + i_boundary + "\r\nContent-Length: 3\r\ncontent-type: text/plain; charset=\"UTF-8\"\r\n\r\none\r\n"
			+ "--" + i_boundary + "\r\nContent-Length: 3\r\ncontent-type: text/plain; charset=\"UTF-8\"\r\n\r\ntwo\r\n"
			+ "--" + i_boundary + "--", i_multi.body());
}

@Test
public void framesEveryAnswerAndTurnsFailuresInto500() throws Exception
{
	m_data_server.addHandler("GET", "/gif", new pHTTPRequestHandler_ResourceResponse("image/gif", pHTTPServer.class, "resources/images/line-wait.gif"));
	m_data_server.addHandler("GET", "/throws", new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			throw new IllegalStateException("handler failed");
		}
	});
	// This handler answers normally; the response handler below returns null for /null, and that
	// null must become a 500.
	m_data_server.addHandler("GET", "/null", answer(new pHTTPMessage_Response("dropped")));
	m_data_server.addHandler(new pAbstractHTTPResponseHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
			return p_request.getPath().equals("/null") ? null : p_response;
		}
	});
	m_data_server.start();
	pTestServer i_raw = pTestServer.connect(m_data_port);
	
	// A kept-alive request for a body of unknown length is told that the connection ends with it
	String i_gif = i_raw.send("GET /gif HTTP/1.1\r\nHost: x\r\n\r\n");
	assertTrue(i_gif.startsWith("HTTP/1.1 200"), i_gif);
	assertTrue(i_gif.contains("\r\nConnection: close\r\n"), i_gif);
	// With no Content-Length, closing the connection is what marks the end of the GIF body.
	assertFalse(i_gif.contains("Content-Length"), i_gif);
	
	// A handler that throws gets a 500 answer rather than a dropped connection.
	assertTrue(i_raw.get("/throws", "").startsWith("HTTP/1.1 500"));
	assertTrue(i_raw.get("/null", "").startsWith("HTTP/1.1 500"));
}
}
