/*
 * Builds a multi-line text report of a server socket's address, port, options and state, returning
 * "null" for a null socket. Each option read that can throw sits in its own try block, so a
 * failing getter is logged through the trace facility when error tracing is enabled and the report
 * goes on.
 */
package tv.selridor.ptools.net.util;

import java.net.ServerSocket;
import java.net.SocketException;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pServerSocketUtil
{
	public static final String TRACE_PREFIX = "ServerSocketUtil";
	
	
private pServerSocketUtil()
{
	// prevent instances
}

public static String toString(ServerSocket p_socket)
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
		i_result.append(p_socket.getLocalPort());
		i_result.append("\nlocal socket address: ");
		i_result.append(p_socket.getLocalSocketAddress());
		
		try
		{
			// The label is appended before the value is read, so on failure the report keeps the
			// label with nothing after it.
			i_result.append("\nSO_RCVBUF: ");
			i_result.append(p_socket.getReceiveBufferSize());
			i_result.append(" byte(s)");
		}
		catch (SocketException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_RCVBUF", ex);
			}
		}
		
		try {
			i_result.append("\nSO_REUSE_ADDRESS: ");
			i_result.append(p_socket.getReuseAddress());
		} catch (SocketException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_REUSA_ADDRESS", ex);
			}
		}
		
		try
		{
			// This block catches any Exception, not only SocketException as the other option reads
			// do.
			i_result.append("\nSO_TIMEOUT: ");
			i_result.append(p_socket.getSoTimeout());
			i_result.append(" ms");
		}
		catch (Exception ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get SO_TIMEOUT", ex);
			}
		}
		
		i_result.append("\nbound: ");
		i_result.append(p_socket.isBound());
		i_result.append("\nclosed: ");
		i_result.append(p_socket.isClosed());
	
	return i_result.toString();
}

}
