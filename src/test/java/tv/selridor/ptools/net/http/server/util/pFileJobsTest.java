package tv.selridor.ptools.net.http.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.pTestServer;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;

/**
 * The file server's jobs as a user runs them, through pHTTPServer.main with -folder: files,
 * listings, byte ranges, compression, uploads, rights and the slideshow.
 */
public class pFileJobsTest
{
	@TempDir
	Path m_data_dir;
	
	/** The served folder; m_data_dir also holds secret.txt, outside it. */
	private Path m_data_www;
	
	private String m_data_big;
	
	private pTestServer m_data_server;

@BeforeEach
public void createFolder() throws Exception
{
	m_data_www = Files.createDirectories(m_data_dir.resolve("www"));
	Files.createDirectories(m_data_www.resolve("sub"));
	Files.writeString(m_data_dir.resolve("secret.txt"), "top secret");
	Files.writeString(m_data_www.resolve("a.txt"), "hello world");
	Files.writeString(m_data_www.resolve("p.html"), "<p>hi</p>");
	Files.writeString(m_data_www.resolve("evil.dll"), "dll");
	Files.writeString(m_data_www.resolve("sub/b.txt"), "b");
	StringBuilder i_big = new StringBuilder();
	for (int i = 0; i < 200; i++) {
		i_big.append("line ").append(i).append(" of a text to compress\n");
	}
	Files.writeString(m_data_www.resolve("big.txt"), m_data_big = i_big.toString());
}

@AfterEach
public void stopServers()
{
	if (m_data_server != null) {
		m_data_server.stop();
	}
}

private static String head(String p_response)
{
	return p_response.substring(0, p_response.indexOf("\r\n\r\n") + 2);
}

private static String body(String p_response)
{
	return p_response.substring(p_response.indexOf("\r\n\r\n") + 4);
}

/** The value of the first header line named p_name, any case, or null. */
private static String header(String p_response, String p_name)
{
	for (String i_line : head(p_response).split("\r\n")) {
		int i = i_line.indexOf(':');
		if (i > 0 && i_line.substring(0, i).equalsIgnoreCase(p_name)) {
			return i_line.substring(i + 1).trim();
		}
	}
	return null;
}

/** A multipart/form-data POST of one part, with Content-Length and Connection: close. */
private static String post(String p_path, String p_headers, String p_disposition, String p_content)
{
	String i_body = "--BB\r\nContent-Disposition: " + p_disposition + "\r\nContent-Type: text/plain\r\n\r\n" + p_content + "\r\n--BB--\r\n";
	return "POST " + p_path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + p_headers
			+ "Content-Type: multipart/form-data; boundary=BB\r\nContent-Length: " + i_body.length() + "\r\n\r\n" + i_body;
}

/** The body of a gzip-encoded, chunked answer, unchunked and inflated. */
private static String inflateChunked(String p_body) throws Exception
{
	StringBuilder i_gzip = new StringBuilder();
	for (int i = 0, i_eol, n; (n = Integer.parseInt(p_body.substring(i, i_eol = p_body.indexOf("\r\n", i)), 16)) > 0; i = i_eol + 2 + n + 2) {
		i_gzip.append(p_body, i_eol + 2, i_eol + 2 + n);
	}
	byte[] i_bytes = i_gzip.toString().getBytes(StandardCharsets.ISO_8859_1);
	return new String(new GZIPInputStream(new ByteArrayInputStream(i_bytes)).readAllBytes(), StandardCharsets.ISO_8859_1);
}

@Test
public void servesFiles() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	
	String i_get = m_data_server.get("/files/p.html", "");
	assertTrue(i_get.startsWith("HTTP/1.1 200"), i_get);
	assertEquals("text/html", header(i_get, "Content-Type"));
	assertEquals("<p>hi</p>", body(i_get));
	String i_date = header(i_get, "Last-Modified");
	assertNotNull(i_date);
	
	String i_head = m_data_server.send("HEAD /files/p.html HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	assertTrue(i_head.startsWith("HTTP/1.1 200"), i_head);
	for (String i_name : new String[] { "Content-Type", "Content-Length", "Last-Modified" }) {
		assertEquals(header(i_get, i_name), header(i_head, i_name), i_name);
	}
	assertEquals("", body(i_head));
	
	assertTrue(m_data_server.get("/files/nope.txt", "").startsWith("HTTP/1.1 404"));
	assertTrue(m_data_server.get("/files/p.html", "If-Modified-Since: " + i_date + "\r\n").startsWith("HTTP/1.1 304"));
	
	// Paths that climb out of the folder, plain or encoded, and the JSON form, which lists the
	// parent of the file asked for
	for (String i_path : new String[] { "/files/../secret.txt", "/files/%2e%2e/secret.txt", "/files/sub/..%2f..%2fsecret.txt", "/files/../secret.txt?format=json" }) {
		String i_response = m_data_server.get(i_path, "");
		assertTrue(i_response.startsWith("HTTP/1.1 403") || i_response.startsWith("HTTP/1.1 404"), i_path + "\n" + i_response);
		assertFalse(i_response.contains("secret"), i_response);
	}
	// A ".." that stays inside the folder is served
	assertEquals("hello world", body(m_data_server.get("/files/sub/../a.txt", "")));
	
	// The server's own resources: a ".." keeps to their folder, the classes beside it stay out
	assertTrue(m_data_server.get("/internal-resources/slideshow.html", "").startsWith("HTTP/1.1 200"));
	assertTrue(m_data_server.get("/internal-resources/../pHTTPRequestHandler_FileResponse.class", "").startsWith("HTTP/1.1 404"));
}

@Test
public void listsFolders() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www, "-folder", "/ro," + m_data_www + ",r");
	
	// The code answers JSON unless format names something else
	String i_html = m_data_server.get("/files/?format=html", "");
	assertTrue(i_html.startsWith("HTTP/1.1 200"), i_html);
	assertTrue(header(i_html, "Content-Type").startsWith("text/html"), i_html);
	assertTrue(i_html.contains("<img src=/internal-gopher-text.gif align=baseline>  <a href=\"a.txt\">a.txt</a>"), i_html);
	assertTrue(i_html.contains("<img src=/internal-gopher-menu.gif align=bottom>  <a href=\"sub/\">sub</a>"), i_html);
	for (String i_icon : new String[] { "/internal-gopher-text.gif", "/internal-gopher-menu.gif" }) {
		String i_response = m_data_server.get(i_icon, "");
		assertTrue(i_response.startsWith("HTTP/1.1 200") && "image/gif".equals(header(i_response, "Content-Type")), i_response);
	}
	// The path above the page links each folder URL-encoded
	Files.createDirectories(m_data_www.resolve("say \"hi\"/in"));
	String i_inner = m_data_server.get("/files/say%20%22hi%22/in/?format=html", "");
	assertTrue(i_inner.contains("<a href=\"/files/say%20%22hi%22/\">say &quot;hi&quot;</a>&nbsp;/&nbsp;in</h3>"), i_inner);
	
	String i_json = m_data_server.get("/files/?format=json&sort=true", "");
	assertTrue(header(i_json, "Content-Type").startsWith("application/json"), i_json);
	assertTrue(body(i_json).startsWith("while(1);{\"name\":\"www\""), i_json);
	int i_last = -1;
	for (String i_name : new String[] { "a.txt", "big.txt", "p.html", "sub" }) {
		int i = i_json.indexOf("{\"name\":\"" + i_name + "\"");
		assertTrue(i > i_last, i_name + " out of order: " + i_json);
		i_last = i;
	}
	
	// Read right without the list right
	assertTrue(m_data_server.get("/ro/a.txt", "").startsWith("HTTP/1.1 200"));
	assertTrue(m_data_server.get("/ro/?format=html", "").startsWith("HTTP/1.1 403"));
}

@Test
public void servesByteRanges() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	String i_length = "/" + m_data_big.length();
	
	String i_one = m_data_server.get("/files/big.txt", "Range: bytes=0-9\r\n");
	assertTrue(i_one.startsWith("HTTP/1.1 206"), i_one);
	assertEquals("bytes 0-9" + i_length, header(i_one, "Content-Range"));
	assertEquals(m_data_big.substring(0, 10), body(i_one));
	
	String i_two = m_data_server.get("/files/big.txt", "Range: bytes=0-4,10-14\r\n");
	assertTrue(i_two.startsWith("HTTP/1.1 206"), i_two);
	String i_type = header(i_two, "Content-Type");
	assertTrue(i_type.startsWith("multipart/byteranges; boundary="), i_two);
	String i_boundary = i_type.substring(i_type.indexOf('=') + 1);
	String i_body = body(i_two);
	assertEquals(Integer.parseInt(header(i_two, "Content-Length")), i_body.length());
	assertTrue(i_body.startsWith("--" + i_boundary + "\r\n"), i_body);
	assertTrue(i_body.contains("content-range: bytes 0-4" + i_length + "\r\n\r\n" + m_data_big.substring(0, 5) + "\r\n--" + i_boundary + "\r\n"), i_body);
	assertTrue(i_body.endsWith("content-range: bytes 10-14" + i_length + "\r\n\r\n" + m_data_big.substring(10, 15) + "\r\n--" + i_boundary + "--"), i_body);
	
	// After a 206 on the same connection, so from the same thread's reused response, a 416 has
	// no Content-Range
	String i_get = "GET /files/big.txt HTTP/1.1\r\nHost: localhost\r\n";
	String i_past = m_data_server.send(i_get + "Range: bytes=0-9\r\n\r\n" + i_get + "Range: bytes=100000-\r\nConnection: close\r\n\r\n").split(m_data_big.substring(0, 10))[1];
	assertTrue(i_past.startsWith("HTTP/1.1 416"), i_past);
	assertEquals(null, header(i_past, "Content-Range"));
	assertEquals("", body(i_past));
}

@Test
public void compressesText() throws Exception
{
	Files.write(m_data_www.resolve("pic.png"), m_data_big.getBytes(StandardCharsets.ISO_8859_1));
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	
	String i_big = m_data_server.get("/files/big.txt", "Accept-Encoding: gzip\r\n");
	assertEquals("gzip", header(i_big, "Content-Encoding"), i_big);
	assertEquals(m_data_big, inflateChunked(body(i_big)));
	
	String i_small = m_data_server.get("/files/a.txt", "Accept-Encoding: gzip\r\n");
	assertEquals("hello world", body(i_small));
	String i_png = m_data_server.get("/files/pic.png", "Accept-Encoding: gzip\r\n");
	assertEquals(m_data_big, body(i_png));
	assertEquals(null, header(i_small, "Content-Encoding"));
	assertEquals(null, header(i_png, "Content-Encoding"));
}

@Test
public void uploadsFiles() throws Exception
{
	Path i_up = Files.createDirectories(m_data_www.resolve("up"));
	m_data_server = pTestServer.start("-folder", "/up," + i_up + ",rlw", "-folder", "/files," + m_data_www);
	
	String i_ok = m_data_server.send(post("/up/?format=html", "", "form-data; name=\"file\"; filename=\"dir/a?b.txt\"", "uploaded"));
	assertTrue(i_ok.startsWith("HTTP/1.1 200"), i_ok);
	assertTrue(i_ok.contains(">a-b.txt</a>"), i_ok);
	assertEquals("uploaded", Files.readString(i_up.resolve("a-b.txt")));
	
	assertTrue(m_data_server.send(post("/up/", "", "form-data; name=\"other\"; filename=\"c.txt\"", "x")).startsWith("HTTP/1.1 400"));
	assertTrue(m_data_server.send(post("/files/up/", "", "form-data; name=\"file\"; filename=\"c.txt\"", "x")).startsWith("HTTP/1.1 403"));
	assertFalse(Files.exists(i_up.resolve("c.txt")));
	
	// The library form: a caller adds a file handler with the rights "rlw"
	int i_port = pTestServer.freePort();
	pHTTPServer i_library = new pHTTPServer(i_port, "127.0.0.1");
	try {
		pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_up.toFile(), "/lib/");
		i_handler.addAccessRights(Pattern.compile(".*"), new pHTTPRequestHandler_FileResponse.pDefaultAccessRights("rlw"));
		i_library.addHandler("GET", "*", i_handler);
		i_library.addHandler("POST", "*", i_handler);
		i_library.start();
		String i_lib = pTestServer.connect(i_port).send(post("/lib/", "", "form-data; name=\"file\"; filename=\"d.txt\"", "library"));
		assertTrue(i_lib.startsWith("HTTP/1.1 200"), i_lib);
		assertEquals("library", Files.readString(i_up.resolve("d.txt")));
		// Its read right lets no path out of the folder, as handle() refuses it
		assertEquals(null, i_handler.getReturnedFile(new pURIAndQueryParameters("/lib/../../secret.txt")));
	} finally {
		i_library.stop();
	}
}

/**
 * The library's memory cache: a file comes whole from it, each answer a copy that the server may
 * encode (gzip on request, plain again after), and a range still as 206.
 */
@Test
public void servesFromMemoryCache() throws Exception
{
	int i_port = pTestServer.freePort();
	pHTTPServer i_library = new pHTTPServer(i_port, "127.0.0.1");
	try {
		pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(m_data_www.toFile(), "/lib/");
		i_handler.setMemoryCache(true);
		i_library.addHandler("GET", "*", i_handler);
		i_library.start();
		pTestServer i_client = pTestServer.connect(i_port);
		assertEquals(m_data_big, body(i_client.get("/lib/big.txt", "")));
		assertEquals(m_data_big, inflateChunked(body(i_client.get("/lib/big.txt", "Accept-Encoding: gzip\r\n"))));
		String i_plain = i_client.get("/lib/big.txt", "");
		assertEquals(null, header(i_plain, "Content-Encoding"));
		assertEquals(m_data_big, body(i_plain));
		String i_range = i_client.get("/lib/big.txt", "Range: bytes=0-9\r\n");
		assertTrue(i_range.startsWith("HTTP/1.1 206"), i_range);
		assertEquals(m_data_big.substring(0, 10), body(i_range));
	} finally {
		i_library.stop();
	}
}

@Test
public void appliesRights() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www, "-folder", "/hid," + m_data_www + ",rlh", "-folder", "/nr," + m_data_www + ",lw");
	
	// init's rule hides *.dll: refused, and left out of the page and of the JSON listing, as is a
	// file that the file system hides
	Files.writeString(m_data_www.resolve(".dot"), "dot");
	assertTrue(m_data_server.get("/files/evil.dll", "").startsWith("HTTP/1.1 403"));
	for (String i_listing : new String[] { "/files/?format=html", "/files/" }) {
		String i_response = m_data_server.get(i_listing, "");
		assertTrue(i_response.contains("a.txt") && !i_response.contains("evil.dll") && !i_response.contains(".dot"), i_response);
	}
	
	// h hides even what r allows; without r nothing is read
	assertTrue(m_data_server.get("/hid/a.txt", "").startsWith("HTTP/1.1 403"));
	assertTrue(m_data_server.get("/nr/a.txt", "").startsWith("HTTP/1.1 403"));
}

@Test
public void showsSlideshow() throws Exception
{
	Path i_imgs = Files.createDirectories(m_data_www.resolve("imgs/=Thumbs/1024x768"));
	byte[] i_jpeg = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0 };
	Files.write(m_data_www.resolve("imgs/one.jpg"), i_jpeg);
	Files.write(m_data_www.resolve("imgs/two.png"), i_jpeg);
	Files.write(i_imgs.resolve("one.jpg"), i_jpeg);
	m_data_www.resolve("imgs/two.png").toFile().setLastModified(1000000000000L);
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	
	String i_page = m_data_server.get("/files/imgs/show.ais", "");
	assertTrue(i_page.startsWith("HTTP/1.1 200"), i_page);
	assertTrue(header(i_page, "Content-Type").startsWith("text/html"), i_page);
	assertTrue(i_page.contains("m_imgs = [ \"\", \n{name:\"one.jpg\""), i_page);
	assertTrue(i_page.contains("\"scaled\":[{name:\"=Thumbs/1024x768/one.jpg\""), i_page);
	assertTrue(i_page.contains("tags:\"\"}]},\n{name:\"two.png\""), i_page);
	// Without metadata.cfg the date is the file's
	assertTrue(i_page.contains("two.png\", mime:\"image/png\", thumb:\"two.png\", date: \"2001-09-09T01:46:40.000Z\""), i_page);
	assertTrue(i_page.contains("\"scaled\":[]}\n\t\t];"), i_page);
	
	// The JSON list: a scaled copy's URI lies beside the entry's, and the folder's EXIF date is
	// given in the JSON form
	Files.writeString(m_data_www.resolve("imgs/metadata.cfg"), "(one.jpg).metadata.release.date=2001:09:09 12:00:00\n");
	StringBuilder i_json = new StringBuilder();
	pHTTPRequestHandler_Slideshow.appendFileList("", List.of(m_data_www.resolve("imgs/one.jpg").toFile()), i_json, false);
	assertTrue(i_json.toString().contains("\"date\":\"2001-09-09T"), i_json.toString());
	assertTrue(i_json.toString().contains("\"scaled\":[{\"uri\":\"=Thumbs/1024x768/one.jpg\""), i_json.toString());
}

/**
 * Last-Modified is the file's date (here the server start) on every answer of a kept-alive
 * connection, though its thread formatted a later Date in between; If-Modified-Since before that
 * date gives the file, after it 304.
 */
@Test
public void keepsLastModifiedDate() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	Thread.sleep(1100);
	
	String i_get = "GET /files/a.txt HTTP/1.1\r\nHost: localhost\r\n";
	String[] i_answers = m_data_server.send(i_get + "\r\n" + i_get + "Connection: close\r\n\r\n").split("hello world");
	assertEquals(2, i_answers.length);
	String i_date = header(i_answers[0], "Last-Modified");
	assertEquals(i_date, header(i_answers[1], "Last-Modified"));
	
	long i_time = ZonedDateTime.parse(i_date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	String i_before = new pRFC1123DateFormat().format(i_time - 1000);
	String i_after = new pRFC1123DateFormat().format(i_time + 1000);
	assertTrue(m_data_server.get("/files/a.txt", "If-Modified-Since: " + i_before + "\r\n").startsWith("HTTP/1.1 200"));
	assertTrue(m_data_server.get("/files/a.txt", "If-Modified-Since: " + i_after + "\r\n").startsWith("HTTP/1.1 304"));
}

/**
 * The forms of the Range header and the answer each gets.
 */
@Test
public void parsesRangeForms() throws Exception
{
	m_data_server = pTestServer.start("-folder", "/files," + m_data_www);
	int n = m_data_big.length();
	
	String i_suffix = m_data_server.get("/files/big.txt", "Range: bytes=-5\r\n");
	assertEquals("bytes " + (n - 5) + "-" + (n - 1) + "/" + n, header(i_suffix, "Content-Range"));
	assertEquals(m_data_big.substring(n - 5), body(i_suffix));
	
	String i_open = m_data_server.get("/files/big.txt", "Range: bytes=5-\r\n");
	assertEquals(m_data_big.substring(5), body(i_open));
	
	String i_whole = m_data_server.get("/files/big.txt", "Range: bytes=0-\r\n");
	assertTrue(i_whole.startsWith("HTTP/1.1 206"), i_whole);
	assertEquals("bytes 0-" + (n - 1) + "/" + n, header(i_whole, "Content-Range"));
	
	// A last byte past the end is cut to the end
	assertEquals(m_data_big.substring(n - 3), body(m_data_server.get("/files/big.txt", "Range: bytes=" + (n - 3) + "-99999\r\n")));
	
	for (String i_range : new String[] { "bytes=9-0", "bytes=99990-99999", "bytes=x-3" }) {
		String i_response = m_data_server.get("/files/big.txt", "Range: " + i_range + "\r\n");
		assertTrue(i_response.startsWith("HTTP/1.1 416") && body(i_response).isEmpty(), i_range + "\n" + i_response);
	}
	
	// Without '=' the header is not a byte range, and the whole file is sent
	String i_plain = m_data_server.get("/files/big.txt", "Range: bytes 0-9\r\n");
	assertTrue(i_plain.startsWith("HTTP/1.1 200"), i_plain);
	assertEquals(m_data_big, body(i_plain));
}

/**
 * The command-line options of gzip encoding, read again after parseArgs.
 */
@Test
public void appliesCompressionOptions() throws Exception
{
	Files.write(m_data_www.resolve("pic.png"), m_data_big.getBytes(StandardCharsets.ISO_8859_1));
	
	String[][] i_cases = {
			{ "-transfer-encoding-gzip:off" },
			{ "-transfer-encoding-gzip-minsize", "100000" },
			{ "-transfer-encoding-gzip-mime-types", "image/png" },
	};
	for (String[] i_options : i_cases) {
		String[] i_args = new String[i_options.length + 2];
		i_args[0] = "-folder";
		i_args[1] = "/files," + m_data_www;
		System.arraycopy(i_options, 0, i_args, 2, i_options.length);
		m_data_server = pTestServer.start(i_args);
		
		String i_text = m_data_server.get("/files/big.txt", "Accept-Encoding: gzip\r\n");
		assertEquals(null, header(i_text, "Content-Encoding"), i_options[0]);
		assertEquals(m_data_big, body(i_text));
	}
	String i_png = m_data_server.get("/files/pic.png", "Accept-Encoding: gzip\r\n");
	assertEquals("gzip", header(i_png, "Content-Encoding"), i_png);
	assertEquals(m_data_big, inflateChunked(body(i_png)));
}

/**
 * What an upload is stored as, and the POSTs that store nothing.
 */
@Test
public void cleansUploadNames() throws Exception
{
	Path i_up = Files.createDirectories(m_data_www.resolve("up"));
	m_data_server = pTestServer.start("-folder", "/up," + i_up + ",rlw");
	
	// Only the last name of a path is kept, and ".." cannot name the parent
	assertTrue(m_data_server.send(post("/up/", "", "form-data; name=\"file\"; filename=\"x\\\\..\\\\..\\\\e.txt\"", "e")).startsWith("HTTP/1.1 200"));
	assertTrue(m_data_server.send(post("/up/", "", "form-data; name=\"file\"; filename=\"..\"", "dots")).startsWith("HTTP/1.1 200"));
	assertEquals("e", Files.readString(i_up.resolve("e.txt")));
	assertEquals("dots", Files.readString(i_up.resolve("--")));
	assertEquals(2, i_up.toFile().list().length);
	
	// No filename, or no multipart body: 400
	assertTrue(m_data_server.send(post("/up/", "", "form-data; name=\"file\"", "x")).startsWith("HTTP/1.1 400"));
	String i_form = "POST /up/ HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 5\r\n\r\nfile=";
	assertTrue(m_data_server.send(i_form).startsWith("HTTP/1.1 400"));
	assertEquals(2, i_up.toFile().list().length);
}
}
