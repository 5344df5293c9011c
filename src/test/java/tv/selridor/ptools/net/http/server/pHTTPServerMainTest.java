/*
 * Tests the command-line entry point pHTTPServer.main. In-process calls with a bad option or a
 * non-numeric thread count must leave the port unbound. Child JVMs built from the running
 * java.home and class path check two things: -help writes the usage to stdout with exit code 0 and
 * nothing on stderr, and a GET of /stop gets a 200 and lets the process exit. The child-process
 * tests rely on java() passing on the test's own class path, so that the server class loads in the
 * child.
 */
package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The command-line server, started through main, refuses a bad option; in a JVM of its own, as a
 * user starts it, -help prints the usage and /stop ends it. pFileJobsTest serves a folder through
 * main.
 */
public class pHTTPServerMainTest
{
@Test
public void refusesBadOption() throws Exception
{
	int i_port = pTestServer.freePort();
	for (String i_bad: new String[] { "-no-such-option", "-max-threads:on", "-min-threads=3" }) {
		// Each bad option is followed by "3", so a value is present; the port must still be free
		// afterwards, which shows main did not start listening.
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
	Process i_process = java("-port", Integer.toString(i_port))
		.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	try {
		// Polls for up to 200 × 50 ms, about ten seconds, for the child to bind before /stop is
		// sent.
		for (int i = 0; i < 200 && !pTestServer.isListening(i_port); i++) {
			Thread.sleep(50);
		}
		String i_answer = pTestServer.connect(i_port).get("/stop", "");
		assertTrue(i_answer.startsWith("HTTP/1.1 200"), i_answer);
		assertTrue(i_process.waitFor(30, TimeUnit.SECONDS));
	} finally {
		// Runs even when an assertion fails, so a failed test never leaves a server process
		// behind.
		i_process.destroyForcibly();
	}
}
}
