package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line server, started through main: it serves a folder, and refuses a bad option;
 * and in a JVM of its own, as a user starts it: -help, and /stop.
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

private static ProcessBuilder java(String... p_args)
{
	List<String> i_command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
		"-cp", System.getProperty("java.class.path"), pHTTPServer.class.getName()));
	i_command.addAll(Arrays.asList(p_args));
	return new ProcessBuilder(i_command);
}

@Test
public void helpPrintsTheUsageOnly() throws Exception
{
	Process i_process = java("-help").start();
	String i_out = new String(i_process.getInputStream().readAllBytes());
	String i_err = new String(i_process.getErrorStream().readAllBytes());
	assertEquals(0, i_process.waitFor());
	assertTrue(i_out.startsWith("Usage: ") && i_out.contains("[-folder "), i_out);
	assertEquals("", i_err);
}

@Test
public void stopAnswersThenTheProcessEnds() throws Exception
{
	int i_port = pTestServer.freePort();
	Process i_process = java("-port", Integer.toString(i_port), "-folder", "/files," + m_data_dir)
		.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	try {
		for (int i = 0; i < 200 && !pTestServer.isListening(i_port); i++) {
			Thread.sleep(50);
		}
		String i_answer = pTestServer.connect(i_port).get("/stop", "");
		assertTrue(i_answer.startsWith("HTTP/1.1 200"), i_answer);
		assertTrue(i_process.waitFor(30, TimeUnit.SECONDS));
	} finally {
		i_process.destroyForcibly();
	}
}
}
