/*
 * Tests the net utilities: RFC 1123 date formatting at whole seconds, date parsing in two textual
 * forms, a cached formatter that must change text when the second changes, speed text given in
 * bits, and the multi-line descriptions of a connected pair of loopback sockets.
 */
package tv.selridor.ptools.net.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class pNetUtilTest
{
@Test
public void formatsAndParsesDates() throws Exception
{
	pRFC1123DateFormat i_format = new pRFC1123DateFormat();
	assertEquals("Sun, 06 Nov 1994 08:49:30 GMT", new String(i_format.formatToBytes(784111770000L)));
	assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", i_format.format(784111777000L));
	// 500 ms into second 37 still prints :37, so the milliseconds are dropped rather than rounded.
	assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", new String(i_format.formatToBytes(784111777500L)));
	assertEquals("Sun, 06 Nov 1994 08:49:38 GMT", new String(i_format.formatToBytes(784111778000L)));
	assertEquals(784111777000L, pDateUtil.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
	// The long weekday name with a two-digit year parses to the same instant.
	assertEquals(784111777000L, pDateUtil.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
	assertThrows(Exception.class, () -> pDateUtil.parseDate("yesterday"));
	
	// The cached text serves only its own second, and the bytes follow the last time formatted
	pDefaultDateFormat i_default = new pDefaultDateFormat("HH:mm:ss");
	assertEquals("08:49:37", new String(i_default.formatToBytes(784111777500L)));
	// 200 ms into the next second, the text cached for :37 must not be reused.
	assertEquals("08:49:38", i_default.format(784111778200L));
	assertEquals("08:49:38", new String(i_default.formatToBytes(784111778200L)));
}

@Test
public void printsSpeedInBits()
{
	// 5000 bytes in 2 s are 2500 bytes or 20000 bits per second
	assertEquals("20.0 kbits/s", pPerformanceUtil.speedString(5000, 2000));
}

@Test
public void describesLoopbackSockets() throws Exception
{
	// Port 0 lets the system pick a free port, and the client connects so that both sockets are
	// bound.
	try (ServerSocket i_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket i_client = new Socket(InetAddress.getLoopbackAddress(), i_server.getLocalPort())) {
		String i_text = pServerSocketUtil.toString(i_server);
		// Each field is printed on its own line as "name: value", so a leading newline anchors the
		// match.
		assertTrue(i_text.contains("\nport: " + i_server.getLocalPort()), i_text);
		i_text = pSocketUtil.toString(i_client);
		// For the client, port is the remote one, which equals the server's local port.
		assertTrue(i_text.contains("\nport: " + i_server.getLocalPort()), i_text);
		assertTrue(i_text.contains("\nbound: true\nclosed: false"), i_text);
	}
}
}
