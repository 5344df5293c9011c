package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: starts pHTTPServer through its own main on a free loopback port, and sends raw
 * requests to it.
 */
public final class pTestServer
{
	public final int m_data_port;

private pTestServer(int p_port)
{
	m_data_port = p_port;
}

public static int freePort() throws IOException
{
	try (ServerSocket i_socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
		return i_socket.getLocalPort();
	}
}

/**
 * Runs pHTTPServer.main with -port set to a free port and the given options, then waits until the
 * port answers.
 */
public static pTestServer start(String... p_args) throws Exception
{
	int i_port = freePort();
	String[] i_args = new String[p_args.length + 2];
	i_args[0] = "-port";
	i_args[1] = Integer.toString(i_port);
	System.arraycopy(p_args, 0, i_args, 2, p_args.length);
	
	pHTTPServer.main(i_args);
	
	for (int i = 0; i < 100 && !isListening(i_port); i++) {
		Thread.sleep(50);
	}
	return new pTestServer(i_port);
}

/**
 * For a server that a test embedded itself on p_port: send, sendBytes and get then talk to it.
 */
public static pTestServer connect(int p_port)
{
	return new pTestServer(p_port);
}

public static boolean isListening(int p_port)
{
	try (Socket i_socket = new Socket(InetAddress.getLoopbackAddress(), p_port)) {
		return true;
	} catch (IOException ex) {
		return false;
	}
}

/**
 * Stops every server, as a service wrapper does.
 */
public void stop()
{
	pHTTPServer.stop(new String[0]);
}

/**
 * Sends p_request as it is on a new connection and returns everything the server sends until it
 * closes the connection or goes quiet.
 */
public String send(String p_request) throws IOException
{
	return new String(sendBytes(p_request.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
}

public byte[] sendBytes(byte[] p_request) throws IOException
{
	try (Socket i_socket = new Socket(InetAddress.getLoopbackAddress(), m_data_port)) {
		i_socket.setSoTimeout(3000);
		OutputStream i_out = i_socket.getOutputStream();
		i_out.write(p_request);
		i_out.flush();
		
		ByteArrayOutputStream i_result = new ByteArrayOutputStream();
		InputStream i_in = i_socket.getInputStream();
		byte[] i_buf = new byte[8192];
		try {
			for (int n; (n = i_in.read(i_buf)) > 0; ) {
				i_result.write(i_buf, 0, n);
			}
		} catch (IOException ex) {
			// a kept-alive connection ends with the read timeout
		}
		return i_result.toByteArray();
	}
}

/**
 * A GET with Connection: close and the extra header lines (each ending with CRLF).
 */
public String get(String p_path, String p_headers) throws IOException
{
	return send("GET " + p_path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + p_headers + "\r\n");
}
}
