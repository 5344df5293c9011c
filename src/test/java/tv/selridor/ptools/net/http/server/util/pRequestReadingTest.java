/*
 * Checks that a handler on an embedded pHTTPServer sees a request already parsed: query, headers,
 * cookies, Accept sets, form and multipart bodies. Before each test startServer binds a new server
 * to a free loopback port with one handler for every method on paths matching /r.*; the handler
 * stores each request in m_data_request and answers either a not-modified response or "ok". Tests
 * send raw text through m_data_client, then read the stored request with the request and header
 * helpers. Where a test must show that the handler was never reached, it clears the reference
 * first.
 */
package tv.selridor.ptools.net.http.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Part;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_RequestWithBody;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.pRangeSet;
import tv.selridor.ptools.net.http.server.pTestServer;

/**
 * A handler of an embedded server reads what a request brings: its query, headers and body.
 */
public class pRequestReadingTest
{
	/**
	 * JUnit gives each test a fresh folder; only the range test writes to it, a forty-byte file.
	 */
	@TempDir
	Path m_data_dir;
	
	/**
	 * Built and started anew in startServer and stopped in stopServer, so each test has its own
	 * port.
	 */
	private pHTTPServer m_data_server;
	
	/**
	 * Bound to the same port; each send opens a new connection.
	 */
	private pTestServer m_data_client;
	
	/** The request the handler saw last. */
	private final AtomicReference<pHTTPMessage_Request> m_data_request = new AtomicReference<pHTTPMessage_Request>();

@BeforeEach
public void startServer() throws Exception
{
	int i_port = pTestServer.freePort();
	m_data_server = new pHTTPServer(i_port, "127.0.0.1");
	m_data_server.addHandler("*", Pattern.compile("/r.*"), new pAbstractHTTPRequestHandler() {
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
			// Stored before the Last-Modified check, so a request answered 304 is still captured;
			// the reference is atomic because the server's thread writes it and the test's thread
			// reads it.
			m_data_request.set(p_request);
			// The resource's last change is given as 1000000 ms, 1000 s after the epoch; a request
			// whose If-Modified-Since is later, such as the 1994 date below, gets a non-null
			// answer and so no "ok".
			pHTTPMessage_Response i_not_modified = pHTTPMessageHeaderUtil.handleLastModified(p_request, 1000000L, "text/plain");
			return i_not_modified != null ? i_not_modified : new pHTTPMessage_Response("ok");
		}
	});
	m_data_server.start();
	m_data_client = pTestServer.connect(i_port);
}

@AfterEach
public void stopServer()
{
	// Frees the port; the next test builds a new server in startServer.
	m_data_server.stop();
}

private pHTTPMessage_Request post(String p_headers, String p_body) throws Exception
{
	// Cleared first, so a request left over from an earlier call cannot pass as this one.
	m_data_request.set(null);
	// Content-Length counts UTF-8 bytes, while send writes ISO-8859-1; the two agree here because
	// every body passed in is ASCII.
	String i_response = m_data_client.send("POST /r HTTP/1.1\r\nHost: x\r\nConnection: close\r\n" + p_headers
			+ "Content-Length: " + p_body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + p_body);
	// Only for requests the handler answers with "ok", since anything else fails here.
	assertTrue(i_response.startsWith("HTTP/1.1 200"), i_response);
	return m_data_request.get();
}

@Test
public void readsQueryHeadersAndNegotiation() throws Exception
{
	// Four query parameters: '+' decodes to a space and %E2%82%AC is the UTF-8 encoding of the
	// euro sign.
	String i_response = m_data_client.get("/r?a=1&b=x+y&c=%E2%82%AC&flag=yes",
			"Accept: text/html;q=0.5, application/json, */*;q=0.1\r\n"
			+ "Accept-Language: fr;q=0.8, en\r\n"
			+ "If-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT\r\n"
			+ "Expires: Sun, 06 Nov 1994 08:49:37 GMT\r\n"
			+ "Content-Type: text/plain; charset=ISO-8859-1\r\n"
			+ "Range: bytes=0-4,10-19,30-39\r\n"
			+ "Cookie: sid=abc; x=1\r\n"
			+ "Accept-Charset: utf-8\r\n");
	// 304, since If-Modified-Since (784111777000 ms) is later than the handler's 1000000 ms.
	assertTrue(i_response.startsWith("HTTP/1.1 304"), i_response);
	// Taken into a local before the next request, which reaches the same handler and may replace
	// the shared reference.
	pHTTPMessage_Request i_request = m_data_request.get();
	// A header that accepts no charset is refused
	assertTrue(m_data_client.get("/r", "Accept-Charset: utf-8;q=0\r\n").startsWith("HTTP/1.1 406"));
	
	assertEquals("/r", i_request.getPath());
	assertEquals(4, i_request.getQueryParameterCount());
	assertEquals("b", i_request.getQueryParameterName(1));
	assertEquals("x y", i_request.getQueryParameterValue(1));
	assertEquals("\u20ac", i_request.getQueryParameter("c"));
	assertEquals("def", i_request.getQueryParameter("zz", "def"));
	// True because a is "1", one of the values given.
	assertTrue(i_request.queryParameterEquals("a", "0", "1"));
	assertTrue(pHTTPMessage_RequestUtil.getBoolean(i_request, "flag", false));
	// getBoolean gives false for "x y", the value of b.
	assertFalse(pHTTPMessage_RequestUtil.getBoolean(i_request, "b", false));
	assertEquals("x y", pHTTPMessage_RequestUtil.getString(i_request, "b", null));
	// On a GET it returns a 405 response; on the POST further down it returns null.
	assertEquals(405, pHTTPMessage_RequestUtil.checkPostMethod(i_request).getCode());
	
	assertEquals("text/plain", pHTTPMessageHeaderUtil.getHeader_MIMEType(i_request));
	assertEquals(".plain", pMimeTypeUtil.getMimeTypeFileExtention("text/plain; charset=\"UTF-8\""));
	assertEquals("", pMimeTypeUtil.getMimeTypeFileExtention("not a type"));
	assertEquals("", pMimeTypeUtil.getMimeTypeFileExtention(null));
	assertEquals("ISO-8859-1", pHTTPMessageHeaderUtil.getContentType_Charset(i_request));
	// 784111777000 ms is Sun, 06 Nov 1994 08:49:37 GMT in milliseconds.
	assertEquals(784111777000L, pHTTPMessageHeaderUtil.getHeaderDateValue(i_request, pHTTPMessageHeader.LHEADER_NAME_IF_MODIFIED_SINCE).getTime());
	assertTrue(pHTTPMessageHeaderUtil.hasExpired(i_request, System.currentTimeMillis()));
	assertEquals("abc", i_request.getHeader_Cookie("sid", null));
	pDefaultHTTPMessageHeader i_cached = new pDefaultHTTPMessageHeader();
	i_cached.setHeaderValue("Cache-Control", "public, max-age=60");
	// With max-age=60 the header is not expired at the current time, but is expired when given a
	// time 120000 ms earlier; no-cache makes it expired.
	assertFalse(pHTTPMessageHeaderUtil.hasExpired(i_cached, System.currentTimeMillis()));
	assertTrue(pHTTPMessageHeaderUtil.hasExpired(i_cached, System.currentTimeMillis() - 120000));
	i_cached.setHeaderValue("Cache-Control", "no-cache");
	assertTrue(pHTTPMessageHeaderUtil.hasExpired(i_cached, System.currentTimeMillis()));
	
	pAcceptSet i_accept = i_request.getAcceptSet(pHTTPMessageHeader.LHEADER_NAME_ACCEPT);
	assertEquals("application/json", i_accept.getMaxWeightToken());
	assertEquals(0.5f, i_accept.weight("text/html", -1));
	assertEquals(-1f, i_accept.weight("image/png", -1));
	assertEquals(3, i_accept.countTokens());
	pAcceptSet i_languages = i_request.getAcceptSet(pHTTPMessageHeader.LHEADER_NAME_ACCEPT_LANGUAGE);
	assertEquals("en", i_languages.getMaxWeightToken());
	assertEquals(0.8f, i_languages.weight("fr", -1));
	
	// Parses the header by hand: drop "bytes=", split on ',' then '-'; this suits only first-last
	// ranges like these three, which hold 5 + 10 + 10 = 25 bytes.
	pRangeSet i_ranges = new pRangeSet();
	for (String i_range: i_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_RANGE).substring("bytes=".length()).split(",")) {
		String[] i_ends = i_range.split("-");
		i_ranges.addRange(Long.parseLong(i_ends[0]), Long.parseLong(i_ends[1]));
	}
	assertEquals(3, i_ranges.countRanges());
	assertEquals(25, i_ranges.countBytes());
	assertEquals(30, i_ranges.getRangeFirst(2));
	assertEquals(39, i_ranges.getRangeLast(2));
	File i_file = m_data_dir.resolve("forty.bin").toFile();
	Files.write(i_file.toPath(), new byte[40]);
	// A forty-byte file is not covered by 0-4, 10-19 and 30-39; after clearing, 0-39 covers all
	// forty bytes.
	assertFalse(pRangeSet.isFileWholeContent(i_ranges, i_file));
	i_ranges.clearRanges();
	i_ranges.addRange(0, 39);
	assertTrue(pRangeSet.isFileWholeContent(i_ranges, i_file));
}

@Test
public void readsFormAndMultipartBodies() throws Exception
{
	// Three parameters: name decodes from UTF-8 %C3%BC, and "empty=" yields an empty string, not
	// null.
	pHTTPMessage_Request i_form = post("Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n", "name=J%C3%BCrgen+X&on=yes&empty=");
	assertInstanceOf(pHTTPMessage_RequestWithBody.class, i_form);
	assertEquals(3, i_form.getBody_QueryParameterCount());
	assertEquals("name", i_form.getBody_QueryParameterName(0));
	assertEquals("J\u00fcrgen X", i_form.getBody_QueryParameterValue(0));
	assertEquals("", i_form.getBody_QueryParameter("empty"));
	assertEquals("none", i_form.getBody_QueryParameter("missing", "none"));
	assertTrue(pHTTPMessage_RequestUtil.getBodyBoolean(i_form, "on", false));
	assertNull(pHTTPMessage_RequestUtil.checkPostMethod(i_form));
	assertEquals(0, i_form.getPartCount());
	
	// Contents that end in CR or CR LF, just before their delimiter
	pHTTPMessage_Request i_multipart = post("Content-Type: multipart/form-data; boundary=BND\r\n",
			"--BND\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue1\r\r\n"
			+ "--BND\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n\r\n"
			+ "--BND--\r\n");
	assertEquals("BND", i_multipart.getHeader_MultipartBoundary());
	assertEquals(2, i_multipart.getPartCount());
	pHTTPMessage_Part i_field = i_multipart.getParts().get(0);
	assertEquals("form-data; name=\"field\"", i_field.getHeaderValue("Content-Disposition"));
	// The delimiter takes only the CR LF before --BND, so the part's content keeps its trailing
	// CR.
	assertEquals("value1\r", new String(i_field.getContent(), i_field.getContentOffset(), (int) i_field.getContentLength(), StandardCharsets.UTF_8));
	pHTTPMessage_Part i_file = i_multipart.getParts().get(1);
	// Given true, the path part of "../a.txt" is dropped.
	assertEquals("a.txt", pHTTPMessageHeaderUtil.getContentDisposition_Filename(i_file, true));
	assertEquals("text/plain", pHTTPMessageHeaderUtil.getHeader_MIMEType(i_file));
	// Of the body's trailing "\r\n\r\n" only the final CR LF belongs to the delimiter.
	assertEquals("line1\r\nline2\r\n", new String(i_file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	
	// A body that does not open with its boundary, or that ends inside a part, has no parts
	String i_part = "--BND\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue1\r\n";
	// The first body starts with a preamble before its boundary, the second ends inside a part;
	// both give no parts.
	for (String i_body: new String[] { "preamble\r\n" + i_part + "--BND--\r\n", i_part + i_part + "--BND\r\n\r\ncut" }) {
		pHTTPMessage_Request i_bad = post("Content-Type: multipart/form-data; boundary=BND\r\n", i_body);
		assertEquals(0, i_bad.getPartCount());
		assertEquals(0, i_bad.getParts().size());
	}
	
	// A form body is read in the charset its Content-Type names
	m_data_client.send("POST /r HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
			+ "Content-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\r\nContent-Length: 3\r\n\r\ne=\u00e9");
	// send writes é as one ISO-8859-1 byte, so Content-Length 3 covers "e=" plus that byte, which
	// is decoded in the named charset.
	assertEquals("\u00e9", m_data_request.get().getBody_QueryParameter("e"));
}

@Test
public void keepsDecodingAndBodyRules() throws Exception
{
	// A broken escape stays as it is; an escaped '+' is a plus, a bare one a space
	m_data_client.get("/r?q=%zz&p=a%2Bb+c", "");
	// "%zz" is no valid escape and stays as sent; "%2B" decodes to '+'.
	assertEquals("%zz", m_data_request.get().getQueryParameter("q"));
	assertEquals("a+b c", m_data_request.get().getQueryParameter("p"));
	
	// A body of another type has no form parameters, but its bytes are there
	pHTTPMessage_Request i_plain = post("Content-Type: text/plain\r\n", "a=1");
	assertEquals(0, i_plain.getBody_QueryParameterCount());
	// text/plain yields no form parameters, yet the three body bytes are kept in getContent.
	assertEquals("a=1", new String(i_plain.getContent(), 0, i_plain.getContentLength(), StandardCharsets.UTF_8));
	
	// A NUL in the path and a bad chunk size never reach the handler
	m_data_request.set(null);
	// An empty answer means the server closed the connection without a reply.
	assertEquals("", m_data_client.get("/r%00x", ""));
	assertTrue(m_data_client.send("POST /r HTTP/1.1\r\nHost: x\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nabc\r\n0\r\n\r\n")
			.startsWith("HTTP/1.1 400"));
	// Still null after the clear above, so neither request reached the handler.
	assertNull(m_data_request.get());
}
}
