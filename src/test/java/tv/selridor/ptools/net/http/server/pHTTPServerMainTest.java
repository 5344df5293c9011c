package tv.selridor.ptools.net.http.server;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The command-line server, started through main, refuses a bad option; pFileJobsTest serves a
 * folder through main.
 */
public class pHTTPServerMainTest
{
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
