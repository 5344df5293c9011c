/*
 * Builds a multi-line text report of a socket's addresses, ports, options, traffic class and
 * state, returning "null" for a null socket. Option reads go in separate try blocks, so any getter
 * that throws SocketException is logged through the trace facility when error tracing is enabled,
 * and the remaining lines are still written.
 */
package tv.selridor.ptools.net.util;

import java.net.Socket;
import java.net.SocketException;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pSocketUtil
{
	public static final String TRACE_PREFIX = "SocketUtil";
	
	
private pSocketUtil()
{
	// prevent instantiation
}

public static String toString(Socket p_socket)
{
	if (p_socket == null) {
		return "null";
	}
	
	pBaseStringBuilder	i_result = new pBaseStringBuilder();
	
	i_result.append("channel: ");
	i_result.append(p_socket.getChannel());
	i_result.append("\ninet address: ");
	i_result.append(p_socket.getInetAddress());
	i_result.append("\nport: ");
	i_result.append(p_socket.getPort());
	i_result.append("\nlocal port: ");
	i_result.append(p_socket.getLocalPort());
	i_result.append("\nlocal socket address: ");
	i_result.append(p_socket.getLocalSocketAddress());
	i_result.append("\nremote socket address: ");
	i_result.append(p_socket.getRemoteSocketAddress());
	
	try {
		// getSoLinger returns -1 when lingering is off, and that value is printed as-is with the
		// seconds unit.
		i_result.append("\nSO_LINGER: ");
		i_result.append(p_socket.getSoLinger());
		i_result.append(" s");
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_LINGER", ex);
		}
	}
	
	try {
		i_result.append("\nSO_RCVBUF: ");
		i_result.append(p_socket.getReceiveBufferSize());
		i_result.append(" byte(s)");
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_RCVBUF", ex);
		}
	}
	
	try {
		i_result.append("\nSO_REUSE_ADDRESS: ");
		i_result.append(p_socket.getReuseAddress());
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_REUSE_ADDRESS", ex);
		}
	}
	
	try {
		i_result.append("\nSO_SNDBUF: ");
		i_result.append(p_socket.getSendBufferSize());
		i_result.append(" byte(s)");
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_SNDBUF", ex);
		}
	}
	
	try
	{
		// A value of 0 means reads wait without a timeout.
		i_result.append("\nSO_TIMEOUT: ");
		i_result.append(p_socket.getSoTimeout());
		i_result.append(" ms");
	}
	catch (SocketException ex)
	{
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_TIMEOUT", ex);
		}
	}
	
	try {
		i_result.append("\nSO_TCPNODELAY: ");
		i_result.append(p_socket.getTcpNoDelay());
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_TCPNODELAY", ex);
		}
	}
	
	try {
		// The label precedes the read, so a failure leaves "traffic class: " with no value after
		// it.
		i_result.append("\ntraffic class: ");
		
		// Only the four single IPTOS values get names; any other value, including a combination
		// such as 0x18, is printed as a decimal number, here 24.
		switch (p_socket.getTrafficClass()) {
			case 2:
				i_result.append("IPTOS_LOWCOST (0x02)");
				break;
			case 4:
				i_result.append("IPTOS_RELIABILITY (0x04)");
				break;
			case 8:
				i_result.append("IPTOS_THROUGHPUT (0x08)");
				break;
			case 16:
				i_result.append("IPTOS_LOWDELAY (0x10)");
				break;
			default:
				// Reads the traffic class a second time instead of reusing the value the switch
				// tested.
				i_result.append(p_socket.getTrafficClass());
				break;
		}
	} catch (SocketException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get socket traffic class", ex);
		}
	}
	
	// isBound and isClosed throw no checked exception, so these lines need no try block.
	i_result.append("\nbound: ");
	i_result.append(p_socket.isBound());
	i_result.append("\nclosed: ");
	i_result.append(p_socket.isClosed());
	
	return i_result.toString();
}

}
