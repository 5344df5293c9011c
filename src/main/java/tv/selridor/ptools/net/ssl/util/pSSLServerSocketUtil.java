/*
 * Keeps a process-wide map from SSL server sockets to the SSLContext each was built from, and
 * renders a socket's settings as readable text. The map is created lazily on the first non-null
 * registration and guarded by a read-write lock, so lookups run concurrently while registrations
 * and removals are exclusive. toString combines the plain server socket description, the SSL
 * settings and, when a context is registered, that context's description.
 */
package tv.selridor.ptools.net.ssl.util;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.util.pServerSocketUtil;
import tv.selridor.ptools.string.pString;

public class pSSLServerSocketUtil
{
    
/**
 * Null until the first setSSLContext call with a non-null context, so readers must treat null as
 * empty; an entry stays until its context is set to null for that socket.
 */
private static HashMap<SSLServerSocket, SSLContext>     m_ssl_socket_contexts;
private static final ReentrantReadWriteLock    m_lock_ssl_socket_contexts = new ReentrantReadWriteLock();


private pSSLServerSocketUtil()
{
    // no instances
}


/**
 * returns SSL context of the given secured socket
 * @param   p_socket
 * secured socket or <b>null</b>
 * @return
 * SSL context or <b>null</b>
 */
public static SSLContext getSSLContext(SSLServerSocket p_socket)
{
    if (p_socket == null) {
        return null;
    }
    
    m_lock_ssl_socket_contexts.readLock().lock();
    try {
        // The null check runs under the read lock so it sees a map created by a writer holding the
        // write lock.
        return m_ssl_socket_contexts != null ? m_ssl_socket_contexts.get(p_socket) : null;
    }
    finally {
        m_lock_ssl_socket_contexts.readLock().unlock();
    }
}


public static void setSSLContext(SSLServerSocket p_socket, SSLContext p_context)
{
	if (p_socket == null) {
		return;
	}
	
    m_lock_ssl_socket_contexts.writeLock().lock();
    try {
        // A null context removes the entry instead of storing null, so getSSLContext returning
        // null means the socket is not registered.
        if (p_context == null)
        {
            if (m_ssl_socket_contexts != null) {
                m_ssl_socket_contexts.remove(p_socket);
            }
        }
        else
        {
            if (m_ssl_socket_contexts == null) {
                m_ssl_socket_contexts = new HashMap<SSLServerSocket, SSLContext>();
            }
            
            m_ssl_socket_contexts.put(p_socket,  p_context);
        }
    }
    finally {
        m_lock_ssl_socket_contexts.writeLock().unlock();
    }
}


public static String toString(SSLServerSocket p_socket)
{
    if (p_socket == null) {
        return "null";
    }
    
    pBaseStringBuilder i_result = new pBaseStringBuilder();
    i_result.append(pServerSocketUtil.toString(p_socket));
    
    i_result.append("\nsecure settings:");
    i_result.append("\n\tenabled cipher suites: ");
        i_result.append(pString.toString(p_socket.getEnabledCipherSuites()));
        i_result.append("\n\tenabled protocols: ");
        i_result.append(pString.toString(p_socket.getEnabledProtocols()));
        i_result.append("\n\tenable session creation: ");
        i_result.append(p_socket.getEnableSessionCreation());
        i_result.append("\n\tneed client auth: ");
        i_result.append(p_socket.getNeedClientAuth());
        i_result.append("\n\tsupported cipher suites: ");
        i_result.append(pString.toString(p_socket.getSupportedCipherSuites()));
        i_result.append("\n\tsupported protocols: ");
        i_result.append(pString.toString(p_socket.getSupportedProtocols()));
        i_result.append("\n\tuse client mode: ");
        i_result.append(p_socket.getUseClientMode());
        i_result.append("\n\twant client auth: ");
        i_result.append(p_socket.getWantClientAuth());
    
    // Called without holding the lock here, since getSSLContext takes the read lock itself.
    SSLContext i_context = getSSLContext(p_socket);
    if (i_context != null)
    {
        i_result.append("\ncontext:\n");
        
        // The context text is passed to pString.addPrefix with a tab so it sits indented under the
        // "context:" heading.
        pString.addPrefix(
            i_result,
            pSSLContextUtil.toString(i_context)
          , "\t"
          );
    }
    
    return i_result.toString();
}

}
