package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line server, started through main: it serves a folder, and refuses a bad option.
 */
public class pHTTPServerMainTest
{
	@TempDir
	Path m_data_dir;

@Test
public void servesFolderFile() throws Exception
{
	Files.writeString(m_data_dir.resolve("a.txt"), "hello world");
	pTestServer i_server = pTestServer.start("-folder", "/files," + m_data_dir);
	try {
		String i_response = i_server.get("/files/a.txt", "");
		assertTrue(i_response.startsWith("HTTP/1.1 200"), i_response);
		assertTrue(i_response.contains("Content-Type: text/plain"), i_response);
		assertTrue(i_response.endsWith("\r\n\r\nhello world"), i_response);
	} finally {
		i_server.stop();
	}
}

@Test
public void refusesBadOption() throws Exception
{
	int i_port = pTestServer.freePort();
	for (String i_bad: new String[] { "-no-such-option", "-max-threads:on", "-min-threads=3" }) {
		pHTTPServer.main(new String[] { "-port", Integer.toString(i_port), i_bad, "3" });
		assertFalse(pTestServer.isListening(i_port), i_bad);
	}
	pHTTPServer.main(new String[] { "-port", Integer.toString(i_port), "-min-threads", "three" });
	assertFalse(pTestServer.isListening(i_port));
}
}
