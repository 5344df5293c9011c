/*
 * Runs pVersion.main with standard output captured in a buffer and checks that the printed line
 * starts with "ptools net" and a three-part version number.
 */
package tv.selridor.ptools.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class pVersionTest
{
@Test
public void printsProductAndVersion()
{
	PrintStream i_out = System.out;
	ByteArrayOutputStream i_buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(i_buf, true));
	try {
		pVersion.main(new String[0]);
	} finally {
		// Restored in finally so that later tests print normally even if main throws.
		System.setOut(i_out);
	}
	String i_line = i_buf.toString().trim();
	assertTrue(i_line.matches("ptools net \\d+\\.\\d+\\.\\d+.*"), i_line);
}
}
