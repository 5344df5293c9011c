/*
 * Runs an HTTP/1.0 and 1.1 server. Each transport has a listening socket, plain or TLS, and a
 * listener thread that filters clients by host lists and hands each socket to a reusable
 * connection object. A connection reads the request line, the headers and a fixed-length or
 * chunked body under size limits. It passes the request to the inherited handler chain and writes
 * the response, chunked or gzipped as asked, looping while the connection is kept alive.
 * Construction adds the default handlers. init turns parsed options into transports, folders,
 * authentication and host lists, and start and stop go through an embedded pDefaultServer.
 */
package tv.selridor.ptools.net.http.server;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.swing.event.ChangeListener;

import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.collections.util.pArrayList;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.io.pMutableBufferedInputStream;
import tv.selridor.ptools.io.pMutableBufferedOutputStream;
import tv.selridor.ptools.io.pNullInputStream;
import tv.selridor.ptools.io.pNullOutputStream;
import tv.selridor.ptools.io.pSingleThreadBufferedInputStream;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pOutputStreamUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHandler_BasicAuthentication;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.ssl.util.pSSLServerSocketUtil;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.net.util.pServerSocketUtil;
import tv.selridor.ptools.net.util.pSocketUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pCanStart;
import tv.selridor.ptools.runtime.pInputFileUsageArg;
import tv.selridor.ptools.runtime.pIntegerUsageArg;
import tv.selridor.ptools.runtime.pPasswordUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringListUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.security.util.pKeystoreUtil;
import tv.selridor.ptools.string.pDefaultStringMatcher;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringMatcher;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanEnable;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pHTTPServer extends pHTTPMessageHandler implements pObject.pCanDispose, pCanStart, pHasConfigHandler {

    /**
     * Source name for traces from the static main and stop(String[]) entry points, which have no
     * server instance whose name they could use.
     */
    public static final String 						TRACE_PREFIX 						= "HTTPServer";
    
    /**
     * Id of the payload-handler list. The list itself is made on the first
     * addHandler(pHTTPPayloadHandler) call by createPayloadHandlerTable and is shown in the
     * manager view.
     */
    public static final String						LISTID_PAYLOAD_HANDLERS				= "listid.payload.handlers";

    /**
     * Protocol token of HTTP/1.0. parseProtocol first dispatches on the last character of the
     * request's third word, then compares all the other characters against this constant.
     */
    public static final String 						PROTOCOL_HTTP_1_0					= "HTTP/1.0";

    /**
     * Status lines are written from these prebuilt UTF-8 bytes, so no encoding happens per
     * response. For these ASCII strings UTF-8 gives one byte per character.
     */
    private static final byte[] PROTOCOL_HTTP_1_0_BYTES =
        PROTOCOL_HTTP_1_0.getBytes(pUseEncoding.CHARSET_UTF_8);
    
    public static final String 						PROTOCOL_HTTP_1_1					= "HTTP/1.1";

    private static final byte[] PROTOCOL_HTTP_1_1_BYTES =
        PROTOCOL_HTTP_1_1.getBytes(pUseEncoding.CHARSET_UTF_8);
    
    /**
     * CRLF ends the status line and every header line, and on its own it ends the header block.
     * The chunked output stream also frames each chunk with it.
     */
    public static final String 						PROTOCOL_EMPTY_LINE					= "\r\n";
    
    /**
     * Written between a header name and its value, so every header goes out as "Name: value"
     * followed by CRLF.
     */
    private static final byte[] PROTOCOL_COLON_BYTES =
        ": ".getBytes(pUseEncoding.CHARSET_UTF_8);

    private static final byte[] PROTOCOL_EMPTY_LINE_BYTES =
        PROTOCOL_EMPTY_LINE.getBytes(pUseEncoding.CHARSET_UTF_8);
    
    /**
     * parseMethod returns these very instances when the request names a known method. It has no
     * branch for a leading C or T, so CONNECT and TRACE come back as fresh substrings with equal
     * text.
     */
    public static final String 						PROTOCOL_METHOD_CONNECT				= "CONNECT";
    public static final String 						PROTOCOL_METHOD_DELETE				= "DELETE";
    public static final String 						PROTOCOL_METHOD_GET					= "GET";
    public static final String 						PROTOCOL_METHOD_HEAD				= "HEAD";
    public static final String 						PROTOCOL_METHOD_OPTIONS				= "OPTIONS";
    public static final String 						PROTOCOL_METHOD_PATCH				= "PATCH";
    public static final String 						PROTOCOL_METHOD_POST				= "POST";
    public static final String 						PROTOCOL_METHOD_PUT					= "PUT";
    public static final String 						PROTOCOL_METHOD_TRACE				= "TRACE";
    
    /**
     * Id given to the transport-thread list when createThreadTransportTable builds it.
     */
    public static final String						LISTID_THREAD_CONNECTIONS			= "listid.threads.connections";
    public static final String						LISTID_THREAD_TRANSPORTS			= "listid.threads.transports";
    public static final String						LISTID_TRANSPORTS					= "listid.transports";

	/**
	 * Header names the connection writes itself. sendResponse skips the response's own
	 * content-length, connection, keep-alive, date, server and strict-transport-security entries,
	 * so each of these appears only once.
	 */
	private static final byte[] HEADER_NAME_CONTENT_LENGTH_BYTES =
		"Content-Length".getBytes(pUseEncoding.CHARSET_UTF_8);
	

	private static final byte[] HEADER_NAME_KEEP_ALIVE_BYTES =
		"Keep-Alive".getBytes(pUseEncoding.CHARSET_UTF_8);

	private static final byte[] HEADER_NAME_CONNECTION_BYTES =
		"Connection".getBytes(pUseEncoding.CHARSET_UTF_8);

	public static final byte[] HEADER_NAME_DATE_BYTES =
		"Date".getBytes(pUseEncoding.CHARSET_UTF_8);

	public static final byte[] HEADER_NAME_SERVER_BYTES =
			"Server".getBytes(pUseEncoding.CHARSET_UTF_8);

	public static final byte[] HEADER_NAME_STRICT_TRANSPORT_SECURITY_BYTES =
			"Strict-Transport-Security".getBytes(pUseEncoding.CHARSET_UTF_8);
	
    /**
     * Frames a response body in chunked transfer coding over another stream. Each block handed to
     * write(byte[],int,int) becomes one chunk (hex size, CRLF, data, CRLF) and is flushed at once;
     * finish() writes the closing zero-size chunk. One instance per connection is kept in
     * m_chunked_out and pointed at the socket stream through setOutputStream before each body.
     */
    private static class pChunkedTransferOutputStream extends OutputStream implements pDataUtil.pMutable {

    	private OutputStream m_out;
    	/**
    	 * Scratch space for the hex digits of a chunk size. With four bits per digit, a 32-bit
    	 * size needs at most 8 digits, so write never outgrows these 16 bytes.
    	 */
    	private byte[] m_hex 							= new byte[16];
    	
    	public pChunkedTransferOutputStream() {
    		super();
    	}
    	
    	/**
    	 * Must be set before write or finish. The same instance is rebound for each chunked body
    	 * the connection sends.
    	 */
    	public void setOutputStream(OutputStream p_out) {
    		m_out										= p_out;
    	}

        /**
         * Counts the digits val needs in base 2^shift. mag is the number of significant bits, and
         * the division rounds up, with at least one digit even for zero. For 300 (binary
         * 100101100), mag is 9 and (9 + 3) / 4 gives 3 digits. m_hex is grown only if the count
         * exceeds it.
         */
        private int prepareChunkSizeFormat(int val, int shift) {
            int mag									= Integer.SIZE - Integer.numberOfLeadingZeros(val);
            int chars								= Math.max(((mag + (shift - 1)) / shift), 1);
        	
    		if (chars > m_hex.length) {
    			m_hex								= new byte[chars];
    		}
    		
    		return chars;
        }

        /**
         * Fills buf right to left, lowest digit first. For 300 with shift 4: 300 & 15 is 12,
         * stored at index 2; 300 >>> 4 is 18, and 18 & 15 puts 2 at index 1; 18 >>> 4 is 1, at
         * index 0; val is then 0 and the loop stops. The unsigned shift makes val reach zero, and
         * charPos stops the loop once len digits are written.
         */
        private static void formatChunkSize(int val, int shift, byte[] buf, int offset, int len) {

        	int charPos = len;
            int radix = 1 << shift;
            int mask = radix - 1;
            do {
                buf[offset + (--charPos)] =
                        (byte)pIntegerUtil.DIGITS[val & mask];
                val >>>= shift;
            } while (val != 0 && charPos > 0);
        }
        
    	@Override
    	public void write(byte[] p_buf) throws IOException {
    		write(p_buf, 0, p_buf.length);
    	}
    	
    	/**
    	 * Empty writes are dropped, because a chunk of size zero would tell the client the body
    	 * had ended. Each non-empty call becomes exactly one chunk and is flushed, so data reaches
    	 * the peer chunk by chunk. Example: writing the 5 bytes hello sends 5, CRLF, hello, CRLF.
    	 */
    	@Override
    	public void write(byte p_buf[], int p_off, int p_len) throws IOException {
    		if (p_len > 0) {
    			int chars							= prepareChunkSizeFormat(p_len, 4);
    			
    			formatChunkSize(p_len, 4, m_hex, 0, chars);
    			
    			m_out.write(m_hex, 0, chars);
    			
    			writeEmptyLine();

    			m_out.write(p_buf, p_off, p_len);
    			
    			writeEmptyLine();
    			
    			flush();
    		}
    	}

		/**
		 * Writes the number 0 in base 10 and a CRLF for the size line, then a CRLF that closes the
		 * empty trailer section. The result, 0 CRLF CRLF, tells the client the body is complete.
		 * It is called once, after the whole body, including any gzip trailer, has passed through
		 * write.
		 */
		public void finish() throws IOException {
			
			pOutputStreamUtil.write(m_out, 0, 10);

			writeEmptyLine();
			writeEmptyLine();

			flush();
		}
		
		private void writeEmptyLine() throws IOException {
			m_out.write(PROTOCOL_EMPTY_LINE_BYTES, 0, PROTOCOL_EMPTY_LINE_BYTES.length);
		}

		@Override
		public void write(int b) throws IOException {
			m_out.write(b);
		}
    }
    
	/**
	 * Thread type made by the pool factories, so that every pool worker owns its own RFC 1123 and
	 * JSON date formatters. formatDate and formatDateToBytes find them through
	 * Thread.currentThread(), instead of building a formatter per response or sharing one across
	 * threads.
	 */
	public static class pWorkerThread extends Thread implements pJSONObjectBuilder.pHasJSONDateFormat {

		/**
		 * Formatter for Date headers. It belongs to one worker, so it is never used by two threads
		 * at once.
		 */
		private pRFC1123DateFormat									m_format 			=
				new pRFC1123DateFormat();
		
		private pDateUtil.pDateTimeFormat 							m_data_format_date_json;
		
		public pWorkerThread(ThreadGroup threadGroup, Runnable r) {
			super(threadGroup, r);	
		}

		public pRFC1123DateFormat getDateFormat() {
			return m_format;
		}

		/**
		 * Built on first use and kept for the life of the thread. Only the owning thread reaches
		 * it through currentThread, so no lock is taken.
		 */
		@Override
		public pDateUtil.pDateTimeFormat getJSONDateFormat() {
			if (m_data_format_date_json == null) {
				m_data_format_date_json = new pDateUtil.pDateTimeFormat_JSON_Short();
			}
			
			return m_data_format_date_json;
		}
	}

    /**
     * One listening endpoint of the server. When built from a port and host, it opens its
     * ServerSocket lazily in getServerSocket and drops it again in close(). When built around a
     * caller's ServerSocket, it never closes or replaces that socket. m_flag_started is set by the
     * server's start(pTransport) and cleared by close().
     */
    public static class pTransport implements pCanEnable, pString.pHasLongString {

        /**
         * Listening socket. It is null until getServerSocket binds it, and null again after
         * close() for a socket this object owns.
         */
        private ServerSocket											m_data_socket;

        private boolean													m_flag_started 					= false;

        /**
         * Port to bind. 0 asks the system for a free port, which getPort then reads back from the
         * bound socket.
         */
        private int														m_data_port						= 0;
        
        /**
         * Host to bind to, as given. createAddress handles null and ${loopback}.
         */
        private String													m_data_host;

        /**
         * True when the socket came from the caller. close() then leaves the socket open and
         * assigned, since this object does not own it.
         */
        private boolean													m_flag_user_socket				= false;

        /**
         * Enabled by default. Disabling closes the socket at once.
         */
        private boolean													m_flag_enabled					= true;

        /**
         * Owning server, used to read options and to name traces. It is null for a caller-owned
         * socket.
         */
        private pHTTPServer												m_data_server;

        
        public pTransport(pHTTPServer p_server, int p_port, String p_host) {
            m_data_server												= p_server;
            m_data_port													= p_port;
            m_data_host													= p_host;
        }

        /**
         * The server reference stays null here. Because m_data_socket is already set,
         * getServerSocket never reaches createServerSocket, which reads its options through the
         * server.
         */
        public pTransport(ServerSocket p_socket) {
            m_data_socket = p_socket;
            m_flag_user_socket = true;
        }

        /**
         * Closing a listening socket makes a thread blocked in its accept() fail with a
         * SocketException; that is how the transport thread's loop ends. An owned socket is
         * nulled, so a later getServerSocket binds a fresh one.
         */
        public void close() {
            if (!m_flag_user_socket) {
                if (m_data_socket != null) {
                	
                	try {
						m_data_socket.close();
					}
                	
					catch (IOException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(m_data_server.getName(), "Failed to close socket for transport: ", toString(), ex);
						}
					}
                }

                m_data_socket											= null;
            }

            m_flag_started 												= false;
        }

        
        /**
         * With port 0 the real port is only known after binding, so it is read from the socket. A
         * transport created with 0 and bound to 49152 reports 49152; before binding it reports 0.
         */
        public int getPort() {
        	if (m_data_port == 0 && m_data_socket != null) {
        		return m_data_socket.getLocalPort();
        	}
        	
        	else {
        		return m_data_port;
        	}
        }

        
        /**
         * For a port-0 transport this is the bound address's toString, which has the form
         * name/address. Otherwise it is the configured host as given, possibly null.
         */
        public String getHost() {
        	if (m_data_port == 0 && m_data_socket != null) {
        		return m_data_socket.getInetAddress().toString();
        	}
        	
        	else {
        		return m_data_host;
        	}
        }        
        
        
        public pHTTPServer getServer() {
            return m_data_server;
        }

        
        /**
         * The literal ${loopback} selects the loopback address. Anything else goes to
         * InetAddress.getByName, which also yields a loopback address for a null or empty host, so
         * such a transport listens on loopback only. Lookup failures are logged and rethrown, so
         * the transport fails to start.
         */
        public InetAddress createAddress() throws Exception {
        	
        	try {
        		if ("${loopback}".equals(m_data_host)) {
        			return InetAddress.getLoopbackAddress();
        		}
        		
        		else {
        			return InetAddress.getByName(m_data_host);
        		}
        	}
        	
        	catch (Exception ex) {
        		if (pStaticTraceImpl.isErrorEnabled()) {
        			pStaticTraceImpl.error("HTTP Server", "Failed to get address: ", m_data_host, ex);
        		}
        		
        		throw ex;
        	}
        }
        
        
        /**
         * Binds at once in the ServerSocket constructor with the configured backlog. A port
         * already in use therefore fails here, during start(pTransport), not at accept time.
         */
        protected ServerSocket createServerSocket() throws Exception {
            int i_backlog = m_data_server.m_cmdline.UARG_SERV_SO_BACKLOG.getValue(m_data_server);

            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getServer().getName(), "Creating server socket with backlog: ", pString.toString(i_backlog));
            }
            
           ServerSocket i_socket = new ServerSocket(m_data_port, i_backlog, createAddress());
            
           if (pStaticTraceImpl.isDebugEnabled()) {
        	   pStaticTraceImpl.debug(getServer().getName(), "Server socket:\n", pString.addPrefix(pServerSocketUtil.toString(i_socket), "\t"));
           }	
           
            return i_socket;
        }

        /**
         * Creates and binds the socket on the first call and returns the same socket afterwards.
         * start(pTransport) calls it before the listener thread exists, and init calls it for a
         * plain transport so that the server name can show the real port.
         */
        public ServerSocket getServerSocket() throws Exception {
            if (m_data_socket == null) {
                m_data_socket											= createServerSocket();
            }

            return m_data_socket;
        }

        
        /**
         * Disabling closes the socket at once, which ends a blocked accept. Enabling does not
         * reopen it; that happens on the next getServerSocket.
         */
        @Override
        public void setEnabled(boolean p_set) {
            m_flag_enabled												= p_set;

            if (!isEnabled()) {
                close();
            }
        }

        
        @Override
        public boolean isEnabled() {
            return m_flag_enabled;
        }

        /**
         * Multi-line description for the manager view. Before binding it shows the configured
         * port; afterwards it shows the socket's own description, using the SSL form for TLS
         * sockets.
         */
        @Override
        public String toLongString() {
        	pBaseStringBuilder i_result									= new pBaseStringBuilder();
        	
        	i_result.append("enabled: ");
        	i_result.append(isEnabled());
        	
        	if (m_data_socket == null) {
            	i_result.append("\nport: ");
            	i_result.append(m_data_port);
        	}
        	
        	else if (m_data_socket instanceof SSLServerSocket) {
            	i_result.append("\nsocket: \n");
            	pString.addPrefix(i_result, pSSLServerSocketUtil.toString((SSLServerSocket) m_data_socket), "\t");
        	}
        	
        	else {
            	i_result.append("\nsocket: \n");
            	pString.addPrefix(i_result, pServerSocketUtil.toString(m_data_socket), "\t");
        	}
        	
        	return i_result.toString();
        }
        
        /**
         * Short name used in thread names and traces. A thread name built from it when the
         * transport thread is created keeps whatever port was known at that time.
         */
        @Override
        public String toString() {
        	if (m_data_socket instanceof SSLServerSocket) {
        		return pStringUtil.concat("HTTPS Transport on port ", getPort());
        	}
        	
            return pStringUtil.concat("HTTP Transport on port ", getPort());
        }
    }


    /**
     * Transport whose socket speaks TLS. createServerSocket builds a key manager from a keystore
     * file, or from a temporary keystore generated for this start, and creates an SSLContext for
     * the configured protocol. It then binds an SSLServerSocket, narrows the enabled protocols and
     * cipher suites, and applies the session and client-auth options.
     */
    public static class pSSLTransport extends pTransport  {

        public pSSLTransport(pHTTPServer p_server, int p_port, String p_host) {
            super(p_server, p_port, p_host);
        }

        @Override
        protected ServerSocket createServerSocket() throws Exception {
        	// getPort returns the configured port here, because no TLS socket is assigned yet.
        	// With port 0 the socket binds a free port.
        	int i_port = getPort();
         
            pHTTPServer i_server = getServer();
        	// Registers the legacy JSSE provider. Security.addProvider leaves the list unchanged
        	// and returns -1 when a provider of that name is already installed, so repeated starts
        	// do not add duplicate entries.
        	Security.addProvider(new Provider());
        	KeyManagerFactory         kmf =
        		      KeyManagerFactory.getInstance("SunX509");

        	String i_jks_filename = i_server.m_cmdline.UARG_SSL_JKS.getValueAsString(i_server);
        	
        	// The keystore file is used only when ssl-auto is off and a valid file name is given.
        	// In every other case a temporary keystore is generated in the branch below.
        	if (!i_server.m_cmdline.UARG_SSL_AUTO.getValue(i_server) && pString.isValid(i_jks_filename)) {
        		
        		
                KeyStore              keystore;
                String i_provider = i_server.m_cmdline.UARG_SSL_JKS_PROVIDER.getValue(i_server);

                // An empty provider, or the word Default in any case, means the platform's own
                // provider lookup for the keystore type.
                if (pString.isValid(i_provider) && !pString.equalsIgnoreCase(i_provider, "Default")) {
                	keystore = KeyStore.getInstance(
                		i_server.m_cmdline.UARG_SSL_JKS_TYPE.getValue(i_server), 
                			i_provider
                );
                }
                
                else {
                	keystore = KeyStore.getInstance(
                        	i_server.m_cmdline.UARG_SSL_JKS_TYPE.getValue(i_server)
                        );
                }

                File i_file_jks = i_server.m_cmdline.UARG_SSL_JKS.getValue(i_server);

                pUnix.checkFileExists(i_file_jks);
                
                keystore.load(
                	new FileInputStream(i_file_jks),
                   i_server.m_cmdline.UARG_SSL_JKS_PWD.getValue(i_server).toCharArray()
                );

                // Aliases are copied into a list before deletion, so the enumeration is not
                // changed while it is walked. Deleting entries changes only the keystore loaded in
                // memory, not the file, and leaves only the named key for the key manager to
                // offer. Alias names are compared ignoring case.
                if (i_server.m_cmdline.UARG_SSL_KEY_NAME.valueIsSet()) {
                	// Only the named key is offered
                	for (String i_alias: Collections.list(keystore.aliases())) {
                		if (!i_alias.equalsIgnoreCase(i_server.m_cmdline.UARG_SSL_KEY_NAME.getValue())) {
                			keystore.deleteEntry(i_alias);
                		}
                	}
                }

                // The key password unlocks the private key entries left in the keystore; the
                // keystore password was used only to read the file.
                kmf.init(keystore, i_server.m_cmdline.UARG_SSL_KEY_PWD.getValue(i_server).toCharArray());
            }
        	
        	else {
                KeyStore              keystore;
                
                keystore										= KeyStore.getInstance("JKS");
                
                if (pStaticTraceImpl.isDebugEnabled()) {
                	pStaticTraceImpl.debug(i_server.getName(), "Creating default server identity (private and public key)...");
                }
                
                // A random password protects the generated keystore. It exists only in this
                // method, where it both loads the keystore and unlocks its key.
                String i_pwd = pUUIDUtil.toString(UUID.randomUUID());
                String i_cname = i_server.m_cmdline.UARG_SSL_AUTO_CNAME.getValue(i_server);
                
                // The certificate's common name is the ssl-auto-cname option when it is valid,
                // otherwise the host option.
                File i_file = pKeystoreUtil.createTempKeystoreFile(
                		pString.isValid(i_cname) ? i_cname : i_server.m_cmdline.UARG_HOST.getValue(i_server),
                				i_server.m_cmdline.UARG_SSL_AUTO_DNAME.getValue(i_server),
                				i_server.m_cmdline.UARG_SSL_AUTO_SAN.getValue(i_server),
                				i_pwd
                		);
                
                keystore.load(
                	new FileInputStream(i_file),
                	i_pwd.toCharArray()
                );
                
                kmf.init(keystore, i_pwd.toCharArray());
            }
           
        	
        	// The protocol name comes from ssl-protocol. With null trust managers and a null
        	// random source, SSLContext.init uses the installed default trust managers and a
        	// default secure random.
        	SSLContext sslc = SSLContext.getInstance(i_server.m_cmdline.UARG_SSL_PROTOCOL.getValue(i_server));

        	sslc.init(kmf.getKeyManagers(), null, null);
        	ServerSocketFactory ssf = sslc.getServerSocketFactory();
        	
        	 int i_backlog = i_server.m_cmdline.UARG_SERV_SO_BACKLOG.getValue(i_server);

        	 if (pStaticTraceImpl.isDebugEnabled()) {
                 pStaticTraceImpl.debug(i_server.getName(), "Creating server socket with backlog: ", pString.toString(i_backlog));
             }
        	
        	// Bound with the same backlog and address rules as a plain transport.
        	SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket(
        			i_port,
        			i_backlog,
        			createAddress()
        	);
        
        	pSSLServerSocketUtil.setSSLContext(serverSocket, sslc);
        	
        	prepareEnabledSSLProtocols(i_server, serverSocket);
    		prepareSSLEnabledCiphers(i_server, serverSocket);
    		
    		// These socket flags are changed only when the option was given; otherwise the socket
    		// keeps its own defaults.
    		if (i_server.m_cmdline.UARG_SSL_SESSION_CREATION.valueIsSet()) {
    			serverSocket.setEnableSessionCreation(i_server.m_cmdline.UARG_SSL_SESSION_CREATION.getValue());
    		}
    		
    		if (i_server.m_cmdline.UARG_SSL_REQUIRE_CLIENT_AUTH.valueIsSet()) {
    			serverSocket.setNeedClientAuth(i_server.m_cmdline.UARG_SSL_REQUIRE_CLIENT_AUTH.getValue());
    		}
    		
    		if (pStaticTraceImpl.isDebugEnabled()) {
            	pStaticTraceImpl.debug(i_server.getName(), "Created SSL Server Socket: \n", pString.addPrefix(pSSLServerSocketUtil.toString(serverSocket), "\t"));
            }
    		
    		return serverSocket;
        }
        
        /**
         * Any of these arguments, compared ignoring case, clears the enabled list before later
         * arguments are applied.
         */
        private static final String[] DISABLE_ALL = new String[] { "NONE", "-ALL", "-*" };

		/**
		 * Applies the ssl-enabled-cipher arguments in order to the socket's currently enabled
		 * suites. A DISABLE_ALL token empties the list, -pattern removes every matching entry, a
		 * pattern with wildcards adds the matching suites from the list as it was on entry, and a
		 * plain name is appended. Example: enabled A and B with arguments NONE then A gives just
		 * A. With no arguments the socket is left untouched.
		 */
		private void prepareSSLEnabledCiphers(pHTTPServer i_server, SSLServerSocket serverSocket) {
			String[] i_enabled_ciphers = i_server.m_cmdline.UARG_SSL_ENABLED_CIPHERS.getValues(i_server);
			
			if (i_enabled_ciphers != null && i_enabled_ciphers.length > 0) {
				String[] i_suites		= serverSocket.getEnabledCipherSuites();
				ArrayList<String> i_ciphers	=  new ArrayList<String>(i_suites == null ? 0 : i_suites.length);
				
				if (i_suites != null) {
					for (String i_cipher : i_suites) {
						i_ciphers.add(i_cipher);
					}
				}
				
				for (String i_arg : i_enabled_ciphers) {
					if (pString.equalsIgnoreCase(i_arg, DISABLE_ALL)) {
						i_ciphers.clear();
					}
					
					else if (i_arg.startsWith("-")) {
						// The matcher is built from the argument without its leading dash, so
						// -*CBC* removes the entries matching *CBC*.
						pStringMatcher i_matcher = pDefaultStringMatcher.getDefaultInstance(i_arg,1, i_arg.length(), true);
						
						// Matches are collected first and removed afterwards, because removing
						// inside the for-each over the same list would throw
						// ConcurrentModificationException.
						ArrayList<String> i_remove = new ArrayList<String>();
						for (String i_cipher : i_ciphers) {
							if (i_matcher.matches(i_cipher)) {
								i_remove.add(i_cipher);
							}
						}
						
						for (String i_cipher : i_remove) {
							i_ciphers.remove(i_cipher);
						}
					}
					
					else if (pDefaultStringMatcher.containsWildcards(i_arg)) {
						// Wildcard additions draw from i_suites, the enabled list taken before any
						// argument ran. A pattern can therefore only bring back suites the socket
						// had enabled at the start.
						pStringMatcher i_matcher = pDefaultStringMatcher.getDefaultInstance(i_arg, true);
						
						for (String i_cipher : i_suites) {
							if (i_matcher.matches(i_cipher)) {
								i_ciphers.add(i_cipher);
							}
						}
					}
					
					else {
						i_ciphers.add(i_arg);
					}
				}

				serverSocket.setEnabledCipherSuites(i_ciphers.toArray(pString.STRINGS_EMPTY_ARRAY));			}
		}

		/**
		 * Same ordered rules as for ciphers, but without wildcard additions. A DISABLE_ALL token
		 * clears, -pattern removes matches, and any other argument is appended as a protocol name.
		 * Example: enabled TLSv1.2 and TLSv1.3 with the argument -TLSv1.2 leaves TLSv1.3.
		 */
		private void prepareEnabledSSLProtocols(pHTTPServer i_server, SSLServerSocket serverSocket) {
			String[] i_enabled_protocols = i_server.m_cmdline.UARG_SSL_ENABLED_PROTOCOLS.getValues(i_server);
			
			if (i_enabled_protocols != null && i_enabled_protocols.length > 0) {
				String[] i_pts		= serverSocket.getEnabledProtocols();
				ArrayList<String> i_protocols	=  new ArrayList<String>(i_pts == null ? 0 : i_pts.length);
				
				if (i_pts != null) {
					for (String i_pt : i_pts) {
						i_protocols.add(i_pt);
					}
				}
				
				for (String i_arg : i_enabled_protocols) {
					if (pString.equalsIgnoreCase(i_arg, DISABLE_ALL)) {
						i_protocols.clear();
					}
					
					else if (i_arg.startsWith("-")) {
						pStringMatcher i_matcher = pDefaultStringMatcher.getDefaultInstance(i_arg,1, i_arg.length(), true);
						
						ArrayList<String> i_remove = new ArrayList<String>();
						for (String i_pt : i_protocols) {
							if (i_matcher.matches(i_pt)) {
								i_remove.add(i_pt);
							}
						}
						
						for (String i_pt : i_remove) {
							i_protocols.remove(i_pt);
						}
					}
					
					else {
						i_protocols.add(i_arg);
					}
				}
				
				serverSocket.setEnabledProtocols(i_protocols.toArray(pString.STRINGS_EMPTY_ARRAY));			}
		}
    }

    
    public static class pList_HTTPServer_Transport extends pArrayList<pTransport>  {

		public pList_HTTPServer_Transport(String p_id, String p_tostring) {
			super(p_id, p_tostring);
		}
    }


    
    /**
     * Per-server response options, read by sendResponse and createResponseHeader on every
     * response, so a change applies from the next response on. Strict-Transport-Security is off by
     * default. When it is on, a valid value is added as that header.
     */
    public static class pConfig {

		private boolean		m_flag_header_hsts_enabled = false;

		private String		m_data_header_hsts = pHTTPMessageHeader.HEADER_VALUE_STRICT_TRANSPORT_SECURITY_DEFAULT;

		public boolean isHSTSHeaderEnabled() {
    		return m_flag_header_hsts_enabled;
    	}

    	public void setHSTSHeaderEnabled(boolean p_set) {
    		m_flag_header_hsts_enabled = p_set;
    	}
    	
    	public String getHSTSHeaderValue() {
    		return m_data_header_hsts;
    	}

    	public void setHSTSHeaderValue(String p_value) {
    		m_data_header_hsts = p_value;
    	}
    }



	/**
	 * Stack of finished connection objects that create() hands out again, last in first out. It
	 * has no lock of its own: push and pop are called only while the owning transport thread's
	 * write lock is held.
	 */
	private static class pThread_Transport_RecycleList {

        private final ArrayList<pClientConnection>	m_recycle 						= new ArrayList<pClientConnection>();
        
        
        public void push(pClientConnection p_connection) {
        	m_recycle.add(p_connection);
        }
        
        
        public pClientConnection pop() {
        	// Returns null when empty, which tells create() to build a new connection object.
        	return (m_recycle.size() > 0 ? m_recycle.remove(m_recycle.size() - 1) : null);
        }
	}
    
    
    /**
     * Listener thread for one transport. It blocks in accept() and drops sockets whose peer is
     * blacklisted but not whitelisted. For each accepted socket it takes a recycled or new
     * connection object, initialises it with a running number, the socket and the accept time, and
     * starts it. The loop ends when this thread is disabled, when the listening socket is closed,
     * or on any other accept failure.
     */
    public class pThread_Transport extends Thread implements pObject.pCanDispose, pCanEnable {

    	/**
    	 * Connection type created by this listener. The finally in run hands the object back
    	 * through remove even when handling throws, so m_threads holds only running connections.
    	 */
    	private class pMyClientConnection extends pClientConnection implements pString.pHasLongString {
    		
    		@Override
    		public void run() {
    			try {
    				super.run();
    			}
    			
    			finally {
    				remove(this);
    			}
    		}
    		
            @Override
			public String toLongString() {
            	pBaseStringBuilder i_result										= new pBaseStringBuilder();
            	
            	i_result.append("name: ");
            	i_result.append(getName());
            	i_result.append("\ntransport thread: ");
            	i_result.append(pThread_Transport.this);
            	i_result.append("\nsocket:\n");
            	pString.addPrefix(i_result, pSocketUtil.toString(getRemoteSocket()), "\t");
            	
            	return i_result.toString();
			}    		
    	}
    	
        private pTransport 										m_data_transport;
        private boolean											m_flag_enabled						= true;
        
        /**
         * Connections of this transport that are currently running. m_lock_threads guards every
         * add and remove.
         */
        private final ArrayList<pClientConnection>				m_threads  							= new ArrayList<pClientConnection>();
        private final ReentrantReadWriteLock					m_lock_threads						= new ReentrantReadWriteLock();
        
        private final pThread_Transport_RecycleList				m_recycle							= new pThread_Transport_RecycleList();
        
        /**
         * Runs in the server's thread group and takes the server's daemon flag. It then registers
         * itself in the server's transport-thread list, creating that list if needed, under the
         * server's monitor.
         */
        public pThread_Transport(pTransport p_transport) {
            super(pHTTPServer.this.m_data_thgroup, pStringUtil.concat(pHTTPServer.this.getName(), ": ", p_transport.toString()));

            m_data_transport = p_transport;
            setDaemon(pHTTPServer.this.isDaemon());
            
            synchronized (pHTTPServer.this) {
            	pHTTPServer.this.createThreadTransportTable();

            	pHTTPServer.this.m_data_threads_transport.addElement(this);
            }
        }

        public void dispose() {
            m_data_transport = null;
        }


        /**
         * An accept timeout of 0 means unlimited, so accept blocks until a client connects or the
         * socket is closed. A failure to set it is logged, and the loop still runs.
         */
        public void run() {
        	
        	// Running number given to each accepted connection as its id. It wraps to 0 before
        	// reaching Integer.MAX_VALUE.
        	int i_connection_count											= 0;
        	// Remembers that the last accept timed out, so the "waiting" debug line is not
        	// repeated after each timeout.
        	boolean i_timeout												= false;

        	try {
				m_data_transport.getServerSocket().setSoTimeout(0);
			}
        	
        	catch (Exception ex) {
	    		if (pStaticTraceImpl.isErrorEnabled()) {
	    			pStaticTraceImpl.error(getName(), "Failed to set SO timeout on connection...", ex);
	    		}
			}
        	
            while (isEnabled()) {

               	Socket i_connection 										= null;
                
               	try {

                	if (!i_timeout && pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.debug(getName(), "Waiting for next connection...");
                	}
                	
                	i_timeout												= false;
                	
                    i_connection											= m_data_transport.getServerSocket().accept();
                    
                    // The accept time is taken before filtering and before the connection starts,
                    // so the connection can report how long it waited before its thread ran.
                    long i_now												= System.currentTimeMillis();
                    
                    // A socket that arrives after this thread was disabled is closed unanswered,
                    // and the loop ends.
                    if (isEnabled()) {
                    	
                        if (this.accept(i_connection)) {
        	            	pClientConnection i_thread						= create();
        	                
        	                i_thread.init(
        	                		i_connection_count, 
        	                		i_connection, 
        	                		pStringUtil.concat(this.getName(), " Connection ", i_connection_count), 
        	                		i_now
        	                );

        	                i_thread.start();

        	                // Wraps before the increment could overflow: after id
        	                // Integer.MAX_VALUE - 1 the next id is 0, so ids stay non-negative.
        	                if (i_connection_count >= Integer.MAX_VALUE - 1) {
        	                	i_connection_count=0;
        	                }
        	                
        	                else {
        	                	i_connection_count++;
        	                }
                        }
                    }
                    
                    else {
                    	pCloseableUtil.close(i_connection, getName(), "Socket Connection");
                    	break;
                    }
                }
               	
               	catch (SocketTimeoutException ex) {
               		i_timeout = true;
               	}
               	
               	catch (SocketException ex) {
                    // Stopping closes the listening socket, which throws here. The exception is
                    // logged only when both this thread and the transport are still enabled, so a
                    // normal stop stays quiet. Either way the loop ends.
                    if (isEnabled() && m_data_transport.isEnabled()) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(this.getName(), "Failed to accept new connections", ex);
                        }
                    }

                    break;
                }
                
                catch (Exception ex) {
                    if (isEnabled()) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(this.getName(), "Failed to accept new connection", ex);
                        }
                    }

                    break;
                }
            }

            if (pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(getName(), "Closed connection listener");
            }
        }

        
        protected boolean accept(Socket i_connection) {

        	if (pHTTPServer.this.m_data_host_blacklist.size() > 0) {

        		String i_remote_host = null;

        		SocketAddress i_remote = i_connection.getRemoteSocketAddress();

        		if (i_remote instanceof InetSocketAddress) {
        			i_remote_host = ((InetSocketAddress) i_remote).getHostName();
        			String i_remote_address = ((InetSocketAddress) i_remote).getAddress().getHostAddress();

        			// When the host name is not valid under pString.isValid, the socket is
        			// accepted without matching.
        			if (pString.isValid(i_remote_host)) {
        				for (pStringMatcher i_bmatcher : pHTTPServer.this.m_data_host_blacklist) {
        					if (i_bmatcher.matches(i_remote_host) || i_bmatcher.matches(i_remote_address)) {
                				if (pHTTPServer.this.m_data_host_whitelist.size() > 0) {
                					for (pStringMatcher i_wmatcher : pHTTPServer.this.m_data_host_whitelist) {
                						if (i_wmatcher.matches(i_remote_host) || i_wmatcher.matches(i_remote_address)) {
                							return true;
                						}
                					}
                				}
            					
            					if (pStaticTraceImpl.isErrorEnabled()) {
            						pStaticTraceImpl.error(this.getName(), "Address in blacklist, connection closed: ", i_remote_host);
            					}
            					
            					pCloseableUtil.close(i_connection, getName(), "Socket Connection");
                				return false;
        					}
        				}
        			}
        		}
        	}
        	
			return true;
		}

        
		/**
		 * Reuses a finished connection object when one is available, otherwise builds a new one,
		 * and records it as running. The write lock is needed because remove runs on connection
		 * threads at the same time.
		 */
		private pClientConnection create() {
			
			this.m_lock_threads.writeLock().lock();
			
			try {
				
				pClientConnection i_connection = m_recycle.pop();
				
				if (i_connection == null) {
					i_connection = new pMyClientConnection();
				}
				
				m_threads.add(i_connection);
				
				return i_connection;
			}
			
			finally {
				this.m_lock_threads.writeLock().unlock();
			}
		}

		/**
		 * Called from the connection's own thread when its run ends. Moves the object from the
		 * running list to the recycle stack under the same lock that create uses.
		 */
		private void remove(pClientConnection p_connection) {
			
			this.m_lock_threads.writeLock().lock();
			
			try {
				m_threads.remove(p_connection);
				m_recycle.push(p_connection);
			}
			
			finally {
				m_lock_threads.writeLock().unlock();
			}
		}

		/**
		 * Blocks until this transport's connections have ended, checking once a second. From the
		 * twelfth pass, about 11 seconds in, each remaining connection's socket is closed, so its
		 * blocked read fails and its run ends. The list is walked without the lock, so a
		 * concurrent add or remove can throw ConcurrentModificationException; the empty catch
		 * absorbs it, and the next pass tries again.
		 */
		public void prepareForShutdown() {
    		int i = 0;

			while (m_threads.size() > 0) {
                try {
                	for (pClientConnection i_thread_connection : m_threads) {
                        if (i == 0 && pStaticTraceImpl.isInfoEnabled()) {
                            pStaticTraceImpl.info(pHTTPServer.this.getName(), "Waiting for ", getName(), " to close...");
                        }
                        
                        if (i > 10) {
                        	i_thread_connection.close();
                        }
                	}
                }
                
                catch (Exception e) {
                	
                }

                try {
					Thread.sleep(1000);
				}
                
				catch (InterruptedException ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(getName(), "Thread interrupted: transport stop", ex);
					}
				}
                
               i++;
            }			
		}
        
        public void setEnabled(boolean p_set) {
            m_flag_enabled = p_set;
        }

        public boolean isEnabled() {
            return m_flag_enabled;
        }
    }
    
    
    public static class pList_Thread_Transport extends pArrayList<pThread_Transport>  {
    	
		public pList_Thread_Transport(String p_id, String p_tostring) {
			super(p_id, p_tostring);
		}
    }
    
    /**
     * Serves one accepted socket. run reads requests one after another (request line, header
     * lines, optional body), passes each to the server's handle, and writes the response. It stops
     * when the client or the response asks to close, or when an error occurs. Objects are reused
     * after init(), so per-connection fields are reset there or overwritten before use, while
     * buffers such as m_message_buffer and m_line persist across connections.
     */
    public class pClientConnection implements Runnable {

    	/**
    	 * Decodes a chunked request body. When a read finds no chunk buffered, it reads a whole
    	 * chunk from the connection and passes it to the server's payload handlers. The chunk is
    	 * then copied out over one or more reads. End of body is signalled by returning 0, not -1;
    	 * readRequestBody stops on 0.
    	 */
    	private class pChunkedTransferInputStream extends pSingleThreadBufferedInputStream {

    		private boolean m_flag_closed = false;
    		private byte[] m_data_chunk;
    		private int m_data_chunk_length = 0, m_data_chunk_offset = 0;
    		private long m_data_total = 0;
    		private final pHTTPMessage_Request m_data_request;
    		private final pHTTPServer m_data_handler;

    		public pChunkedTransferInputStream(InputStream in, pHTTPMessage_Request p_request, pHTTPServer p_handler) {
    			super(in);

    			m_data_request = p_request;
    			m_data_handler = p_handler;
    		}

    		/**
    		 * Only marks the decoder closed. The socket stream underneath stays open, so the
    		 * connection can read the next request.
    		 */
    		@Override
			public void close() {                    			    			
    			m_flag_closed = true;
    		}

    		/**
    		 * Reads the size line in hex, at most 1024 characters. A size of 0 marks the last
    		 * chunk: trailer lines are read up to the empty line, and 0 is returned. A size beyond
    		 * what the entity limit still allows fails; with a limit of 1000 and 900 bytes already
    		 * read, a chunk of 200 exceeds the remaining 100. Every failure becomes an
    		 * IOException, which run answers with 400.
    		 */
    		@Override
    		public int read(byte b[], int off, int len) throws IOException {
            	        		
    			if (m_flag_closed) {
                        throw new IllegalStateException("input stream is closed");
    			}
    			
    			if (m_data_chunk == null) {
    				
    				try {

    					pBaseStringBuilder i_line = pClientConnection.this.readLine(in, 1024);
    					int n = pIntegerUtil.parsePositiveInt(i_line, 0, i_line.length(), 16);
    					
    		    		if (n == 0) {
    		    			// The last chunk: read the trailer lines up to the empty line that ends the body
    		    			while ((i_line = pClientConnection.this.readLine(in, 1024)) != null && i_line.length() > 0);
    		    			return 0;
    		    		}
    		    		
    		    		if (n < 0) {
    		    			throw new Exception("Invalid chunk size: " + n);
    		    		}
    		    		
    		    		// A limit of 0 or less disables the check. The subtraction uses the long
    		    		// m_data_total, so i_max - m_data_total cannot overflow.
    		    		int i_max = pHTTPServer.this.m_data_entity_maxsize;
    		    		
    		    		if (i_max > 0 && n > i_max - m_data_total) {
    		    			throw new Exception("Chunked request entity exceeds maximum size: " + i_max);
    		    		}
    		    		
    					m_data_chunk_length = n;
    					m_data_chunk_offset = 0;
    					
    					// Read until the whole chunk is there, in pieces that grow with what arrives, not with the size the client names
    					m_data_chunk = in.readNBytes(m_data_chunk_length);
    					// readNBytes returns fewer bytes than asked only when the stream has
    					// ended, so a short result means the client closed mid-chunk.
    					n = m_data_chunk.length;

    					if (n != m_data_chunk_length) {
    						throw new Exception("Failed to read " + m_data_chunk_length + " for chunk: read only: " + n);
    					}

    					m_data_total += n;

    					// Consumes the CRLF that follows the chunk data; its content is not
    					// checked.
    					i_line = pClientConnection.this.readLine(in, 1024);

    					if (pClientConnection.this.m_flag_debug) {
    						pStaticTraceImpl.debug(pClientConnection.this.getName(), "Chunk: ", new String(m_data_chunk));
    					}
    					
    					// Handler exceptions are logged and swallowed, so one payload handler that
    					// throws does not stop the body from being read.
    					if (m_data_request != null && m_data_handler != null) {    							
    						try {
    							m_data_handler.handleBodyChunk(m_data_request, m_data_chunk);
    						}
    						
    						catch (Throwable e) {
    							if (pStaticTraceImpl.isErrorEnabled()) {
    								pStaticTraceImpl.error(pClientConnection.this.getName(), "Failed to handle body chunk", e);
    							}
    						}
    					}

    				}

    				catch (Exception e) {
    					e.printStackTrace();
    					throw new IOException(e);
    				}
    			}
    			
    			// When the rest of the chunk fits, it is copied and the chunk is dropped, so the
    			// next read fetches a new one; the call then returns fewer bytes than asked.
    			// Example: a 10-byte chunk at offset 4 with len 128 copies 6 bytes and returns 6.
    			// Otherwise len bytes are copied and the offset advances.
    			if (m_data_chunk_offset + len >= m_data_chunk_length) {
    				int i_result = m_data_chunk_length - m_data_chunk_offset;

    				for (int i = 0; i < i_result; i++) {
    					b[off + i] = m_data_chunk[m_data_chunk_offset];
    					++m_data_chunk_offset;
    				}
    				
    				m_data_chunk = null;
    				
    				return i_result;
    			}
    			
    			for (int i = 0; i < len; i++) {
    				b[off + i] = m_data_chunk[m_data_chunk_offset];
    				++m_data_chunk_offset;
    			}

    			return len;
    		}
    	}

		/**
		 * Connection number as text, printed at the start of every access-log line.
		 */
		private String m_id;

        /**
         * Both streams wrap null streams until run and sendResponse point them at the socket. They
         * are final and reused for every connection this object serves.
         */
        private final pMutableBufferedInputStream m_in 						= new pMutableBufferedInputStream(pNullInputStream.DEFAULT);

        private final pMutableBufferedOutputStream m_out 					= new pMutableBufferedOutputStream(pNullOutputStream.DEFAULT);

        /**
         * Mirrors debug tracing and is refreshed per request. Error paths set it so that the
         * finally block traces the closing details.
         */
        private boolean m_flag_debug										= false;

        /**
         * Per-byte and per-request read limits in milliseconds, overwritten from the options in
         * prepareSocket. read, readLine and checkTimeout consult them only while
         * m_flag_detect_timeouts is set.
         */
        private long m_data_read_timeout_ms									= 400;
        private long m_data_read_req_timeout_ms								= 5000;

        /**
         * Cleared by init. While it is off, read and readLine rely on the socket timeout alone.
         */
        private boolean m_flag_detect_timeouts								= false;

        /**
         * Name prefix from the transport thread: its name, the word Connection and the running
         * number.
         */
        private String m_name_prefix;

        private String m_name;

        /**
         * A single buffer write in sendBody_Identity that takes longer than this many milliseconds
         * is logged at info level.
         */
        private final long m_data_write_buffer_time							= 100; 

        /**
         * 128 KiB buffer shared by body reading and streamed body sending on this connection.
         * Requests on one connection are handled in sequence, so only one of them uses it at a
         * time.
         */
        private final byte[] m_message_buffer								= new byte[128 * 1024];

        /**
         * Content-Length value for the response being written, or -1 when no Content-Length header
         * is sent.
         */
        private long m_response_header_content_length;

        /**
         * Keep-Alive header value timeout=N, built once per connection in prepareSocket from the
         * socket read timeout.
         */
        private byte[] m_header_keep_alive_default;

        private String m_remote_host;

        /**
         * Line buffer that readLine clears and returns, so any line returned earlier is
         * overwritten by the next readLine call. Text needed later must be copied out first, as
         * run does with the URI.
         */
        private final pBaseStringBuilder m_line								= new pBaseStringBuilder(128);

        /**
         * Time init ran. The closing trace reports the connection's lifetime against it.
         */
        private long m_date_start;

        /**
         * Set once the request line has been parsed into a request object. The access log shows
         * its difference from m_date_req_received.
         */
        private long m_date_req_created;

        /**
         * Set just after the request line has been read.
         */
        private long m_date_req_received;

        /**
         * When set, sendResponse logs the request and response at info level even without debug
         * tracing. It is set after a handler failure and for bodies over 5 MiB.
         */
        private boolean m_flag_trace;

        /**
         * Accept time passed in from the transport thread. run logs how long ago it was when the
         * connection starts.
         */
        private long m_date_connected;

        /**
         * Tokenizer state for the request line. pStringTokenizer.nextSubstring leaves the start
         * and end of the token it found at indexes 1 and 2, and run saves the method's bounds at 3
         * and 4 before the next call overwrites 1 and 2.
         */
        private final int[] m_request_parsing_data							= new int[5];

        /**
         * Built for the first chunked response and reused for later ones sent by this object.
         */
        private pChunkedTransferOutputStream m_chunked_out;
        
        public pClientConnection() {
        }

        /**
         * Builds and initialises in one step, as the transport thread does with new or recycled
         * objects.
         */
        public pClientConnection(int p_id, Socket p_connection, String p_name, long p_now) {
        	this();
        	
        	init(p_id, p_connection, p_name, p_now);
        }

        /**
         * Prepares a new or recycled object for another socket. Flags, the cached remote host and
         * the name are reset, so nothing from the previous connection shows up in traces, and the
         * name prefix and socket are replaced. getName rebuilds the name lazily with the new
         * remote port.
         */
        public void init(int p_id, Socket p_connection, String p_name, long p_now) {
            m_flag_debug 												= false;

            m_flag_detect_timeouts 										= false;

            m_remote_host 												= null;

            m_date_start 												= System.currentTimeMillis();

            m_flag_trace 												= false;

            m_id 														= pString.toString(p_id);

            m_name 														= null;
            m_name_prefix												= p_name;
            m_socket 													= p_connection;
            m_date_connected 											= p_now;
        }

        /**
         * With no pool (max threads 0 or less) each connection gets a new plain Thread. Such a
         * thread is not a pWorkerThread, so formatDate builds a new formatter on each call.
         * Otherwise the pool runs the connection.
         */
        public void start() {
        	
        	if (pHTTPServer.this.m_data_threads == null) {
        		new Thread(this).start();
        	}
        	
        	else {
        		pHTTPServer.this.m_data_threads.execute(this);
        	}
        }
        
        /**
         * Builds "prefix (remote port)" once per connection. It is synchronized because other
         * threads, such as the shutdown loops, may ask for the name while the connection thread
         * builds it.
         */
        public String getName() {
            synchronized (this) {
                if (m_name == null) 
                	m_name = pStringUtil.concat(m_name_prefix, " (", pString.toString(getRemoteSocket().getPort()), ")");

                return m_name;
            }
        }

        
        public pHTTPServer getHTTPServer() {
            return pHTTPServer.this;
        }

        
        /**
         * Closing the socket from another thread makes a blocked read in run fail. This is how
         * shutdown ends idle keep-alive connections.
         */
        public void close() {
            pCloseableUtil.close(m_socket, getName(),"Socket Connection");
        }

        private Socket m_socket;

        
        public Socket getRemoteSocket() {
            return m_socket;
        }

        
        public SocketAddress getRemoteSocketAddress() {
        	return getRemoteSocket().getRemoteSocketAddress();
        }

        
        /**
         * Null when the socket's address is not an IP address.
         */
        public InetSocketAddress getRemoteInetSocketAddress() {
            SocketAddress i_remote = getRemoteSocket().getRemoteSocketAddress();

            if (i_remote instanceof InetSocketAddress) {
            	return (InetSocketAddress) i_remote;
            }
            
            else {
                return null;
            }
        }

        
        /**
         * Cached after first use. getHostName may do a reverse name lookup, and a non-IP socket
         * address shows as ?.
         */
        public String getRemoteHost() {
            if (m_remote_host == null) {
                SocketAddress i_remote = getRemoteSocket().getRemoteSocketAddress();

                if (i_remote instanceof InetSocketAddress) {
                    m_remote_host = ((InetSocketAddress) i_remote).getHostName();
                }

                else {
                	m_remote_host = "?";
                }
            }

            return m_remote_host;
        }

        
        /**
         * Applies the per-connection socket options before the first read. The read timeout set
         * here makes a blocking read throw SocketTimeoutException, which readLine turns into EOF,
         * ending the connection. The Keep-Alive header reports that timeout in whole seconds by
         * integer division: 15500 ms gives timeout=15.
         */
        @SuppressWarnings("resource")
		private void prepareSocket() throws SocketException {
            m_data_read_timeout_ms										= m_cmdline.UARG_CONN_READ_TIMEOUT_MS.getValue(pHTTPServer.this);
            m_data_read_req_timeout_ms									= m_cmdline.UARG_CONN_READ_REQ_TIMEOUT_MS.getValue(pHTTPServer.this);
            m_socket.setReceiveBufferSize(m_cmdline.UARG_CONN_SO_RCVBUF.getValue(pHTTPServer.this));

            if (m_cmdline.UARG_CONN_SO_REUSE_ADDRESS.getValue(pHTTPServer.this)) {
            	m_socket.setReuseAddress(true);
            }

            int i_timeout_ms											= m_cmdline.UARG_CONN_SO_TIMEOUT_MS.getValue(pHTTPServer.this);
            
            m_socket.setSoTimeout(i_timeout_ms);

            m_header_keep_alive_default									= 
                pStringUtil.concatToBytes(
                		"timeout=",
                        pString.toString(i_timeout_ms / 1000)
                );

            // Rounding up keeps a small positive linger from becoming 0: 1 ms and 1000 ms both
            // give 1 s, 1001 ms gives 2 s, and 0 stays 0.
            if (m_cmdline.UARG_CONN_SO_LINGER_ENABLED.getValue(pHTTPServer.this)) {
            	// The option is in milliseconds, the socket takes whole seconds
            	m_socket.setSoLinger(true, (m_cmdline.UARG_CONN_SO_LINGER_MS.getValue(pHTTPServer.this) + 999) / 1000);
            }

            m_socket.setSendBufferSize(m_cmdline.UARG_CONN_SO_SNDBUF.getValue(pHTTPServer.this));

            if (m_cmdline.UARG_CONN_SO_TCP_NODELAY.getValue(pHTTPServer.this)) {
            	m_socket.setTcpNoDelay(true);
            }
            
            m_socket.setTrafficClass(m_cmdline.UARG_CONN_TRAFFIC_CLASS.getValue(pHTTPServer.this));
            
            if (m_flag_debug) {
                pStaticTraceImpl.debug(getName(), "Socket: \n", pString.addPrefix(pSocketUtil.toString(m_socket), "\t"));
            }
        }

        /**
         * Access-log helpers. Each writes one info entry prefixed by the connection id and the
         * remote host. The cast needs getTrace_Access to return a pTraceImpl, and every caller
         * checks that it is not null first.
         */
        private void traceAccess(String p_method, CharSequence p_url, CharSequence p_result) {
        	((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_method, " ", p_url, " ", p_result, " ");
        }

        private void traceAccess(String p_message) {
            ((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_message);
        }

        private void traceAccess(String p_message, String t2, String t3, String t4) {
            ((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_message, t2, t3, t4);
        }

        private void traceAccess(String p_message, CharSequence t2, CharSequence t3, CharSequence t4, CharSequence t5) {
            ((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_message, t2, t3, t4, t5);
        }

        private void traceAccess(String p_message, CharSequence t2, CharSequence t3, CharSequence t4, CharSequence t5, CharSequence t6) {
            ((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_message, t2, t3, t4, t5, t6);
        }

        private void traceAccess(String p_message, String t2, String t3, String t4, String t5, String t6) {
            ((pTraceImpl) getHTTPServer().getTrace_Access()).info(m_id, " ", getRemoteHost(), " ", p_message, t2, t3, t4, t5, t6);
        }

        /**
         * Time handle returned for the current request, 0 until then. The access log shows the
         * handling time only when it is set.
         */
        private long m_data_response_generated										= 0;
        
        /**
         * Request loop of one connection. Each pass reads and checks the request line, the headers
         * and the body, calls handle, and writes the response. Malformed input gets an error
         * response, or none, and ends the loop. Every exit goes through the finally, which closes
         * the response and the socket. An exception with the message EOF comes from readLine when
         * the peer closes or a read times out.
         */
        public void run() {
            int i_req_count = 0;

            // Read again for each request, so turning debug tracing on or off applies from the
            // next request.
            m_flag_debug 												= pStaticTraceImpl.isDebugEnabled();

            pHTTPMessage_Request i_req 									= null;

            pHTTPMessage_Response i_rep 								= null;

            if (m_flag_debug) {
                pStaticTraceImpl.debug(getName(), "Connection from ", getRemoteHost());
            }

            if (pHTTPServer.this.getTrace_Access() != null) {
                traceAccess("Connection opened by peer", pString.toString(System.currentTimeMillis() - m_date_connected), "ms ago");
            }

            try {
                prepareSocket();

                // Only the input stream is bound here; sendResponse binds the output stream for
                // each response.
                m_in.setInputStream(m_socket.getInputStream());

                while (true) {
                    i_req 												= null;
                    i_rep 												= null;

                    m_data_response_generated							= 0;
                    
                    m_flag_debug 										= pStaticTraceImpl.isDebugEnabled();

                    long i_now = System.currentTimeMillis();

                    // The first line may come back one character longer than m_data_uri_maxsize,
                    // because readLine returns as soon as the limit is passed; the check below
                    // catches exactly that case. With the 4096 default, a 4097-character line is
                    // answered with the too-large response, and the connection closes.
                    pBaseStringBuilder i_line_first = readLine(m_in, m_data_uri_maxsize);
                    m_flag_debug 										= pStaticTraceImpl.isDebugEnabled();

                    // readLine returns null only when the request-time limit is exceeded under
                    // timeout detection. End of stream throws instead.
                    if (i_line_first == null) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(getName(), "Failed to read first line");
                        }

                        if (pHTTPServer.this.getTrace_Access() != null) {
                            traceAccess("Failed to read first line");
                        }

                        // Setting the debug flag on error paths makes the finally block trace the
                        // closing details.
                        m_flag_debug 									= true;
                        return;
                    }

                    m_date_req_received									= System.currentTimeMillis();

                    if (pHTTPServer.this.m_data_uri_maxsize > 0 && i_line_first.length() > pHTTPServer.this.m_data_uri_maxsize) {

                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(getName(), "Request first line is too long: ", pString.toString(i_line_first.length()), " > ",
                                pString.toString(pHTTPServer.this.m_data_uri_maxsize));

                            pStaticTraceImpl.error(getName(), "Request first line is too long: ", i_line_first.substring(0, pHTTPServer.this.m_data_uri_maxsize), "...");
                        }

                        if (pHTTPServer.this.getTrace_Access() != null) {
                            traceAccess(
                            		"Request first line is too long: ", 
                            		pString.toString(i_line_first.length()), 
                            		" > ",
                                    pString.toString(pHTTPServer.this.m_data_uri_maxsize)
                            );
                        }

                        sendResponse(
                        		(pHTTPMessage_Request) null, 
                        		i_rep = pHTTPMessage_Response.RESPONSE_REQUEST_URI_TOO_LARGE,
                        		(byte[]) null
                        );

                        m_flag_debug 									= true;
                        return;
                    }

                    if (m_flag_debug) {
                        pStaticTraceImpl.debug(getName(), "< ", i_line_first);
                    }

                    i_req_count++;

                    // The request line must be exactly method, URI and protocol separated by
                    // spaces. GET /a HTTP/1.1 passes; GET /a b HTTP/1.1 is answered with 400, and
                    // the connection closes.
                    if (pStringTokenizer.countTokens(i_line_first, ' ') != 3) {

                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(getName(), "Request first line is incorrect: more than 3 words");
                            pStaticTraceImpl.error(getName(), "Request first line is incorrect: ", i_line_first);
                        }

                        if (pHTTPServer.this.getTrace_Access() != null) {
                            traceAccess("Request first line is incorrect: ", i_line_first, "");
                        }

                        sendResponse(
                        		(pHTTPMessage_Request) null, 
                        		i_rep = pHTTPMessage_Response.RESPONSE_400,
                        		(byte[]) null
                        );

                        m_flag_debug 									= true;
                        return;
                    }

                    // Clears the tokenizer state, so scanning starts at the beginning of the line.
                    Arrays.fill(m_request_parsing_data, 0);

                    pStringTokenizer.nextSubstring(i_line_first, ' ', m_request_parsing_data, false);
                    
                    // The method's bounds are saved because the next nextSubstring call overwrites
                    // indexes 1 and 2 with the URI's bounds.
                    m_request_parsing_data[3]							= m_request_parsing_data[1];
                    m_request_parsing_data[4]							= m_request_parsing_data[2];

                    pStringTokenizer.nextSubstring(i_line_first, ' ', m_request_parsing_data, false);

                    // The URI is copied out now because i_line_first is the shared m_line, which
                    // the header reads will overwrite.
                    String i_uri = i_line_first.substring(m_request_parsing_data[1], m_request_parsing_data[2]);

                    pStringTokenizer.nextSubstring(i_line_first, ' ', m_request_parsing_data, false);
                    
                    // The method text is resolved from the saved bounds and the protocol from the
                    // third token. parseProtocol picks the request class by HTTP version and
                    // returns null for anything else.
                    i_req = parseProtocol(
                    		i_line_first, 
                    		m_request_parsing_data[1],
                    		m_request_parsing_data[2], 
                    		parseMethod(
                    				i_line_first, 
                    				m_request_parsing_data[3],
                    				m_request_parsing_data[4]
                    		), 
                    		i_uri
                    );

                    if (i_req == null) {
                        // errorProtocol sends 505 or 400. The return then leads to the finally
                        // block, which closes the connection.
                        i_rep = errorProtocol(i_line_first, m_request_parsing_data[1], m_request_parsing_data[2]);
                        return;
                    }

                    m_date_req_created									= System.currentTimeMillis();

                    // Read the headers
                    int i_header_count 									= 0, i_header_count_content_length = 0;

                    pBaseStringBuilder i_line;

                    while (true) {
                        // Header lines are read one by one up to the empty line, each limited to
                        // m_data_header_line_maxsize. A line over the limit is answered with the
                        // too-large response.
                        i_line 											= readLine(m_in, pHTTPServer.this.m_data_header_line_maxsize);

                        if (i_line == null) {
                        	
                            if (pStaticTraceImpl.isErrorEnabled()) {
                                pStaticTraceImpl.error(getName(), "Failed to read Header data");
                                pStaticTraceImpl.error(getName(), "Failed to read Header data: ", i_line_first);
                            }

                            if (pHTTPServer.this.getTrace_Access() != null) {
                                traceAccess(i_req.getMethod(), i_req.getURI(), "Failed to read Header data");
                            }

                            m_flag_debug 								= true;
                            return;
                        }

                        if (pHTTPServer.this.m_data_header_line_maxsize > 0 && i_line.length() > pHTTPServer.this.m_data_header_line_maxsize) {

                            if (pStaticTraceImpl.isErrorEnabled()) {
                                pStaticTraceImpl.error(getName(), "Header line is too long: ", pString.toString(i_line.length()), " > ",
                                    pString.toString(pHTTPServer.this.m_data_header_line_maxsize));

                                pStaticTraceImpl.error(getName(), "Header line is too long: ", i_line_first);
                                pStaticTraceImpl.error(getName(), "Header line is too long: ...");
                                pStaticTraceImpl.error(getName(), "Header line is too long: ", i_line.substring(0, pHTTPServer.this.m_data_header_line_maxsize), "...");
                            }

                            if (pHTTPServer.this.getTrace_Access() != null) {
                                traceAccess(
                                		i_req.getMethod(),
                                		i_req.getURI(),
                                		"Header line is too long: ",
                                        pString.toString(i_line.length()), 
                                        " > ",
                                        pString.toString(pHTTPServer.this.m_data_header_line_maxsize)
                                );
                            }

                            sendResponse(
                            		(pHTTPMessage_Request) null, 
                            		i_rep								= pHTTPMessage_Response.RESPONSE_REQUEST_URI_TOO_LARGE,
                            		(byte[]) null
                            );

                            m_flag_debug 								= true;
                            return;
                        }

                        if (m_flag_debug) {
                            pStaticTraceImpl.debug(getName(), "< ", i_line);
                        }

                        // A colon at index 0 means an empty name, and no colon at all means a
                        // malformed line. Both are answered and end the connection.
                        if (i_line.length() > 0) {
                            int i_pos 									= pCharSequenceUtil.indexOf(i_line, ':');

                            if (i_pos <= 0) {
                                if (i_pos == 0) {
                                    logHeaderError(i_req, i_line_first, i_line, "no name");
                                    return;
                                }

                                logHeaderError(i_req, i_line_first, i_line, "missing :");
                                return;
                            }

                            else if (pHTTPServer.this.m_data_header_count_maxsize > 0 && i_header_count + 1 > pHTTPServer.this.m_data_header_count_maxsize) {

                                // Reached when one more header would pass the count limit; the
                                // check comes before the header is stored. With the default of
                                // 1024, the 1025th header line triggers the response.
                                if (pStaticTraceImpl.isErrorEnabled()) {
                                    pStaticTraceImpl.error(getName(), "Too many headers: ", pString.toString(i_header_count), " > ",
                                        pString.toString(pHTTPServer.this.m_data_header_count_maxsize));

                                    pStaticTraceImpl.error(getName(), "Too many headers: ", i_line_first);

                                    for (int h = 0, len = i_req.getHeaderCount(); h < len; h++) {
                                        CharSequence i_name 			= i_req.getHeaderName(h);
                                        pStaticTraceImpl.error(getName(), "Too many headers: ", i_name, ": ", i_req.getHeaderValue(h));
                                    }
                                }

                                if (pHTTPServer.this.getTrace_Access() != null) {
                                    traceAccess(
                                    		i_req.getMethod(),
                                    		i_req.getURI(),
                                    		"Too many headers: ",
                                            pString.toString(i_header_count),
                                            " > ",
                                            pString.toString(pHTTPServer.this.m_data_header_count_maxsize)
                                    );
                                }

                                sendResponse(
                                		(pHTTPMessage_Request) null, 
                                		i_rep							= pHTTPMessage_Response.RESPONSE_REQUEST_URI_TOO_LARGE,
                                		(byte[]) null
                                );

                                m_flag_debug 							= true;
                                return;
                            }

                            // Name bounds with the surrounding whitespace trimmed. A name made
                            // only of spaces leaves an empty range and is treated as having no
                            // name.
                            int i_hs 									= pCharSequenceUtil_NoRangeCheck.trimStart(i_line, 0, i_pos);
                            int i_he 									= pCharSequenceUtil_NoRangeCheck.trimEnd(i_line, 0, i_pos);

                            if (i_he - i_hs < 1) {
                                logHeaderError(i_req, i_line_first, i_line, "no name");
                                return;
                            }

                            String i_header_name 						= i_line.substring(i_hs, i_he);

                            // Content-Length lines are counted ignoring case, so duplicates can be
                            // rejected after the header block.
                            if (i_header_name.equalsIgnoreCase("Content-Length")) {
                                i_header_count_content_length++;
                            }

                            // The value is trimmed the same way, from just after the first colon
                            // to the end of the line. An empty value is allowed.
                            i_hs 										= pCharSequenceUtil_NoRangeCheck.trimStart(i_line, i_pos + 1, i_line.length());
                            i_he 										= pCharSequenceUtil_NoRangeCheck.trimEnd(i_line, i_pos + 1, i_line.length());

                            ((pDefaultHTTPMessage_Request) i_req).setHeaderValue(i_header_name, i_line.substring(i_hs, i_he));

                            // Only stored headers count toward the limit. The empty line ends the
                            // loop through the else branch.
                            i_header_count++;
                        }

                        else {
                        	break;
                        }
                    }

                    // More than one Content-Length, or one whose value getHeader_ContentLength
                    // reads as negative, ends the connection without any response being written.
                    if (i_header_count_content_length > 1) {
                        if (pStaticTraceImpl.isWarningEnabled()) {
                            pStaticTraceImpl.warn(getName(), "Invalid number of content-length headers: ", pString.toString(i_header_count_content_length), ": ", i_req.toString());
                        }

                        if (pHTTPServer.this.getTrace_Access() != null) {
                            traceAccess(i_req.getMethod(), i_req.getURI(), "Invalid number of content-length headers: ", pString.toString(i_header_count_content_length), ": ", i_req.toString());
                        }

                        m_flag_debug 									= true;
                        return;
                    }

                    else if (i_header_count_content_length > 0 && pHTTPMessageHeaderUtil.getHeader_ContentLength(i_req) < 0) {
                        if (pStaticTraceImpl.isWarningEnabled()) {
                            pStaticTraceImpl.warn(getName(), "Invalid content-length header: ", i_req.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_LENGTH), ": ", i_req.toString());
                        }

                        if (pHTTPServer.this.getTrace_Access() != null) {
                            traceAccess(i_req.getMethod(), i_req.getURI(), "Invalid content-length header: ", i_req.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_LENGTH), ": ", i_req.toString());
                        }

                        m_flag_debug 									= true;
                        return;
                    }

                    // Read the body
                    if (checkTimeout(i_req, i_now)) {
                        // checkTimeout runs before the body is read, measuring the time since just
                        // before the request line was read. A true result ends the connection.
                        return;
                    }

                    try {
                        // readRequestBody returns null after it has already answered 413, so the
                        // connection closes.
                        if ((i_req = readRequestBody(m_in, i_req)) == null) {
                            return;
                        }
                    }

                    catch (IOException ex) {                    	
                        // Body read failures, including chunk decoding errors, are answered with
                        // 400 before the connection closes.
                        sendResponse(i_req, i_rep = pHTTPMessage_Response.RESPONSE_400, null);
                        m_flag_debug 									= true;					
                        return;
                    }

                    try {

                    	m_flag_trace 									= false;
                        // handle runs the handler chain. The timestamp taken after it feeds the
                        // access log's handling time, and a null result becomes 404.
                        i_rep 											= handle(i_req);

                        m_data_response_generated						= System.currentTimeMillis();
                        
                        if (i_rep == null) {
                            i_rep 										= pHTTPMessage_Response.RESPONSE_404;
                        }
                    }

                    catch (Throwable ex) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(getName(), "Failed to handle request", ex);
                        }

                        // Any Throwable from a handler becomes 500, and m_flag_trace makes
                        // sendResponse log this exchange at info level.
                        i_rep 											= pHTTPMessage_Response.RESPONSE_500;
                        m_flag_trace 									= true;
                    }

                    // HTTP/1.1 requests get keep-alive unless the client sent Connection: close.
                    // HTTP/1.0 gets null, which sendResponse writes as close.
                    byte[] i_header_connection_bytes 					= getHeaderConnectionBytes(i_req);

                    // A body of unknown length that is not chunked can only end with the connection
                    if ((i_rep.getContentLength() < 0 || i_rep.isStream()) && !pHTTPMessageHeaderUtil.headerValueEqualsIgnoreCase(i_rep, pHTTPMessageHeader.LHEADER_NAME_TRANSFER_ENCODING, "chunked")) {
                    	i_header_connection_bytes						= pHTTPMessage.HEADER_VALUE_CONNECTION_CLOSE_BYTES;
                    }

                    sendResponse(i_req, i_rep, i_header_connection_bytes);

                    // An HTTP/1.0 request, or one whose Connection value is exactly close, ends
                    // the loop after its response. Otherwise the same socket is read for the next
                    // request.
                    if (i_req.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_0 ||
                        i_req.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONNECTION, "").equals("close")) {
                        return;
                    }

                    // The identity test works because both places that pick close assign this same
                    // constant array.
                    if (i_header_connection_bytes == pHTTPMessage.HEADER_VALUE_CONNECTION_CLOSE_BYTES) {
                        return;
                    }

                    i_req 												= null;
                    i_rep 												= null;
                }

            }

            catch (Exception ex) {
                long i_failed											= System.currentTimeMillis();
                
                // Exceptions are reported only while tracing at debug level or while the socket is
                // still open, so a socket closed by shutdown fails quietly.
                if (pStaticTraceImpl.isDebugEnabled() || !m_socket.isClosed()) {
                    switch (pString.valueOf(ex.getMessage(), "")) {
	                    // EOF comes from readLine on end of stream, on a NUL byte or on a read
	                    // timeout, which is the usual end of a kept-alive connection. It is traced
	                    // as a closed connection, not as an error.
	                    case "EOF":
	                        if (m_flag_debug) {
	                            pStaticTraceImpl.debug(getName(), "Connection closed by peer/timed out");
	                        }
	
	                        if (pHTTPServer.this.getTrace_Access() != null) {
	                            traceAccess("Connection closed by peer");
	                        }
	                        break;
	
	                    default:
	                        // In debug mode, the request and, if there is one, the rebuilt
	                        // response header are dumped with their timings.
	                        if (pStaticTraceImpl.isDebugEnabled()) {
	                        	pBaseStringBuilder i_error = new pBaseStringBuilder();
	                            
	                        	pStaticTraceImpl.debug(getName(), "Connection started:   ", pStaticTraceImpl.formatDateTime(m_date_start));
	
	                            if (i_req != null) {
	                                pStaticTraceImpl.debug(getName(), "Request created at:   ", pStaticTraceImpl.formatDateTime(m_date_req_created));
	                                pStaticTraceImpl.debug(getName(), "Request created at:   ", pStaticTraceImpl.formatDateTime(m_date_req_received));

	                                pDefaultHTTPMessage_Request.append(i_error, i_req);
	                            }
	
	                            if (i_rep != null) {
	                                pStaticTraceImpl.debug(getName(), "Response finished at: ", pStaticTraceImpl.formatDateTime(m_data_response_generated));
	                                pStaticTraceImpl.debug(getName(), "Response failed at  : ", pStaticTraceImpl.formatDateTime(i_failed));

	                                i_error.append(createResponseHeader(i_req, i_rep));
	                            }
	
	                            pStaticTraceImpl.debug(getName(), "Exception: ", ex.getMessage());
	                            pStaticTraceImpl.debug(getName(), "Exception:\n", i_error.toString());
	                        }
	
	                        break;
                    }
                }
            }
            
            finally {
                // The response is closed before the socket. Closing the socket is the only way run
                // ends, so a failure on one request ends the whole connection.
                if (i_rep != null) {
                    i_rep.close();
                }

                try {
                	long i_end											= System.currentTimeMillis();
                	
                	m_socket.close();

                    if (m_flag_debug) {
                        pStaticTraceImpl.debug(getName(), "Connection from ", getRemoteHost(), " closed");
                        pStaticTraceImpl.debug(getName(), "Received ", pString.toString(i_req_count), " request(s) in ", pString.toString(i_end - m_date_start), " ms");
                    }
                }

                catch (IOException ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error(getName(), "Failed to close connection: ", ex);
                    }
                }
            }
        }

        
        /**
         * Under timeout detection, returns true after tracing when the time since i_now exceeds
         * m_data_read_req_timeout_ms. With a limit of 5000 ms, 5200 ms elapsed ends the
         * connection.
         */
        private boolean checkTimeout(pHTTPMessage_Request i_req, long i_now) {
            if (m_flag_detect_timeouts) {
            	long i_now2												= System.currentTimeMillis();

                if (m_data_read_req_timeout_ms > 0 && (i_now2 - i_now) > m_data_read_req_timeout_ms) {
                    traceRequestTimeout(i_now2 - i_now);

                    if (pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.debug(getName(), "Connection from ", getRemoteHost());
                    }

                    if (pHTTPServer.this.getTrace_Access() != null) {
                        traceAccess(i_req.getMethod(), i_req.getURI(), "Timeout reading request");
                    }

                    m_flag_debug 											= true;
                    return true;
                }
            }

            return false;
        }

        
        /**
         * Logs the bad header line and answers with the too-large response. The request is passed
         * to sendResponse as null, so the status line says HTTP/1.1 and the Connection header is
         * close.
         */
        private void logHeaderError(pHTTPMessage_Request i_req, CharSequence i_line_first, CharSequence i_line, String p_error) throws IOException {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(getName(), "Incorrect header line: ", p_error);
                pStaticTraceImpl.error(getName(), "Incorrect header line: ", p_error, i_line_first);
                pStaticTraceImpl.error(getName(), "Incorrect header line: ", p_error, "...");
                pStaticTraceImpl.error(getName(), "Incorrect header line: ", p_error, i_line);
            }

            if (pHTTPServer.this.getTrace_Access() != null) {
                traceAccess(i_req.getMethod(), i_req.getURI(), "Incorrect header line: ", p_error, i_line);
            }

            sendResponse(
            		(pHTTPMessage_Request) null, 
            		pHTTPMessage_Response.RESPONSE_REQUEST_URI_TOO_LARGE,
            		(byte[]) null
            );

            m_flag_debug 													= true;
        }

        
        private void traceRequestTimeout(long p_time) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(getName(), "Too long to receive request: ", pString.toString(p_time), "ms > ", pString.toString(m_data_read_req_timeout_ms), "ms");
            }
        }

        
        /**
         * Without timeout detection this is a plain read. With it, a byte that took longer than
         * m_data_read_timeout_ms to arrive is reported as -1 and not returned, so readLine ends
         * with EOF.
         */
        private int read(InputStream p_reader) throws IOException {

        	
        	if (!m_flag_detect_timeouts) {
        		return  p_reader.read();
        	}

        	long i_now														= System.currentTimeMillis();

        	int c = p_reader.read();

        	long i_now2														= System.currentTimeMillis();

        	if (m_data_read_timeout_ms > 0 && (i_now2 - i_now) > m_data_read_timeout_ms) {

        		if (pStaticTraceImpl.isErrorEnabled()) {
        			pStaticTraceImpl.error(getName(), "Too long to receive one byte: ", pString.toString(i_now2 - i_now), "ms > ", pString.toString(m_data_read_timeout_ms), "ms");
        		}

        		return -1;
        	}

        	else {
        		return c;
        	}
        }

        
        /**
         * Collects bytes into m_line, one char per byte, until CR LF, and returns the line without
         * them. A CR followed by anything but LF throws "bad line", while a lone LF is kept as
         * text. A read of 0 or -1 throws EOF; a SocketTimeoutException leaves c at 0 and also ends
         * as EOF. Past a positive p_maxsize, the line is returned at p_maxsize + 1 characters,
         * with the rest unread. Example: Host: a CR LF returns Host: a.
         */
        private pBaseStringBuilder readLine(InputStream p_reader, long p_maxsize) throws Exception {

        	long i_now														= System.currentTimeMillis();
        	
        	m_line.setLength(0);

            while (true) {
                int c = 0;

                try {
                    c = read(p_reader);

                    if (m_flag_detect_timeouts) {
                    	long i_now2											= System.currentTimeMillis();
                    	
                        if (m_data_read_req_timeout_ms > 0 && (i_now2 - i_now) > m_data_read_req_timeout_ms) {
                            traceRequestTimeout(i_now2 - i_now);
                            return null;
                        }
                    }
                }

                catch (SocketTimeoutException ex) {
                }

                if (c <= 0) {
                    throw new Exception("EOF");
                }

                char i_c = (char) c;

                if (i_c == '\r') {
                    i_c = (char) read(p_reader);

                    if (i_c == '\n') {
                        return m_line;
                    }

                    else {
                        throw new Exception("bad line");
                    }
                }

                m_line.append(i_c);

                if (p_maxsize > 0 && m_line.length() > p_maxsize) {
                    return m_line;
                }
            }
        }

        
        /**
         * Reads the body into a request-with-body object. A Transfer-Encoding of chunked, ignoring
         * case, is decoded through pChunkedTransferInputStream and takes precedence over
         * Content-Length. Otherwise exactly Content-Length bytes are read, with 0 as the default.
         * A length over m_data_entity_maxsize is answered with 413, and null is returned. A
         * request without a body is returned unchanged.
         */
        private pHTTPMessage_Request readRequestBody(InputStream i_reader, pHTTPMessage_Request i_req) throws IOException {

        	long i_total													= 0;
        	
            if (pHTTPMessageHeaderUtil.headerValueEqualsIgnoreCase(i_req, pHTTPMessageHeader.LHEADER_NAME_TRANSFER_ENCODING, "chunked")) {

            	// The plain request is wrapped so that it can hold a body; run passes this wrapper
            	// on to handle.
            	i_req = new pHTTPMessage_RequestWithBody((pDefaultHTTPMessage_Request) i_req);
            	
            	pChunkedTransferInputStream i_chunked = null;

            	try {
            		i_chunked = new pChunkedTransferInputStream(i_reader, (pHTTPMessage_RequestWithBody) i_req, pHTTPServer.this);

            		while (true) {
            			int n = i_chunked.read(m_message_buffer, 0, m_message_buffer.length);

            			if (n < 0) {
            				throw new IOException("EOF");
            			}

            			else if (n == 0) {
            				break;
            			}

            			// Each decoded piece is written to the request's output stream, so the
            			// whole body collects there.
            			i_req.getOutputStream().write(m_message_buffer, 0, n);
            			
            			i_total += n;
            		}
            	}
            	
            	finally {
            		pCloseableUtil.close(i_chunked, "Chunked input body reader");
            	}
            }

            else {
            	
                String i_value = i_req.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_LENGTH, "0");
                // A Content-Length that parses as negative was already rejected in run, so a
                // present header gives 0 or more here.
                long i_req_content_length = pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);


                if (i_req_content_length > 0) {

                    if (pHTTPServer.this.m_data_entity_maxsize > 0 && i_req_content_length > pHTTPServer.this.m_data_entity_maxsize) {
                        sendResponse(
                        		(pHTTPMessage_Request) null, 
                        		pHTTPMessage_Response.RESPONSE_REQUEST_ENTITY_TOO_LARGE,
                        		(byte[]) null
                        );

                        return null;
                    }

                    else {

                        i_req = new pHTTPMessage_RequestWithBody((pDefaultHTTPMessage_Request) i_req);

                        int n;

                        // Reads in pieces of at most the 128 KiB buffer. For 300000 bytes the asks
                        // are 131072, 131072 and 37856, or smaller if reads return less, since n
                        // is subtracted from what remains. End of stream before the full length
                        // throws EOF, which run answers with 400.
                        for (long i = i_req_content_length; i > 0; i -= n) {
                            n = i_reader.read(m_message_buffer, 0, (int) (m_message_buffer.length > i ? i : m_message_buffer.length));

                            if (n < 0) {
                                throw new IOException("EOF");
                            }

                            i_req.getOutputStream().write(m_message_buffer, 0, n);
                        }
                        
                        i_total = i_req_content_length;
                    }
                }
            }

            // With debug on, the body is printed if the request allows it; otherwise only its size
            // is printed.
            if (m_flag_debug) {
                if (i_req.debugBody()) {
                    pStaticTraceImpl.debug(getName(), "< ", new String(i_req.getContent()));
                }

                else {
                    pStaticTraceImpl.debug(getName(), "< <", pString.toString(i_total), " byte(s)>");
                }
            }

            return i_req;
        }

        
        /**
         * Value of the Connection header to send. For HTTP/1.1 it is close or keep-alive,
         * depending on whether the client sent exactly close; for other versions it is null. The
         * close case returns the shared constant, which run compares by identity.
         */
        private byte[] getHeaderConnectionBytes(pHTTPMessage_Request p_request) {
            if (p_request.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1) {
                if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONNECTION, "").equals("close")) {
                    return pHTTPMessage.HEADER_VALUE_CONNECTION_CLOSE_BYTES;
                }

                else {
                    return pHTTPMessage.HEADER_VALUE_CONNECTION_KEEP_ALIVE_BYTES;
                }
            }

            else {
                return null;
            }
        }

        /**
         * String form of getHeaderConnectionBytes, used by the text rendering in
         * createResponseHeader.
         */
        private String getHeaderConnection(pHTTPMessage_Request p_request) {
            if (p_request.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1) {
                if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONNECTION, "").equals("close")) {
                    return "close";
                }

                else {
                    return "keep-alive";
                }
            }

            else {
                return null;
            }
        }

        
        /**
         * Keep-Alive value for HTTP/1.1 connections that stay open, otherwise null. The byte-array
         * sendResponseHeader skips a null value, so no Keep-Alive header is sent.
         */
        private byte[] getHeaderKeepAlive(pHTTPMessage_Request i_req) {
            if (i_req.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1 && !i_req.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONNECTION, "").equals("close")) {
                return m_header_keep_alive_default;
            }

            else {
                return null;
            }
        }

        
        /**
         * Writes a complete response: status line, headers in a fixed order, then the body unless
         * the method is HEAD. Content-Length is sent only for a known length on an
         * identity-encoded, non-stream response whose status is not 204 or 304. The connection's
         * own headers come first, then the response's headers minus those the server writes
         * itself, then Date, Server, optional HSTS and X-Content-Type-Options.
         */
        private void sendResponse(pHTTPMessage_Request i_req, pHTTPMessage_Response i_rep, byte[] i_header_connection_bytes) throws IOException {
            if (i_req != null && pHTTPServer.this.getTrace_Access() != null) {
                traceAccess(
                		i_req.getMethod(),
                		" ",
                		i_req.getURI(),
                		" ",
                		pString.toString(i_rep.getCode()),
                		pCharSequenceUtil.concat(
                				" ",
                				pString.toString(m_date_req_received),
                				" ",
                				pString.toString(m_date_req_created - m_date_req_received),
                				" ",
                				(m_data_response_generated > 0 ? pString.toString(m_data_response_generated - m_date_req_created) : ""),
                				m_line));
            }
            
            long i_length 											= i_rep.getContentLength();

            if (i_length >= 0 && i_rep.getCode() != 204 && i_rep.getCode() != 304) {
                m_response_header_content_length					= i_length;
            }

            else {
                m_response_header_content_length					= -1;
            }

            // A non-identity Content-Encoding or a stream body changes the final length or leaves
            // it unknown, so neither the Content-Length header nor the 5 MiB check uses it.
            if (!i_rep.isContentEncodingIdentity() || i_rep.isStream()) {
                m_response_header_content_length					= -1;
                i_length											= -1;
            }
            
            // Bodies over 5 MiB (5242880 bytes) turn on info tracing of this exchange.
            if (i_length > 5 * 1024 * 1024) {
            	m_flag_trace										= true;
            }

            if (!m_flag_debug && m_flag_trace && pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(getName(), "> (", pStaticTraceImpl.formatDateTime(m_date_req_received), ")\n", pString.addPrefix(i_req.toString(), "\t"));
            }

            byte[] i_header_date = formatDateToBytes(System.currentTimeMillis());

            // Bound for each response, because error responses can be sent before any earlier
            // response has bound it.
            m_out.setOutputStream(m_socket.getOutputStream());

            // Without a request, error responses use HTTP/1.1. A request of another version gets
            // its own protocol text echoed back.
            if (i_req != null) {
                if (i_req.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1) {
                    m_out.write(PROTOCOL_HTTP_1_1_BYTES);
                }

                else if (i_req.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_0) {
                    m_out.write(PROTOCOL_HTTP_1_0_BYTES);
                }

                else {
                    m_out.write(i_req.getProtocol().getBytes());
                }
            }

            else {
                m_out.write(PROTOCOL_HTTP_1_1_BYTES);
            }

            m_out.write(pString.SPACE_STRING_BYTES);

            // The status code goes out in base 10, for example 404, followed by the status text
            // from the response.
            pOutputStreamUtil.write(m_out, i_rep.getCode(), 10);

            m_out.write(pString.SPACE_STRING_BYTES);
            m_out.write(i_rep.getStatusAsBytes());

            m_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), "> ", i_req != null ? i_req.getProtocol() : PROTOCOL_HTTP_1_1, " ", pString.toString(i_rep.getCode()), " ", i_rep.getStatus());
            }

            if (m_response_header_content_length >= 0) {
                sendResponseHeader(m_out, HEADER_NAME_CONTENT_LENGTH_BYTES, m_response_header_content_length);
            }

            // A null value, as for HTTP/1.0 and for error responses, is written as Connection:
            // close.
            if (i_header_connection_bytes != null) {
                sendResponseHeader(m_out, HEADER_NAME_CONNECTION_BYTES, i_header_connection_bytes);
            }

            else {
                sendResponseHeader(m_out, HEADER_NAME_CONNECTION_BYTES, "close");
            }

            if (i_req != null) {
                sendResponseHeader(m_out, HEADER_NAME_KEEP_ALIVE_BYTES, getHeaderKeepAlive(i_req));
            }

            // Tracks whether the response set X-Content-Type-Options itself. If it did not,
            // nosniff is added after the other headers.
            boolean i_x_content_type_options = false;
            
            for (int i = 0, i_len = i_rep.getHeaderCount(); i < i_len; i++) {
                CharSequence i_name = i_rep.getHeaderName(i);

                // The cases compare exact lower-case names. content-length, connection, date,
                // keep-alive, server and strict-transport-security are skipped because the
                // connection writes its own. content-type is passed through
                // pMimeTypeUtil.getMimeTypeToBytes before it is written.
                switch (i_name.toString()) {
                	case "x-content-type-options": {
                		i_x_content_type_options = true;
                		
                        sendResponseHeader(m_out, i_name, i_rep.getHeaderValue(i));
                		break;
                	}
                	
                    case "content-length": {
                        break;
                    }

                    case "content-type": {
                        sendResponseHeader(m_out, pHTTPMessage.HEADER_NAME_CONTENT_TYPE_BYTES, pMimeTypeUtil.getMimeTypeToBytes(i_rep.getHeaderValue(i)));
                        break;
                    }

                    case "connection": {
                        break;
                    }

                    case "date": {
                        break;
                    }

                    case "keep-alive": {
                        break;
                    }

                    case "server": {
                        break;
                    }

                    case "strict-transport-security": {
                        break;
                    }
                    
                    default: {
                        sendResponseHeader(m_out, i_name, i_rep.getHeaderValue(i));
                        break;
                    }
                }
            }

            if (i_header_date != null) {
                sendResponseHeader(m_out, HEADER_NAME_DATE_BYTES, i_header_date);
            }

            if (m_header_server_bytes != null) {
                sendResponseHeader(m_out, HEADER_NAME_SERVER_BYTES, m_header_server_bytes);
            }

            // The HSTS header comes from the server's pConfig. It is added only when enabled and
            // when its value is valid.
            if (pHTTPServer.this.getConfig().isHSTSHeaderEnabled()) {
            	
            	String i_value = pHTTPServer.this.getConfig().getHSTSHeaderValue();
            	
            	if (pString.isValid(i_value)) {
                    sendResponseHeader(m_out, HEADER_NAME_STRICT_TRANSPORT_SECURITY_BYTES, i_value);
            	}
            }
            
            if (!i_x_content_type_options) {
                sendResponseHeader(
                		m_out, 
                		pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS.getBytes(),
                		pHTTPMessage.HEADER_VALUE_X_CONTENT_TYPE_OPTIONS_NOSNIFF_BYTES
                );
            }

            sendEmptyLine(m_out);

            if (!m_flag_debug && m_flag_trace && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(getName(), "<\n", pString.addPrefix(i_rep.toString(i_req != null ? i_req.getProtocol() : PROTOCOL_HTTP_1_1), "\t"));
            }

            // HEAD responses stop after the header block. Error responses sent without a request
            // always carry their body.
            if (i_req == null || !i_req.getMethod().equals("HEAD")) {
            	
                // Stream responses are written block by block, as getContent returns them, until
                // it returns null, with a flush after each non-empty block. They skip sendBody, so
                // neither chunk framing nor gzip applies. The response is then closed and the
                // method returns.
                if (i_rep.isStream()) {

                    byte[] i_content;

                	while ((i_content = i_rep.getContent()) != null) {
                		if (i_content.length > 0) {
                			m_out.write(i_content);
                			
                			if (i_rep.debugBody() && m_flag_debug) {
                				pStaticTraceImpl.debug(getName(), "> ", new String(i_rep.getContent()));
                			}
                			
                			m_out.flush();
                		}
                	}

                	i_rep.close();

                	return;
                }

                else {

                    sendBody(m_out, i_rep);
                    
                    // For a multipart response, each part follows the main body with its own
                    // boundary and headers, and the body ends with --boundary--. With no parts,
                    // nothing extra is written.
                    if (i_rep instanceof pHTTPMessage_MultipartResponse) {
                	
                        int i_part_count = ((pHTTPMessage_MultipartResponse) i_rep).getPartCount();

                        if (i_part_count > 0) {
                            for (int i = 0; i < i_part_count; i++) {
                                pHTTPMessage_Part i_part = ((pHTTPMessage_MultipartResponse) i_rep).getPart(i);
                                sendResponse(m_out, i_rep, i_part);
                            }

                            // Closing delimiter --boundary-- after the last part.
                            sendResponse(m_out, "--");
                            sendResponse(m_out, ((pHTTPMessage_MultipartResponse) i_rep).getMultipartBoundary());
                            sendResponse(m_out, "--");
                        }
                    }
                }
            }

            m_out.flush();

            i_rep.close();
        }

        /**
         * Writes "Name: value" with the value in decimal, then CRLF, for example Content-Length:
         * 1234. The name passes the same CR, LF and NUL check as the other headers.
         */
        private void sendResponseHeader(OutputStream i_out, byte[] p_name, long v) throws SecurityException, IOException {
            writeResponseHeader(i_out, p_name);
            i_out.write(PROTOCOL_COLON_BYTES);
            pOutputStreamUtil.write(i_out, v, 10);
            i_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), "> ", new String(p_name), ": ", pString.toString(v));
            }
        }

        /**
         * Rebuilds the header block as text for the debug dump after a failure. It follows the
         * order of sendResponse, but reads header values by name and leaves out
         * X-Content-Type-Options and the content-type conversion. As a side effect it recomputes
         * m_response_header_content_length.
         */
        private CharSequence createResponseHeader(pHTTPMessage_Request i_req, pHTTPMessage_Response i_rep) {
            long i_length 											= i_rep.getContentLength();

            if (i_length >= 0 && i_rep.getCode() != 204 && i_rep.getCode() != 304) {
                m_response_header_content_length					= i_length;
            }

            else {
                m_response_header_content_length					= -1;
            }

            if (!i_rep.isContentEncodingIdentity()) {
                m_response_header_content_length					= -1;
                i_length											= -1;
            }

            String i_header_date = formatDate(System.currentTimeMillis());

            String i_protocol = (i_req != null ? i_req.getProtocol() : PROTOCOL_HTTP_1_1);

            pBaseStringBuilder i_result = new pBaseStringBuilder();

            i_result.append(i_protocol);
            i_result.append(' ');
            i_result.append(i_rep.getCode());
            i_result.append(' ');
            i_result.append(i_rep.getStatus());
            i_result.append(PROTOCOL_EMPTY_LINE);

            if (m_response_header_content_length >= 0) {
                i_result.append("Content-Length");
                i_result.append(": ");
                i_result.append(m_response_header_content_length);
                i_result.append(PROTOCOL_EMPTY_LINE);
            }

            if (i_req != null) {
                String i_connection = getHeaderConnection(i_req);

                if (i_connection != null) {
                    i_result.append("Connection");
                    i_result.append(": ");
                    i_result.append(i_connection);
                    i_result.append(PROTOCOL_EMPTY_LINE);
                }

                byte[] i_keep_alive = getHeaderKeepAlive(i_req);

                if (i_keep_alive != null) {
                    i_result.append("Keep-Alive");
                    i_result.append(": ");
                    i_result.append(new String(i_keep_alive));
                    i_result.append(PROTOCOL_EMPTY_LINE);
                }
            }

            for (int i = 0, len = i_rep.getHeaderCount(); i < len; i++) {
                CharSequence i_name = i_rep.getHeaderName(i);

                switch (i_name.toString()) {
                    case "content-length": {
                        break;
                    }

                    case "connection": {
                        break;
                    }

                    case "date": {
                        break;
                    }

                    case "keep-alive": {
                        break;
                    }

                    case "server": {
                        break;
                    }

                    case "strict-transport-security": {
                        break;
                    }
                    
                    default: {
                        i_result.append(i_name);
                        i_result.append(": ");
                        i_result.append(i_rep.getHeaderValue(i_name));
                        i_result.append(PROTOCOL_EMPTY_LINE);

                        break;
                    }
                }
            }

            if (i_header_date != null) {
                i_result.append("Date");
                i_result.append(": ");
                i_result.append(i_header_date);
                i_result.append(PROTOCOL_EMPTY_LINE);
            }

            if (m_header_server != null) {
                i_result.append("Server");
                i_result.append(": ");
                i_result.append(m_header_server);
                i_result.append(PROTOCOL_EMPTY_LINE);
            }

            if (pHTTPServer.this.getConfig().isHSTSHeaderEnabled()) {
            	
            	String i_value = pHTTPServer.this.getConfig().getHSTSHeaderValue();
            	
            	if (pString.isValid(i_value)) {
            		i_result.append("Strict-Transport-Security");
            		i_result.append(": ");
            		i_result.append(i_value);
            		i_result.append(PROTOCOL_EMPTY_LINE);
            	}
            }
            
            return i_result;
        }

        /**
         * Chooses the body framing. A pHTTPMessage_Response with Transfer-Encoding chunked is
         * written through the reused chunked stream, with content encoding applied inside it so
         * gzip output is framed into chunks; finish() then writes the closing zero chunk.
         * Everything else, including multipart parts, goes straight to sendBody_ContentEncoding.
         */
        private void sendBody(OutputStream i_out, pHTTPMessageBody i_rep) throws IOException {

        	if (i_rep instanceof pHTTPMessage_Response) {
        		if (pHTTPMessageHeaderUtil.headerValueEqualsIgnoreCase((pHTTPMessage_Response) i_rep, pHTTPMessageHeader.LHEADER_NAME_TRANSFER_ENCODING, "chunked")) {

        			
        			pChunkedTransferOutputStream i_chunked;
        			
        			if (m_chunked_out != null) {
        				i_chunked										= m_chunked_out;
        			}
        			
        			else {
        				i_chunked										= m_chunked_out = new pChunkedTransferOutputStream();
        			}
        			
        			i_chunked.setOutputStream(i_out);

        			sendBody_ContentEncoding(i_chunked, i_rep);
        			
        			i_chunked.finish();

        			return;
        		}
        	}

        	sendBody_ContentEncoding(i_out, i_rep);
        }

        
        /**
         * A Content-Encoding of exactly gzip wraps the stream in GZIPOutputStream. finish() writes
         * the gzip trailer without closing the socket stream underneath, which close() would do.
         * Any other value sends the bytes unchanged.
         */
        private void sendBody_ContentEncoding(OutputStream i_out, pHTTPMessageBody i_rep) throws IOException {

            String i_ce = i_rep.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_ENCODING);

            if (pString.equals(i_ce, "gzip")) {
                GZIPOutputStream i_gzip = new GZIPOutputStream(i_out);
                sendBody_Identity(i_gzip, i_rep);
                i_gzip.flush();
                i_gzip.finish();
            }

            else {
                sendBody_Identity(i_out, i_rep);
            }
        }

        
        /**
         * Sends the body from a byte array when getContent returns one. Otherwise it copies
         * getInputStream through the 128 KiB buffer until read returns 0 or less, and a body with
         * neither sends nothing. Slow buffer writes are logged. On a write failure, the number of
         * bytes already sent is traced before the exception is rethrown.
         */
        private void sendBody_Identity(OutputStream i_out, pHTTPMessageBody i_rep) throws IOException {

        	int i_sent														= 0;

        	try {

        		byte[] i_content;

        		if ((i_content = i_rep.getContent()) != null) {
        			if (i_content.length > 0) {
        				i_out.write(i_content);

        				if (i_rep.debugBody() && m_flag_debug) {
        					pStaticTraceImpl.debug(getName(), "> ", new String(i_rep.getContent()));
        				}
        			}
        			
        			return;
        		}

        		InputStream i_is = i_rep.getInputStream();

        		if (i_is != null) {
        			int n = 0;

        			while ((n = i_is.read(m_message_buffer, 0, m_message_buffer.length)) > 0) {

        				long i_now											= System.currentTimeMillis();
        				
        				i_out.write(m_message_buffer, 0, n);
        				
        				long i_now2											= System.currentTimeMillis();

        				if (i_now2 - i_now > m_data_write_buffer_time && pStaticTraceImpl.isInfoEnabled()) {
        					pStaticTraceImpl.info(getName(), "Sending last buffer (", pString.toString(n), "): ", pString.toString(i_now2 - i_now), "ms");
        				}
        				
        				i_sent += n;
        			}
        		}
        		
        		else {
        			return;
        		}
        	}
        	
        	catch (IOException ex) {
        		if (m_flag_debug) {
        			pStaticTraceImpl.debug(getName(), "Exception after sending ", pString.toString(i_sent), " byte(s)");
        		}

        		throw ex;
        	}
        }

        
        /**
         * Writes one multipart part: --boundary and CRLF, a Content-Length when the length is
         * known and the part is identity-encoded, the part's headers except content-length, an
         * empty line, the body, and a CRLF. Example with boundary xyz and a 5-byte part: --xyz,
         * Content-Length: 5, an empty line, then hello.
         */
        private void sendResponse(OutputStream i_out, pHTTPMessage_Response i_rep, pHTTPMessage_Part p_part) throws IOException {
            long i_length 											= -1;

            if (p_part.getContentLength() >= 0) {
                i_length 											= p_part.getContentLength();
            }

            if (!p_part.isContentEncodingIdentity()) {
                i_length 											= -1;
            }

            sendResponse(i_out, "--");
            sendResponse(i_out, ((pHTTPMessage_MultipartResponse) i_rep).getMultipartBoundary());
            sendEmptyLine(i_out);

            if (i_length >= 0) {
                sendResponseHeader(i_out, "Content-Length", pString.toString(i_length));
            }

            for (int i = 0, len = p_part.getHeaderCount(); i < len; i++) {
                CharSequence i_name = p_part.getHeaderName(i);

                switch (i_name.toString()) {
                    case "content-length": {
                        break;
                    }

                    default: {
                        sendResponseHeader(i_out, i_name, p_part.getHeaderValue(i_name));
                        break;
                    }
                }
            }

            sendEmptyLine(i_out);
            sendBody(i_out, p_part);
            sendEmptyLine(i_out);
        }

        /**
         * Refuses CR, LF and NUL in header text by throwing SecurityException before anything is
         * written. A CR or LF would end the header line and let the rest be read as another header
         * or as body.
         */
        private void writeResponseHeader(OutputStream i_out, byte[] p_bytes) throws SecurityException, IOException {
            for (int i = 0; i < p_bytes.length; i++) {
                switch (p_bytes[i]) {
                    case '\r':
                    case '\n': {
                        throw new SecurityException("Invalid \n character in output data");
                    }

                    case 0: {
                        throw new SecurityException("Invalid null character in output data");
                    }
                }
            }

            i_out.write(p_bytes);
        }

        /**
         * Writes raw text in the platform default charset; used for boundaries and the -- markers.
         */
        private void sendResponse(OutputStream i_out, String p_text) throws IOException {
            i_out.write(p_text.getBytes());

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), "> ", p_text);
            }
        }

        /**
         * Header with a text name and a text value. The name is encoded in the default charset,
         * through pHasBytes when it offers bytes, and both name and value pass the CR, LF and NUL
         * check.
         */
        private void sendResponseHeader(OutputStream i_out, CharSequence p_name, String p_value) throws IOException {
        	writeResponseHeader(i_out, p_name instanceof pHasBytes ? ((pHasBytes) p_name).getBytes(Charset.defaultCharset()) : p_name.toString().getBytes(Charset.defaultCharset()));
            i_out.write(PROTOCOL_COLON_BYTES);
            writeResponseHeader(i_out, p_value.getBytes());
            i_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
            	pStaticTraceImpl.debug(getName(), "> ", p_name, ": ", p_value);
            }
        }
        
        /**
         * A null value leaves the header out entirely. The Keep-Alive line relies on this for
         * HTTP/1.0 and for closing connections.
         */
        private void sendResponseHeader(OutputStream i_out, byte[] p_name, byte[] p_value) throws IOException {
            if (p_value == null) {
                return;
            }

            writeResponseHeader(i_out, p_name);
            i_out.write(PROTOCOL_COLON_BYTES);
            writeResponseHeader(i_out, p_value);
            i_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), "> ", new String(p_name), ": ", new String(p_value));
            }
        }

        private void sendResponseHeader(OutputStream i_out, byte[] p_name, String p_value) throws IOException {
            writeResponseHeader(i_out, p_name);
            i_out.write(PROTOCOL_COLON_BYTES);
            writeResponseHeader(i_out, p_value.getBytes());
            i_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), "> ", new String(p_name), ": ", p_value);
            }
        }

        private void sendEmptyLine(OutputStream i_out) throws IOException {
            i_out.write(PROTOCOL_EMPTY_LINE_BYTES);

            if (m_flag_debug && pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(getName(), ": >");
            }
        }

        /**
         * A time equal to the server start time returns the string cached in startImpl; the match
         * is to the millisecond. Otherwise a pool worker uses its own formatter, and any other
         * thread builds a new formatter on each call.
         */
        public String formatDate(long p_time) {
            if (p_time == getDateStarted()) {
                return m_date_started;
            }

            Thread i_current = Thread.currentThread();

            if (i_current instanceof pWorkerThread) {
                return ((pWorkerThread) i_current).getDateFormat().format(p_time);
            }

            else {
                return (new pRFC1123DateFormat()).format(p_time);
            }
        }

        /**
         * Byte form of formatDate, with the same choice between the cached value and a formatter.
         */
        public byte[] formatDateToBytes(long p_time) {
            if (p_time == getDateStarted()) {
                return m_date_started_bytes;
            }

            Thread i_current = Thread.currentThread();

            if (i_current instanceof pWorkerThread) {
                return ((pWorkerThread) i_current).getDateFormat().formatToBytes(p_time);
            }

            else {
                return (new pRFC1123DateFormat()).formatToBytes(p_time);
            }
        }

        /**
         * Maps the method token to a constant by its first character and then the remaining
         * characters, so a known method yields the shared constant instance. Example: PUT starts
         * with P, fails the POST comparison and matches PUT. Matching is case-sensitive, so get
         * comes back as a new substring, and an empty range gives the empty string.
         */
        private String parseMethod(CharSequence p_line, int p_start, int p_end) {
            if (p_end > p_start) {
                switch (p_line.charAt(p_start)) {
                    case 'D': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_DELETE, 1, PROTOCOL_METHOD_DELETE.length())) {
                            return PROTOCOL_METHOD_DELETE;
                        }

                        else {
                            return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                        }
                    }

                    case 'G': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_GET, 1, PROTOCOL_METHOD_GET.length())) {
                            return PROTOCOL_METHOD_GET;
                        }

                        else {
                            return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                        }
                    }

                    case 'H': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_HEAD, 1, PROTOCOL_METHOD_HEAD.length())) {
                            return PROTOCOL_METHOD_HEAD;
                        }

                        else {
                            return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                        }
                    }

                    case 'O': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_OPTIONS, 1, PROTOCOL_METHOD_OPTIONS.length())) {
                            return PROTOCOL_METHOD_OPTIONS;
                        }

                        else {
                            return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                        }
                    }

                    case 'P': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_POST, 1, PROTOCOL_METHOD_POST.length())) {
                            return PROTOCOL_METHOD_POST;
                        }

                        else if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_PUT, 1, PROTOCOL_METHOD_PUT.length())) {
                            return PROTOCOL_METHOD_PUT;
                        }

                        else if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start + 1, p_end, PROTOCOL_METHOD_PATCH, 1, PROTOCOL_METHOD_PATCH.length())) {
                            return PROTOCOL_METHOD_PATCH;
                        }

                        else {
                            return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                        }
                    }

                    default: {
                        return pCharSequenceUtil_NoRangeCheck.substring(p_line, p_start, p_end);
                    }
                }
            }

            return "";
        }

        
        /**
         * Chooses the request class from the protocol token's last character, then checks the rest
         * against HTTP/1. A trailing 1 gives an HTTP/1.1 request and a trailing 0 an HTTP/1.0 one.
         * Example: HTTP/2.0 ends in 0, but HTTP/2. differs from HTTP/1., so the result is null and
         * run answers through errorProtocol.
         */
        private pHTTPMessage_Request parseProtocol(CharSequence p_line, int p_start, int p_end, String p_method, String i_uri) {
            if (p_end > p_start) {
                switch (p_line.charAt(p_end - 1)) {
                    case '1': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start, p_end - 1, PROTOCOL_HTTP_1_1, 0, PROTOCOL_HTTP_1_1.length() - 1)) {
                            return new pDefaultHTTPMessage_Request(this, p_method, i_uri);
                        }

                        else {
                            return null;
                        }
                    }

                    case '0': {
                        if (pCharSequenceUtil_NoRangeCheck.equals(p_line, p_start, p_end - 1, PROTOCOL_HTTP_1_0, 0, PROTOCOL_HTTP_1_0.length() - 1)) {
                            return new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_Request_1_0(this, p_method, i_uri);
                        }

                        else {
                            return null;
                        }
                    }

                    default: {
                        return null;
                    }
                }
            }

            return null;
        }

        
        /**
         * Answers an unknown protocol: a token starting with HTTP/, such as HTTP/2.0, gets 505,
         * and anything else gets 400. The response is returned so that run's finally can close it.
         */
        private pHTTPMessage_Response errorProtocol(pBaseStringBuilder p_line, int p_start, int p_end) throws IOException {
            String i_protocol = p_line.substring(p_start, p_end);

            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(getName(), "Request first line unknown protocol: ", i_protocol);
                pStaticTraceImpl.error(getName(), "Request first line unknown protocol: ", p_line);
            }

            if (pHTTPServer.this.getTrace_Access() != null) {
                traceAccess("Request first line unknown protocol: ", i_protocol, "");
            }

            pHTTPMessage_Response i_rep 							= null;

            if (i_protocol.startsWith("HTTP/")) {
                sendResponse(
                		(pHTTPMessage_Request) null, 
                		i_rep = pHTTPMessage_Response.RESPONSE_505,
                		(byte[]) null
                );
            }

            else {
                sendResponse(
                		(pHTTPMessage_Request) null, 
                		i_rep = pHTTPMessage_Response.RESPONSE_400,
                		(byte[]) null
                );
            }

            m_flag_debug 											= true;

            return i_rep;
        }

        
        /**
         * Name shown in traces and in the manager view.
         */
        @Override
        public String toString() {
            return getName();
        }
    }
    
    
    public static class pList_Thread_Connection extends pArrayList<pClientConnection>  {
    	
    	public pList_Thread_Connection(String p_id, String p_tostring) {
			super(p_id, p_tostring);
    	}            
    }
    
    /**
     * Registry of every server this class constructs. initHTTPServer adds each instance, and the
     * static stop(String[]) walks its keys.
     */
    private static final pObjectCache											m_cache_data				= new pObjectCache("0", "HTTP Servers");
    
    /**
     * Encodings sendBody_ContentEncoding can produce. supportContentEncoding tests exact names
     * against this list.
     */
    private static final ArrayList<String>										m_supported_content_encoding=new ArrayList<String>(3);
    
    /**
     * Server header value: the simple class name, pHTTPServer. It is sent with every response,
     * from the prebuilt bytes below, and appears in the text rendering.
     */
    private static final String													m_header_server				= pHTTPServer.class.getSimpleName();
    
    private static final byte[] m_header_server_bytes 						= m_header_server.getBytes();
    
    static {
    	pObjectCache.getDefaultInstance().put(pHTTPServer.class, m_cache_data);
    	
    	m_supported_content_encoding.add("identity");
    	m_supported_content_encoding.add("gzip");
    }

    /**
     * Bit of the parent's internal flag set that holds the daemon setting, reserved once for the
     * class.
     */
    private static final int													FLAG_INDEX_DAEMON;
    
    
    static {
        FLAG_INDEX_DAEMON										= reserveInternalFlagIndex();
    }
    
    /**
     * Created in startImpl. Transport threads, and the workers of the fixed pool, are placed in
     * it.
     */
    private ThreadGroup 																	m_data_thgroup;

    private pList_Thread_Connection 														m_data_threads_connection;

    private pList_Thread_Transport 															m_data_threads_transport;

    private pList_HTTPServer_Transport 														m_data_transports 			=
        new pList_HTTPServer_Transport(LISTID_TRANSPORTS,": Transports") {

        @Override
        public String toString() {
            return pHTTPServer.this.getName().concat(super.toString());
        }
    };

    /**
     * Keeps running transports in step with the list. A transport added while the server runs is
     * started at once, and one removed is stopped. A transport added while the server is stopped
     * waits for startImpl.
     */
    private pSimpleListListener 															m_listener_transports 		=
        new pSimpleListListener() {

        public void added(pSimpleList p_list, Object p_value) {
            if (!(p_value instanceof pTransport))
            {
                return;
            }
            if (isStarted()) {
                try {
                    start((pTransport) p_value, false);
                }

                catch (Exception ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error(getName(), "Failed to start transport: ", p_value.toString(), ex);
                    }
                }
            }
        }

        public void removed(pSimpleList p_list, Object p_value)
        {
            if (!(p_value instanceof pTransport))
            {
                return;
            }

            if (isStarted()) {
                stop((pTransport) p_value);
            }
        }

        public void cleared(pSimpleList p_list) {
        }

        public void updated(pSimpleList p_list, Object p_value) {
        }

        public void closed(pSimpleList p_list) {
        }
    };

    /**
     * Handler for / with any method, answering with RESPONSE_200. removeAllHandlers puts it back.
     */
    public static final pHTTPRequestHandler 												m_handler_default_index 	=
        new pAbstractHTTPRequestHandler() {

        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            return pHTTPMessage_Response.RESPONSE_200;
        }

        @Override
        public String toString() {
            return "Default Handler: Success";
        }
    };

    public static boolean supportContentEncoding(String p_encoding) {
    	return m_supported_content_encoding.contains(p_encoding);
    }
    
    /**
     * Builds a server with no transport. init or addTransport must supply one before start.
     */
    public pHTTPServer() throws IOException {
        initHTTPServer(null);
    }
    
    /**
     * Replaces the config handler created by the field initializer, which runs before this
     * constructor body.
     */
    public pHTTPServer(pConfigHandler p_config_handler) throws IOException {
        m_handler_config								= p_config_handler;
        initHTTPServer(null);
    }

    public pHTTPServer(int p_port) throws IOException {
        initHTTPServer(new pTransport(this, p_port, null));
    }
    
    public pHTTPServer(int p_port, String p_host) throws IOException {
        initHTTPServer(new pTransport(this, p_port, p_host));
    }

    /**
     * Serves on a caller-owned ServerSocket, which stopping leaves open.
     */
    public pHTTPServer(ServerSocket p_socket) throws IOException {
        initHTTPServer(new pTransport(p_socket));
    }

    public pList_HTTPServer_Transport getTransports()
    {
        return m_data_transports;
    }

    /**
     * Common setup. Servers are daemons by default, the transport list is shown in the manager
     * view, and a given transport names the server after its port. The instance is registered in
     * m_cache_data, default and internal handlers are added, and the accept-encoding handler is
     * configured. The list listener is attached last, after the initial transport is already in
     * the list.
     */
    private void initHTTPServer(pTransport p_transport) {
    	
    	setDaemon(true);
    	
    	pDefaultManagerView.addRuntimeList(getManagerView(), m_data_transports);
    	
        if (p_transport != null) {
            m_data_transports.addElement(p_transport);
            setName(pStringUtil.concat("HTTP Server (", p_transport.getPort(), ")"), false);
        }

        m_cache_data.put(this, this);

        initDefaultRequestHandlers();

        addInternalHandler(new pHTTPServerUtil.pHTTPRequestHandler_CheckMethod());
        addInternalHandler(new pHTTPServerUtil.pHTTPRequestHandler_CheckAcceptCharset());
        addInternalHandler(new pHTTPServerUtil.pHTTPRequestHandler_CheckAcceptEncoding());
        
        // The accept-encoding handler is kept in a field so readConfigHandler can configure it
        // again later.
        addHandler(m_data_handler_accept_encoding = new pHTTPServerUtil.pHTTPResponseHandler_AcceptEncoding());

        m_data_handler_accept_encoding.configure(this);
        
        m_data_transports.addSimpleListListener(m_listener_transports);
    }

    
    /**
     * Detaches the transport listener, so later list changes start or stop nothing, then disposes
     * the embedded server and the parent.
     */
    public void dispose() {
    	if (m_listener_transports != null) {
   			m_data_transports.removeSimpleListListener(m_listener_transports);
    	}
    	
    	m_listener_transports 													= null;
    	
        m_data_server.dispose();
        
        super.dispose();
    }

    private void initDefaultRequestHandlers()
    {
        addHandler("*", "/", m_handler_default_index);
    }

    public pHTTPServerConstants getConstants()
    {
    	return m_data_constants;
    }
    
    private pTrace m_tracer_access;

    /**
     * Null turns access logging off; every traceAccess call site checks for null first.
     */
    public pTrace getTrace_Access()
    {
        return m_tracer_access;
    }

    public void setTrace_Access(pTrace p_trace)
    {
        m_tracer_access 													= p_trace;
    }
    
    private pConfigHandler	m_handler_config = new pConfigHandler(this);
    
    @Override
	public pConfigHandler getConfigHandler() {
    	return m_handler_config;
	}

	/**
	 * Reapplies the accept-encoding options from the config handler. init calls it so that options
	 * parsed after construction take effect.
	 */
	@Override
	public void readConfigHandler() {
    	if (m_data_handler_accept_encoding != null) {
    		m_data_handler_accept_encoding.configure(this);
    	}
	}

    private pConfig m_data_config = new pConfig();
    
    public pConfig getConfig() {
    	return m_data_config;
    }
    
    
    /**
     * Starting goes through the embedded pDefaultServer, whose overrides below supply the naming,
     * start and stop steps.
     */
    public void start() {
        m_data_server.start();
    }

    /**
     * Worker pool built in startImpl. It stays null when max threads is 0 or less from the first
     * start, and each connection then runs on its own new thread.
     */
    private ThreadPoolExecutor m_data_threads;

    /**
     * Host matchers that init fills and that transport threads read in accept. They are plain
     * HashSets without a lock; main fills them through init before it calls start.
     */
    private final Set<pStringMatcher> m_data_host_blacklist				= new HashSet<pStringMatcher>();
    private final Set<pStringMatcher> m_data_host_whitelist				= new HashSet<pStringMatcher>();
        
    private final pDefaultServer m_data_server 							= new pDefaultServer("HTTP Server") {
        public String getName() {
            return pHTTPServer.this.getName();
        }

        // Names the server after the first transport's port, unless the user has set a name.
        protected void preStart() {
            // Only the first transport names the server
            if (m_data_transports.size() > 0)
            {
                pTransport i_transport = m_data_transports.elementAt(0);
                if (!pHTTPServer.this.userSetName()) {
                    pHTTPServer.this.setName(pStringUtil.concat("HTTP Server (", i_transport.getPort(),")"), false);
                }
            }
        }

        protected void startImpl() {
            pHTTPServer.this.startImpl();
        }

        // Stops in this order: disables the transports, which closes their sockets and ends
        // accept; disables the listener threads; shuts the pool down; waits for listed
        // connections. Finally it closes each transport and enables it again, so that a later
        // start reopens it.
        protected void stopImpl() {
        	
        	for (int i = 0; i < m_data_transports.size(); i++) {
        		pTransport i_transport										= m_data_transports.elementAt(i);

        		i_transport.setEnabled(false);
            }

        	createThreadTransportTable();

        	for (Object i_thread: m_data_threads_transport.getObjectList()) {
        		if (i_thread instanceof pThread_Transport) {
        			((pThread_Transport) i_thread).setEnabled(false);
        		}
        	}
        	
            if (m_data_threads != null) {

            	// shutdown() lets running and queued connection tasks finish without interrupting
            	// them. isShutdown is true as soon as shutdown has been called, so this loop
            	// sleeps once.
            	m_data_threads.shutdown();

            	do {
            		try {
            			Thread.sleep(1000);
            		}
            		
            		catch (InterruptedException ex) {
            			if (pStaticTraceImpl.isErrorEnabled()) {
            				pStaticTraceImpl.error(getName(), "Thread interrupted: server stop", ex);
            			}
            		}
            	}
            	while (!m_data_threads.isShutdown());
            }

            // Waits once a second while the connection list is not empty. Only while info tracing
            // is on are the names logged and, after more than 10 passes, the sockets closed.
            if (m_data_threads_connection != null ) {
        		int i															= 0;
                
                while (m_data_threads_connection.size() > 0) {
            		if (pStaticTraceImpl.isInfoEnabled()) {

            			try {
	                		for (Object i_thread: m_data_threads_connection.getObjectList()) {
	                			pStaticTraceImpl.info(pHTTPServer.this.getName(), "Waiting for ", ((pClientConnection) i_thread).getName(), " to close...");
	                			
	                			if (i > 10) {
	                				((pClientConnection) i_thread).close();
	                			}
	                		}
            			}
            			
            			catch (Exception e) {
            				
            			}
            		}

            		try {
            			Thread.sleep(1000);
            		}
                    
            		catch (InterruptedException ex) {
            			if (pStaticTraceImpl.isErrorEnabled()) {
            				pStaticTraceImpl.error(getName(), "Thread interrupted: server stop", ex);
            			}
            		}

            		i++;
                }
            }

            for (Object i_transport: m_data_transports.getObjectList()) {
            	if (i_transport instanceof pTransport) {
            		((pTransport) i_transport).close();
            		// Closed and enabled again, so that a later start() opens it anew
            		((pTransport) i_transport).setEnabled(true);
            	}
            }
        }
    };

    /**
     * Builds the thread group and the worker pool, adds the built-in resource handlers, starts
     * each transport, and caches the start date text. Pool choice: max and min both above 0 give a
     * growing pool with idle expiry; max above 0 with min 0 or less gives a fixed pool of max
     * threads; max 0 or less gives no pool.
     */
    private void startImpl() {
        m_data_thgroup 															= new ThreadGroup(getName());

        // Pool sizes are read from the options at every start.
        int i_min_threads = m_cmdline.UARG_MIN_THREADS.getValue(this);
        int i_max_threads = m_cmdline.UARG_MAX_THREADS.getValue(this);

        if (i_max_threads > 0) {

            if (i_min_threads > 0) {
                int i_timeout = m_cmdline.UARG_THREAD_TIMEOUT.getValue(this);

                // A connection goes to an idle worker, else to a new one up to the maximum, else it waits in the queue
                LinkedTransferQueue<Runnable> i_queue = new LinkedTransferQueue<Runnable>() {
                	// tryTransfer succeeds only when a worker is already waiting for a task.
                	// Returning false is what makes execute add a thread above the core size.
                	public boolean offer(Runnable p_task) {
                		return tryTransfer(p_task);
                	}
                };

                // The core size is min and the ceiling is max; threads above min end after the
                // idle timeout in seconds. A timeout of 0 or less uses Long.MAX_VALUE nanoseconds,
                // about 292 years, so idle threads stay. When all max threads are busy, offer
                // fails and the rejection handler passed last puts the task into the unbounded
                // queue, where it waits for a free worker without blocking the listener.
                m_data_threads = new ThreadPoolExecutor(
                    i_min_threads,
                    i_max_threads,
                    (i_timeout <= 0 ? Long.MAX_VALUE : i_timeout),
                    (i_timeout <= 0 ? TimeUnit.NANOSECONDS : TimeUnit.SECONDS),
                    i_queue,
                    new pThreadFactory("",true) {
                    public String getNamePrefix() {
                        return pHTTPServer.this.getName().concat(": Pool Worker ");
                    }
                    
                    @Override
                    public Thread newThread(Runnable r) {
                    	// pWorkerThread gives each worker its own date formatters. Workers are
                    	// daemons, so they do not keep the process alive.
                    	pWorkerThread i_result = new pWorkerThread(getThreadGroup(), r);
                    	
                    	i_result.setName(pStringUtil.concat(pHTTPServer.this.getName(), ": Worker ", i_result.getName()));
                    	i_result.setDaemon(true);
                    	
                    	return i_result;
                    }
                }, (p_task, p_pool) -> i_queue.put(p_task));

                if (pStaticTraceImpl.isInfoEnabled())
                {
                    pStaticTraceImpl.info(this.getName(), "Using thread pool (min ", pString.toString(i_min_threads), " thread(s), max ",
                        pString.toString(i_max_threads), " thread(s), idle timeout ", pString.toString(i_timeout), "s)");
                }
            }

            else {
                ThreadFactory i_factory = new ThreadFactory() {
                	
                    public Thread newThread(Runnable r) {
                    	pWorkerThread i_result = new pWorkerThread(m_data_thgroup, r);
                    	
                    	i_result.setName(pStringUtil.concat(pHTTPServer.this.getName(), ": Worker ", i_result.getName()));
                    	i_result.setDaemon(true);
                    	
                        return i_result;
                    }

                };

                // Fixed pool: core equals max, so the zero keep-alive never removes threads. The
                // unbounded LinkedBlockingQueue holds connections while all threads are busy.
                m_data_threads = new ThreadPoolExecutor(
                    i_max_threads,
                    i_max_threads,
                    0,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    i_factory);

                if (pStaticTraceImpl.isInfoEnabled())
                {
                    pStaticTraceImpl.info(this.getName(), "Using fixed thread pool (", pString.toString(i_max_threads), " thread(s))");
                }
            }

            // Prestarting runs no-op tasks so that threads exist before the first client arrives.
            // Each execute made while the pool is below its core size creates a worker.
            if (m_cmdline.UARG_PRESTART_ONE_THREAD.getValue(this) || m_cmdline.UARG_PRESTART_ALL_THREADS.getValue(this)) {
                Runnable i_donothing = new Runnable() {
                    public void run() {
                    }
                };

                if (m_cmdline.UARG_PRESTART_ALL_THREADS.getValue(this)) {
                    for (int i = 0; i < m_data_threads.getMaximumPoolSize(); i++)
                    {
                        m_data_threads.execute(i_donothing);
                    }
                }

                else {
                    m_data_threads.execute(i_donothing);
                }
            }
        }

        else {
            if (pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(this.getName(), "Using no thread pool");
            }
        }


        pBaseStringBuilder i_builder = new pBaseStringBuilder();


        // GIF resources served from resources/images next to this class, each under its own path.
        for (String i_res : new String[] { 
                "/line-wait.gif", 
                "/internal-gopher-image.gif", 
                "/internal-gopher-menu.gif", 
                "/internal-gopher-movie.gif", 
                "/internal-gopher-sound.gif", 
                "/internal-gopher-text.gif",
        }) {
            
            addHandler("GET", i_res, new pHTTPRequestHandler_ResourceResponse("image/gif", this.getClass(),
                    pBaseStringBuilder.append(i_builder, "resources/images", i_res)));
        }

        // Class-path resources of pHTTPRequestHandler_FileResponse, served under
        // /internal-resources/.
        addHandler(new pHTTPRequestHandler_ResourceResponse("/internal-resources/", 
        		pHTTPRequestHandler_FileResponse.class));


        // Counts the transports that started. With none, the method returns before the start date
        // is cached; with only some, a warning is logged.
        int n															= 0;
        
        for (int i = 0; i < m_data_transports.size(); i++)
        {
            pTransport i_transport = m_data_transports.elementAt(i);

            try {
                start(i_transport, i == 0);
                n++;
            }

            catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(getName(), "Failed to start transport: ", i_transport.toString(), ex);
                }
            }
        }

        if (n < m_data_transports.size()) {
	
        	if (n == 0) {
	            return;
            }
        	
        	else {
	            if (pStaticTraceImpl.isWarningEnabled()) {
	                pStaticTraceImpl.warn(getName(), "Server is starting but not all transports are started...");
	            }
        	}
        }

        pRFC1123DateFormat i_format = new pRFC1123DateFormat();

        // Cached for formatDate and formatDateToBytes, which return these values when asked for
        // the start time.
        m_date_started = i_format.format(getDateStarted());
        m_date_started_bytes = i_format.formatToBytes(getDateStarted());
    }

    /**
     * Starts a transport only once; a transport already marked started is skipped. The socket is
     * bound even for a disabled transport, which then gets no listener thread but is still marked
     * started.
     */
    private void start(pTransport p_transport, boolean p_first) throws Exception {

        if (p_transport.m_flag_started) {
            return;
        }

        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(getName(), "Starting transport: ", p_transport.toString(), "...");
        }

        // Binding first means a bind failure throws before any thread starts and before the
        // transport is marked started.
        p_transport.getServerSocket();

        if (!p_transport.isEnabled()) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(getName(), p_transport.toString(), " is disabled");
            }
        }

        else {
            pThread_Transport i_thread										= new pThread_Transport(p_transport);
            i_thread.start();

            synchronized (this) {
            	createThreadTransportTable();
            	
            	m_data_threads_transport.addElement(i_thread);
            }
        }
        
        p_transport.m_flag_started 												= true;
        
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(
            		getName(),
                    "Starting transport: ",
                    p_transport.toString(), "... Done."
            );
        }
    }

    
    public void stop() {
        m_data_server.stop();
    }

    /**
     * Stops one transport. Disabling closes its socket, and the listener thread bound to it is
     * disabled. prepareForShutdown then runs on every transport thread in the list, so this waits
     * for their running connections too, before the transport is closed.
     */
    private void stop(pTransport p_transport) {	
        p_transport.setEnabled(false);

        createThreadTransportTable();

        for (Object i_thread: m_data_threads_transport.getObjectList()) {
        	if (i_thread instanceof pThread_Transport) {
            	
        		pThread_Transport i_thread_transport					= (pThread_Transport) i_thread;

        		// Listener threads of other transports stay enabled.
        		if (i_thread_transport.m_data_transport == p_transport) {
        			i_thread_transport.setEnabled(false);
            	}

        		i_thread_transport.prepareForShutdown();
        	}
        }

        p_transport.close();        
    }
    
    public boolean isStarted()
    {
        return m_data_server.isStarted();
    }

    public boolean canStart()
    {
        return true;
    }

    public boolean canStop()
    {
        return true;
    }

    /**
     * Adding goes through the list, whose listener starts the transport at once when the server is
     * running.
     */
    public void addTransport(int p_port) {
        m_data_transports.addElement(new pTransport(this, p_port, null));
    }

    public void addTransport(int p_port, String p_host) {
        m_data_transports.addElement(new pTransport(this, p_port, p_host));
    }


    public void addTransport(ServerSocket p_socket)
    {
        m_data_transports.addElement(new pTransport(p_socket));
    }
    
    public void addChangeListener(ChangeListener p_listener)
    {
        m_data_server.addChangeListener(p_listener);
    }

    
    public void removeChangeListener(ChangeListener p_listener)
    {
        m_data_server.removeChangeListener(p_listener);
    }

    private pHTTPPayloadHandler.pList_pHTTPPayloadHandler m_data_payload_handlers;

    private final ReentrantReadWriteLock m_lock_payload_handlers				= new ReentrantReadWriteLock();

    /**
     * Null is ignored. The list is created on demand, and adding takes the write lock, so
     * handleBodyChunk never walks the list while it is being changed.
     */
    public void addHandler(pHTTPPayloadHandler p_handler) {
    	if (p_handler == null) {
    		return;
    	}
    	
        createPayloadHandlerTable();

        m_lock_payload_handlers.writeLock().lock();

        try {
            m_data_payload_handlers.addElement(p_handler);
        }
        
        finally {
        	m_lock_payload_handlers.writeLock().unlock();
        }
    }

    /**
     * A null handler and a list that does not exist yet are both ignored.
     */
    public void removeHandler(pHTTPPayloadHandler p_handler) {
    	if (p_handler == null) {
    		return;
    	}
    	
        m_lock_payload_handlers.writeLock().lock();

        try {
            if (m_data_payload_handlers != null) {
                m_data_payload_handlers.removeElement(p_handler);
            }
        }

        finally {
        	m_lock_payload_handlers.writeLock().unlock();
        }
    }

    /**
     * Called by the chunked decoder for each request body chunk, in arrival order; every enabled
     * handler gets the request and the chunk bytes. The read lock lets several connections
     * dispatch at once while add and remove wait. An exception from one handler skips the
     * remaining handlers for that chunk and is logged by the decoder.
     */
    private void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable {
    	
        m_lock_payload_handlers.readLock().lock();
        
        try {
            if (m_data_payload_handlers != null) {
            	
            	int i_len = m_data_payload_handlers.size();
            	
            	for (int i = 0; i < i_len; i++) {
            		pHTTPPayloadHandler i_handler = m_data_payload_handlers.elementAt(i);
                
            		if (i_handler.isEnabled()) {
            			i_handler.handleBodyChunk(p_request, p_chunk);
            		}
            	}
            }
        }

        finally {
        	m_lock_payload_handlers.readLock().unlock();
        }
    }

    
    /**
     * Creates the transport-thread list on first use and shows it in the manager view. The
     * transport-thread constructor and start(pTransport) call it while holding the server's
     * monitor.
     */
    private void createThreadTransportTable() {
    	
        if (m_data_threads_transport == null) {
            pDefaultManagerView.addRuntimeList(getManagerView(), m_data_threads_transport = new pList_Thread_Transport(LISTID_THREAD_CONNECTIONS, ": Transport Threads") {
                
        		@Override
            	public String toString() {
                	return pHTTPServer.this.getName() + super.toString();
            	}
            });
        }
    }

    /**
     * Creates the payload-handler list under the write lock, checking again inside it, so two
     * first calls at the same time create only one list.
     */
    private void createPayloadHandlerTable() {
    	
        m_lock_payload_handlers.writeLock().lock();

        try {
            if (m_data_payload_handlers == null) {
                pDefaultManagerView.addRuntimeList(getManagerView(), m_data_payload_handlers = new pHTTPPayloadHandler.pList_pHTTPPayloadHandler(LISTID_PAYLOAD_HANDLERS, ": Request Handlers (Payload Chunks)") {
                    
                	@Override
                    public String toString() {
                        return pHTTPServer.this.getName() + super.toString();
                    }
                });
            }
        }
        
        finally {
        	m_lock_payload_handlers.writeLock().unlock();
        }
    }

    /**
     * After the parent builds the manager view, the server's lists are attached; lists not created
     * yet are passed as null.
     */
    public boolean createManagerView() {
    	
        boolean i_result = super.createManagerView();

        if (i_result) {
            pDefaultManagerView.addRuntimeList(getManagerView(), m_data_threads_connection);            
            pDefaultManagerView.addRuntimeList(getManagerView(), m_data_threads_transport);            
            pDefaultManagerView.addRuntimeList(getManagerView(), m_data_payload_handlers);
            pDefaultManagerView.addRuntimeList(getManagerView(), m_data_transports);
        }

        return i_result;
    }

    /**
     * Falls back to 404 when no handler in the chain produced a response.
     */
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
    {
        pHTTPMessage_Response i_result = super.handle(p_request);
        if (i_result != null) {
        	return i_result;
        }
        
        else {
        	return pHTTPMessage_Response.RESPONSE_404;
        }
    }

    private byte[] m_date_started_bytes;

    public long getDateStarted()
    {
        return m_data_server.getDateStarted();
    }

    private String m_date_started;

    /**
     * Registers the command-line options in titled groups for the usage text, then lets the
     * constants object add its own options.
     */
    public void prepareUsage(pStaticCmdLineTool p_engine) {
    	
    	p_engine.setAutoScriptPath();
    	
    	p_engine.getUsageArgs().add("HTTP Server", m_cmdline.UARG_PORT);
    	p_engine.getUsageArgs().add("HTTP Server", m_cmdline.UARG_FOLDER);
    	p_engine.getUsageArgs().add("HTTP Server", m_cmdline.UARG_FAVICON);

    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_PORT);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_PORT_ENABLED);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_AUTO);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_KEY_NAME);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_KEY_PWD);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_JKS_PWD);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_JKS);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_JKS_TYPE);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_JKS_PROVIDER);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_PROTOCOL);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_ENABLED_PROTOCOLS);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_ENABLED_CIPHERS);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_SESSION_CREATION);
    	p_engine.getUsageArgs().add("HTTPS Server", m_cmdline.UARG_SSL_REQUIRE_CLIENT_AUTH);
    	
       	p_engine.getUsageArgs().add("Default Basic Authentication", m_cmdline.UARG_AUTH_DEFAULT_ENABLED);
       	p_engine.getUsageArgs().add("Default Basic Authentication", m_cmdline.UARG_AUTH_DEFAULT_REALM);
       	p_engine.getUsageArgs().add("Default Basic Authentication", m_cmdline.UARG_AUTH_DEFAULT_LOGIN);
       	p_engine.getUsageArgs().add("Default Basic Authentication", m_cmdline.UARG_AUTH_DEFAULT_PASSWORD);

       	p_engine.getUsageArgs().add("Performance", m_cmdline.UARG_MIN_THREADS);
    	p_engine.getUsageArgs().add("Performance", m_cmdline.UARG_MAX_THREADS);
    	p_engine.getUsageArgs().add("Performance", m_cmdline.UARG_THREAD_TIMEOUT);
    	p_engine.getUsageArgs().add("Performance", m_cmdline.UARG_PRESTART_ONE_THREAD);
    	p_engine.getUsageArgs().add("Performance", m_cmdline.UARG_PRESTART_ALL_THREADS);
    	
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_READ_TIMEOUT_MS);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_READ_REQ_TIMEOUT_MS);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_LINGER_ENABLED);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_LINGER_MS);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_RCVBUF);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_REUSE_ADDRESS);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_SNDBUF);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_TIMEOUT_MS);
    	p_engine.getUsageArgs().add("Client Connection", m_cmdline.UARG_CONN_SO_TCP_NODELAY);
    	
    	p_engine.getUsageArgs().add("Security", m_cmdline.UARG_HOSTNAME_BLACKLIST);
    	p_engine.getUsageArgs().add("Security", m_cmdline.UARG_HOSTNAME_WHITELIST);
    	
    	m_data_constants.prepareUsage(p_engine);
    }

    /**
     * Options are read through this object. Every server shares DEFAULT_COMMANDLINE unless one is
     * assigned, as main does.
     */
    private pCommandLine m_cmdline 														= DEFAULT_COMMANDLINE;
    
    /**
     * Option definitions for the command line. Each option's default comes from the
     * pHTTPServerConstants property it is built with, and values are read with getValue(server).
     */
    private static class pCommandLine {

		public pIntegerUsageArg UARG_PORT 											= new pIntegerUsageArg(
            "port", 
            null, 
            pStringUtil.concat(
            		"HTTP Port number (default is ", 
            		pHTTPServerConstants.PROP_PORT.getDefaultValue(), 
            		")."
    		),
            pHTTPServerConstants.PROP_PORT
        );

        public pStringUsageArg UARG_HOST 											= new pStringUsageArg(
            "host", 
            null, 
            pStringUtil.concat(
            		"HTTP Hostname to listen to (default is ", 
            		pHTTPServerConstants.PROP_HOST.getDefaultValue(), 
            		")."
            ),
            pHTTPServerConstants.PROP_HOST
        );

        public pStringListUsageArg UARG_FOLDER 										= new pStringListUsageArg(
        	"folder",
        	"[-folder [uri-prefix,]foldername]", 
        	"Virtual folder: attach the existing folder as a server virtual folder."
        );

        public pBooleanUsageArg UARG_SSL 											= new pBooleanUsageArg(
            "ssl",  
            null,
            "Enables SSL (default is off, e.g. disabled).",
            pHTTPServerConstants.PROP_SSL_ENABLED
       	);

        public pBooleanUsageArg UARG_SSL_AUTO 										= new pBooleanUsageArg(
            "ssl-auto", 
            null, 
            "Generates a temporary keystore file (default is off, e.g. disabled).",
            pHTTPServerConstants.PROP_SSL_AUTO
            );

        
        public pStringUsageArg UARG_SSL_AUTO_DNAME 									= new pStringUsageArg(
        		"ssl-auto-dname",
        		null,
        		"DName for key generated in the temporary keystore file (if ssl-auto is on, default is \"CN=<server hostname>, OU=orgUnit, O=org, L=city, S=state, C=countryCode\").",
        		pHTTPServerConstants.PROP_SSL_AUTO_DNAME
    		);

        
        public pStringUsageArg UARG_SSL_AUTO_CNAME 									= new pStringUsageArg(
        		"ssl-auto-cname",
        		null,
        		"CName for key generated in the temporary keystore file (if ssl-auto is on, default is <server hostname>).",
        		pHTTPServerConstants.PROP_SSL_AUTO_CNAME
    		);
        
        public pStringUsageArg UARG_SSL_AUTO_SAN 									= new pStringUsageArg(
        		"ssl-auto-san",
        		null,
        		"Subject Alternative Name for key generated in the temporary keystore file (if ssl-auto is on, default is \"SAN=dns:localhost,ip:127.0.0.1\").",
        		pHTTPServerConstants.PROP_SSL_AUTO_SAN
    		);


        public pIntegerUsageArg UARG_SSL_PORT 										= new pIntegerUsageArg(
                "ssl-port", 
                null, 
                pStringUtil.concat(
                		"SSL Port number (if ssl-port-enabled is enabled; default is ",
                		pHTTPServerConstants.PROP_SSL_PORT.getDefaultValue(), 
                		")."
        			),
        			pHTTPServerConstants.PROP_SSL_PORT
                );
        
        public pBooleanUsageArg UARG_SSL_PORT_ENABLED								= new pBooleanUsageArg(
            "ssl-port-enabled", 
            null,
            "Uses a separate port for SSL (if enabled, default non-SSL port remains; default is off, e.g. disabled).", 
            pHTTPServerConstants.PROP_SSL_PORT_ENABLED
        );
        
        /**
         * When set, pSSLTransport deletes every other alias from the loaded keystore, comparing
         * names ignoring case.
         */
        public pPasswordUsageArg UARG_SSL_KEY_NAME 									= new pPasswordUsageArg(
            "ssl-key-name",  
            null,
            "Name of the Private Key/Alias in Keystore if SSL is enabled (default value is \"mykey\").",
            pHTTPServerConstants.PROP_SSL_KEY_NAME
        );

        public pPasswordUsageArg UARG_SSL_KEY_PWD 									= new pPasswordUsageArg(
            "ssl-key-pwd", 
            null, 
            "Password for the Private Key in Keystore if SSL is enabled (default value is \"password\").",
            pHTTPServerConstants.PROP_SSL_KEY_PASSWORD
        );
        
        public pPasswordUsageArg UARG_SSL_JKS_PWD 									= new pPasswordUsageArg(
            "ssl-jks-pwd",  
            null,
            "Password for the Certificate Keystore if SSL is enabled (default value is \"password\").",
            pHTTPServerConstants.PROP_SSL_JKS_PASSWORD
        );
        
        public pInputFileUsageArg UARG_SSL_JKS 										= new pInputFileUsageArg(
        	"ssl-jks",
        	"[-ssl-jks file]", 
        	"Keystore file if SSL is enabled (default value is \"\").",
        	pHTTPServerConstants.PROP_SSL_JKS_FILE
        );

        public pStringUsageArg UARG_SSL_JKS_TYPE 									= new pStringUsageArg(
            "ssl-jks-type",  
            "[-ssl-jks-type type]",
            "Keystore type if SSL is enabled (default value is \"JKS\").",
            pHTTPServerConstants.PROP_SSL_JKS_TYPE
        );
        
        public pStringUsageArg UARG_SSL_JKS_PROVIDER 								= new pStringUsageArg(
            "ssl-jks-provider",  
            "[-ssl-jks-provider provider]",
            "Keystore provider if SSL is enabled (default is \"Default\").",
            pHTTPServerConstants.PROP_SSL_JKS_PROVIDER
        );
        
        public pStringUsageArg UARG_SSL_PROTOCOL 									= new pStringUsageArg(
            "ssl-protocol",  
            "[-ssl-protocol protocol]",
            "SSL protocol if SSL is enabled (default is \"SSLv3\").",
            pHTTPServerConstants.PROP_SSL_PROTOCOL
        );
        
		/**
		 * Ordered rules applied in prepareEnabledSSLProtocols: NONE, -ALL or -* clear the list,
		 * -name removes, and any other name is added.
		 */
		public pStringListUsageArg UARG_SSL_ENABLED_PROTOCOLS						= new pStringListUsageArg(
			"ssl-enabled-protocol",
			"[-ssl-enabled-protocol p1 [-ssl-enabled-protocol p2 [...]]]", 
			"Enables or disables SSL protocols if SSL is enabled.",
			pHTTPServerConstants.PROP_SSL_ENABLED_PROTOCOLS
		);

		/**
		 * Ordered rules applied in prepareSSLEnabledCiphers: the same as for protocols, plus
		 * wildcard patterns that bring back matching suites from the socket's initial list.
		 */
		public pStringListUsageArg UARG_SSL_ENABLED_CIPHERS							= new pStringListUsageArg(
			"ssl-enabled-cipher",
			"[-ssl-enabled-cipher cipher1 [-ssl-enabled-cipher cipher2 [...]]]", 
			"Enables or disables cipher suites if SSL is enabled.",
			pHTTPServerConstants.PROP_SSL_ENABLED_CIPHERS
		);

        /**
         * The default is the literal false, not a property. The socket flag changes only when the
         * option is given.
         */
        public pBooleanUsageArg UARG_SSL_SESSION_CREATION							= new pBooleanUsageArg(
            "ssl-session", 
            null,
            "Enables SSL session creation (default is off, e.g. disabled).",
            false
       	);
        
        public pBooleanUsageArg UARG_SSL_REQUIRE_CLIENT_AUTH 						= new pBooleanUsageArg(
            "ssl-req-client-auth", 
            null, 
            "Enables SSL Clients to authenticate with their certificate (default is off, e.g. disabled).",
            pHTTPServerConstants.PROP_SSL_REQUIRE_CLIENT_AUTH
        );
        
        public pBooleanUsageArg UARG_AUTH_DEFAULT_ENABLED 							= new pBooleanUsageArg("auth-default", null, "Enables the default basic authentication (default is disabled).", pHTTPServerConstants.PROP_AUTH_DEFAULT_ENABLED);
        public pStringUsageArg UARG_AUTH_DEFAULT_REALM 								= new pStringUsageArg("auth-default-realm", "[-auth-default-realm realm]", pStringUtil.concat("Realm for the default basic authentication (default is \"", pHTTPServerConstants.PROP_AUTH_DEFAULT_REALM.getDefaultValue(), "\")."), pHTTPServerConstants.PROP_AUTH_DEFAULT_REALM);
        public pStringUsageArg UARG_AUTH_DEFAULT_LOGIN 								= new pStringUsageArg("auth-default-login", "[-auth-default-login login]", pStringUtil.concat("Login for the default basic authentication (default is \"", pHTTPServerConstants.PROP_AUTH_DEFAULT_LOGIN.getDefaultValue(), "\")."), pHTTPServerConstants.PROP_AUTH_DEFAULT_LOGIN);
        public pPasswordUsageArg UARG_AUTH_DEFAULT_PASSWORD 						= new pPasswordUsageArg("auth-default-password", null,pStringUtil.concat("Password for the default basic authentication (default is \"", pHTTPServerConstants.PROP_AUTH_DEFAULT_PASSWORD.getDefaultValue(), "\")."), pHTTPServerConstants.PROP_AUTH_DEFAULT_PASSWORD);
        
        
        public pIntegerUsageArg UARG_MIN_THREADS 									= new pIntegerUsageArg("min-threads",
        	"[-min-threads <N>]", 
        	pStringUtil.concat(
        			"Uses a thread pool with a minimum of <N> threads (default value is ", 
            		pHTTPServerConstants.PROP_MINIMUM_THREADS.getDefaultValue(), 
            		")."
        	),
        	pHTTPServerConstants.PROP_MINIMUM_THREADS
        );

        public pIntegerUsageArg UARG_MAX_THREADS 									= new pIntegerUsageArg(
    		"max-threads",
    		"[-max-threads <N>]", 
    		pStringUtil.concat(
    				"Uses a thread pool with a maximum of <N> threads (default value is ", 
            		pHTTPServerConstants.PROP_MAXIMUM_THREADS.getDefaultValue(), 
            		")"
    		),
    		pHTTPServerConstants.PROP_MAXIMUM_THREADS
        );

        public pIntegerUsageArg UARG_THREAD_TIMEOUT 								= new pIntegerUsageArg(
        	"thread-timeout",
        	null, 
        	pStringUtil.concat(
        			"Timeout in seconds before idle pool threads are shut down (default value is ", 
            		pHTTPServerConstants.PROP_THREAD_TIMEOUT.getDefaultValue(), 
            		")."),
        	pHTTPServerConstants.PROP_THREAD_TIMEOUT
        );

        public pIntegerUsageArg UARG_CONN_READ_TIMEOUT_MS 							= new pIntegerUsageArg(
        		"conn-read-timeout",
            	null, 
            	pStringUtil.concat(
            			"Timeout in milliseconds before reading one byte is aborted (default value is ", 
                		pHTTPServerConstants.PROP_CONN_READ_TIMEOUT_MS.getDefaultValue(), 
                		")."
            	),
            	pHTTPServerConstants.PROP_CONN_READ_TIMEOUT_MS
        );
        
        public pIntegerUsageArg UARG_CONN_READ_REQ_TIMEOUT_MS 						= new pIntegerUsageArg(
        		"conn-read-req-timeout",
            	null, 
            	pStringUtil.concat(
            			"Timeout in milliseconds before reading a request is aborted (default value is ", 
                		pHTTPServerConstants.PROP_CONN_READ_REQ_TIMEOUT_MS.getDefaultValue(), 
                		")."
            	),
            	pHTTPServerConstants.PROP_CONN_READ_REQ_TIMEOUT_MS
        );


        
        public pIntegerUsageArg UARG_CONN_SO_RCVBUF 								= new pIntegerUsageArg("conn-so-rcvbuf",
        	null, 
        	pStringUtil.concat(
        			"Size of connection socket receiver buffer in bytes (default value is ", 
            		pHTTPServerConstants.PROP_CONN_SO_RCVBUF.getDefaultValue(), 
            		")."
        	),
        	pHTTPServerConstants.PROP_CONN_SO_RCVBUF
        );
        
        public pIntegerUsageArg UARG_SERV_SO_RCVBUF 								= new pIntegerUsageArg("serv-so-rcvbuf",
        	null, 
        	pStringUtil.concat(
        			"Size of server socket receiver buffer in bytes (default value is ", 
            		pHTTPServerConstants.PROP_SERV_SO_RCVBUF.getDefaultValue(), 
            		")."
        	),
        	pHTTPServerConstants.PROP_SERV_SO_RCVBUF
        );

        public pBooleanUsageArg UARG_CONN_SO_REUSE_ADDRESS 							= new pBooleanUsageArg(
    		"conn-so-reuse-addr",  
    		null,
    		pStringUtil.concat(
    				"Enables or disable connection socket REUSE_ADDR option (default value is ", 
            		(pHTTPServerConstants.PROP_CONN_SO_REUSE_ADDRESS.getDefaultBoolean() ? "enabled" : "disabled"), 
            		")."
    		),
    		pHTTPServerConstants.PROP_CONN_SO_REUSE_ADDRESS
        );
        
        public pBooleanUsageArg UARG_SERV_SO_REUSE_ADDRESS 							= new pBooleanUsageArg(
    		"serv-so-reuse-addr",  
    		null,
    		pStringUtil.concat(
    				"Enables or disable server socket REUSE_ADDR option (default value is ", 
            		(pHTTPServerConstants.PROP_SERV_SO_REUSE_ADDRESS.getDefaultBoolean() ? "enabled" : "disabled"), 
            		")."
    		),
    		pHTTPServerConstants.PROP_SERV_SO_REUSE_ADDRESS
        );
        
        public pIntegerUsageArg UARG_CONN_SO_TIMEOUT_MS 							= new pIntegerUsageArg(
    		"conn-so-timeout",
    		null, 
    		pStringUtil.concat(
    				"Timeout in milliseconds before reading from connection sockets is aborted (default value is ", 
            		pHTTPServerConstants.PROP_CONN_SO_TIMEOUT_MS.getDefaultValue(), 
            		")."
    		),
    		pHTTPServerConstants.PROP_CONN_SO_TIMEOUT_MS
        );
        
        public pIntegerUsageArg UARG_SERV_SO_TIMEOUT_MS 							= new pIntegerUsageArg(
    		"serv-so-timeout",
    		null, 
    		pStringUtil.concat(
    				"Timeout in milliseconds before reading from server sockets is aborted (default value is ", 
            		pHTTPServerConstants.PROP_SERV_SO_TIMEOUT_MS.getDefaultValue(), 
            		")."
    		),
    		pHTTPServerConstants.PROP_SERV_SO_TIMEOUT_MS
        );
        
        public pBooleanUsageArg UARG_CONN_SO_LINGER_ENABLED 						= new pBooleanUsageArg(
    		"conn-so-linger", 
    		null, 
    		pStringUtil.concat(
    				"Enables or disable connection socket LINGER option (default value is ", 
            		(pHTTPServerConstants.PROP_CONN_SO_LINGER_ENABLED.getDefaultBoolean() ? "enabled" : "disabled"), 
            		")."
    		),
    		pHTTPServerConstants.PROP_CONN_SO_LINGER_ENABLED
        );

        public pIntegerUsageArg UARG_CONN_SO_LINGER_MS 								= new pIntegerUsageArg(
    		"conn-so-linger-timeout",
    		null, 
    		pStringUtil.concat(
    				"Timeout in milliseconds if the connection socket LINGER option is enabled (default value is ", 
            		pHTTPServerConstants.PROP_CONN_SO_LINGER_MS.getDefaultValue(), 
            		")."
    		),
    		pHTTPServerConstants.PROP_CONN_SO_LINGER_MS
        );

        public pIntegerUsageArg UARG_CONN_SO_SNDBUF 								= new pIntegerUsageArg("conn-so-sndbuf",
        	null, 
        	pStringUtil.concat(
        			"Size of connection socket send buffer (default value is ", 
            		pHTTPServerConstants.PROP_CONN_SO_SNDBUF.getDefaultValue(), 
            		")."
        	),
        	pHTTPServerConstants.PROP_CONN_SO_SNDBUF
        );

        public pBooleanUsageArg UARG_CONN_SO_TCP_NODELAY 							= new pBooleanUsageArg(
    		"conn-so-tcp-nodelay",  
    		null,
    		pStringUtil.concat(
    				"Enables or disable connection socket TCP_NODELAY option (default value is ", 
            		(pHTTPServerConstants.PROP_CONN_SO_TCPNODELAY.getDefaultBoolean() ? "enabled" : "disabled"), 
            		")."
    		),
    		pHTTPServerConstants.PROP_CONN_SO_TCPNODELAY
        );


        public pIntegerUsageArg UARG_CONN_TRAFFIC_CLASS 							= new pIntegerUsageArg("conn-traffic-class",
        	null, 
        	pStringUtil.concat(
        			"Traffic class (default value is ", 
            		pHTTPServerConstants.PROP_CONN_TRAFFIC_CLASS.getDefaultValue(), 
            		")."
        	),
        	pHTTPServerConstants.PROP_CONN_TRAFFIC_CLASS
        );

        
        /**
         * Backlog used when binding both plain and TLS listening sockets.
         */
        public pIntegerUsageArg UARG_SERV_SO_BACKLOG 								= new pIntegerUsageArg("serv-so-backlog",
    		null, 
    		pStringUtil.concat(
    				"Size of server socket backlog queue (default value is ", 
            		pHTTPServerConstants.PROP_SERV_SO_BACKLOG.getDefaultValue(), 
            		")."
    		),
    		pHTTPServerConstants.PROP_SERV_SO_BACKLOG
        );
        
        
        public pBooleanUsageArg UARG_PRESTART_ONE_THREAD = new pBooleanUsageArg(
    		"prestart-one-thread",
    		null, 
    		"Pre-starts one thread from the pool (default value is off).",
    		pHTTPServerConstants.PROP_PRESTART_ONE_THREAD
        );
        
        public pBooleanUsageArg UARG_PRESTART_ALL_THREADS							= new pBooleanUsageArg(
    		"prestart-all-threads",
    		null, 
    		"Pre-starts the minimum number of threads from the pool (default value is off).",
    		pHTTPServerConstants.PROP_PRESTART_ALL_THREADS
    	);
        
        
        
        public pStringUsageArg UARG_FAVICON 										= new pStringUsageArg(
            "favicon",  
    		"[-favicon file]",
    		"Location of the favicon.ico file.",
    		(String) null
    	);
        
		/**
		 * Each entry becomes a matcher tested against the peer's host name and its IP. * matches
		 * every address.
		 */
		public pStringListUsageArg UARG_HOSTNAME_BLACKLIST 							= new pStringListUsageArg(
				"hostname-blacklist",
				"[-hostname-blacklist h1 [-hostname-blacklist h2 [...]]]",
				"Adds IP addresses or hostnames into the blacklist (connection refused). You can use * to mean any address.",
				pHTTPServerConstants.PROP_HOSTNAME_BLACKLIST
    	);
		
    	
		/**
		 * Consulted only for peers that match the blacklist.
		 */
		public pStringListUsageArg UARG_HOSTNAME_WHITELIST 							= new pStringListUsageArg(
				"hostname-whitelist",
				"[-hostname-whitelist h1 [-hostname-whitelist h2 [...]]]",
				"Adds IP addresses or hostnames into the whitelist (connection accepted even if the match one address in the blacklist).",
				pHTTPServerConstants.PROP_HOSTNAME_WHITELIST
    	);

    }
    
    /**
     * Shared option set for every server that is not given its own.
     */
    private static final pCommandLine DEFAULT_COMMANDLINE = new pCommandLine();
    
    
    private final pHTTPServerConstants m_data_constants							= new pHTTPServerConstants();    
    
    /**
     * Turns the parsed options into server state: transports, file folders with optional
     * authentication, default authentication, host lists and the favicon. main calls it after
     * parseArgs and before start.
     */
    public void init() throws Exception {
        // The constructor read the transfer-encoding options before parseArgs ran
        readConfigHandler();

        int i_port = m_cmdline.UARG_PORT.getValue(this);

        // With ssl and a separate SSL port, there is a plain transport on port and a TLS transport
        // on ssl-port. With ssl alone there is one TLS transport on port; otherwise one plain
        // transport on port.
        if (m_cmdline.UARG_SSL.getValue(this)) {
            if (m_cmdline.UARG_SSL_PORT_ENABLED.getValue(this)) {
                int i_port_ssl = m_cmdline.UARG_SSL_PORT.getValue(this);

                if (!userSetName()) {
                	setName(pStringUtil.concat("HTTP Server (", i_port, ")"), false);
                }

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(getName(), "Creating transport on port ", pString.toString(i_port), "...");
                }

                m_data_transports.addElement(new pTransport(this, i_port, m_cmdline.UARG_HOST.getValue(this)));

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(getName(), "Creating SSL transport on port ", pString.toString(i_port_ssl), "...");
                }

                m_data_transports.addElement(new pSSLTransport(this, i_port_ssl, m_cmdline.UARG_HOST.getValue(this)));
            }
            
            else {
                if (!userSetName()) {
                    setName(pStringUtil.concat("HTTPS Server (", i_port, ")"), false);
                }

                if (pStaticTraceImpl.isInfoEnabled())
                {
                    pStaticTraceImpl.info(getName(), "Creating SSL transport on port ", pString.toString(i_port), "...");
                }

                m_data_transports.addElement(new pSSLTransport(this, i_port, m_cmdline.UARG_HOST.getValue(this)));
            }
        }

        else {            
        	m_data_transports.addElement(new pTransport(this, i_port, m_cmdline.UARG_HOST.getValue(this)));
        	
        	pTransport i_transport = m_data_transports.elementAt(0);
        	
        	// The plain socket is bound now, so that with port 0 the name shows the port actually
        	// chosen.
        	i_transport.getServerSocket();
            
            setName(pStringUtil.concat("HTTP Server (", i_transport.getPort(), ")"), false);
        }

        // Each -folder value is folder, prefix,folder or prefix,folder,third. The prefix gets a
        // leading and a trailing slash, so docs,/srv/docs gives the prefix /docs/ for the folder
        // /srv/docs. A third field without a colon supplies access-rights letters; otherwise the
        // default folder rights apply. The handler is registered for GET, HEAD and POST on every
        // path.
        for (String i_folder: m_cmdline.UARG_FOLDER.getValues()) {
        	StringTokenizer i_st = new StringTokenizer(i_folder, ",");
        	
        	String i_prefix = null;
        	String i_rights = null;
        	
        	i_folder = i_st.nextToken();
        	
        	// Once the first token has been taken, any remaining token means the first one was a
        	// prefix. A single field leaves the prefix null.
        	if (i_st.countTokens() >= 1) {
        		i_prefix = i_folder.trim();
        		i_folder = i_st.nextToken().trim();
        		
        		if (i_st.hasMoreTokens()) {
        			i_rights = i_st.nextToken().trim();
        		}

    			if (i_prefix.charAt(0) != '/') {
    				i_prefix												= "/" + i_prefix;
    			}
    			
    			if (i_prefix.charAt(i_prefix.length() - 1) != '/') {
    				i_prefix												= i_prefix + "/";
    			}
        	}
        	
        	pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(new File(i_folder), i_prefix);

        	// Rules are added in this order: .dll names hidden first, then every name with the
        	// chosen rights.
        	i_handler.addAccessRights(Pattern.compile(".*\\.dll"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
        	i_handler.addAccessRights(Pattern.compile(".*"), 
        			pString.isValid(i_rights) && i_rights.indexOf(':') < 0
        				? new pHTTPRequestHandler_FileResponse.pDefaultAccessRights(i_rights)
        				: pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER
        	);
        	
        	i_handler.enableSlideshow();
        	
        	addHandler("GET", "*", i_handler);
        	addHandler("HEAD", "*", i_handler);
        	addHandler("POST", "*", i_handler);
        }

        // Second pass over the same values. A third field containing a colon is a login:password
        // pair, and a basic-authentication handler with realm realm-<folder> is built for the
        // prefix and added for GET, HEAD and POST.
        for (String i_folder: m_cmdline.UARG_FOLDER.getValues()) {
        	StringTokenizer i_st = new StringTokenizer(i_folder, ",");

        	String i_prefix = null;

        	i_folder = i_st.nextToken();
        	
        	if (i_st.countTokens() >= 1) {
        		i_prefix = i_folder;
        		
        		i_folder = i_st.nextToken();
        		
    			if (i_prefix.charAt(0) != '/') {
    				i_prefix = "/" + i_prefix;
    			}
    			
    			if (!i_prefix.endsWith("/")) {
    				i_prefix = i_prefix + "/";
    			}
    			
    			// A third field with ':' is login:password, else it holds the rights letters
    			String i_login = i_st.hasMoreTokens() ? i_st.nextToken().trim() : "";

    			if (i_login.indexOf(':') >= 0) {

    				pHTTPMessageHandler_BasicAuthentication i_handler_auth = 
    						new pHTTPMessageHandler_BasicAuthentication("realm-".concat(i_folder), i_login, i_prefix);
    				
    				
    				addHandler("GET", "*", i_handler_auth);
    				addHandler("HEAD", "*", i_handler_auth);
    				addHandler("POST", "*", i_handler_auth);
    			}
        	}
        }

        // The default basic authentication is added as an internal handler built from the realm
        // and from login:password.
        if (m_cmdline.UARG_AUTH_DEFAULT_ENABLED.getValue(this)) {
        	
        	pHTTPMessageHandler_BasicAuthentication i_data_auth_default =
        			new pHTTPMessageHandler_BasicAuthentication(
        					m_cmdline.UARG_AUTH_DEFAULT_REALM.getValue(this),
        					m_cmdline.UARG_AUTH_DEFAULT_LOGIN.getValue(this)+":"+m_cmdline.UARG_AUTH_DEFAULT_PASSWORD.getValue(this)
        					);
        	
        	addInternalHandler(i_data_auth_default);
        }
        
        // Empty entries are skipped; each valid entry becomes a matcher used by accept.
        for (String i_host: m_cmdline.UARG_HOSTNAME_BLACKLIST.getStringValues(this)) {
        	if (pString.isValid(i_host)) {
        		m_data_host_blacklist.add(pDefaultStringMatcher.getDefaultInstance(i_host, true));
        	}
        }
        
        for (String i_host: m_cmdline.UARG_HOSTNAME_WHITELIST.getStringValues(this)) {
        	if (pString.isValid(i_host)) {
        		m_data_host_whitelist.add(pDefaultStringMatcher.getDefaultInstance(i_host, true));
        	}
        }
        
        // Added only when -favicon is given.
        if (m_cmdline.UARG_FAVICON.getValue() != null) {
        	pHTTPServerUtil.addFAVICON(this, new File(m_cmdline.UARG_FAVICON.getValue()));
        }
    }

    /**
     * Command-line entry point. It parses the options into a fresh option set, initialises the
     * server, adds the admin and test handlers, and starts the server as a non-daemon, so its
     * listener threads keep the process alive. A failure is printed and traced.
     */
    public static void main(String [] p_args) {
        try
        {
            pStaticCmdLineTool i_tool = new pStaticCmdLineTool();
            i_tool.setAutoScriptPath();

            pHTTPServer i_server = new pHTTPServer();
            i_server.m_cmdline = new pCommandLine();
            
            i_server.prepareUsage(i_tool);
            
            i_tool.parseArgs(p_args,false);
            i_server.init();

            // /stop, /restart and /empty answer 403 to any client not connected from a loopback
            // address.
            i_server.addHandler("GET", "/stop", new pAbstractHTTPRequestHandler() {

                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                	if (!isLocal(p_request)) {
                		return pHTTPMessage_Response.RESPONSE_FORBIDDEN;
                	}

                	// Stops on a thread of the server's kind, so that this answer goes out and the process ends after the stop
                	pHTTPServer i_server = p_request.getHTTPServerConnection().getHTTPServer();
                	startOfServerKind(i_server, i_server::stop);
                    return pHTTPMessage_Response.RESPONSE_200;
                }

            });

            i_server.addHandler("GET", "/restart", new pAbstractHTTPRequestHandler() {
                
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                	if (!isLocal(p_request)) {
                		return pHTTPMessage_Response.RESPONSE_FORBIDDEN;
                	}

                	// Pool workers are daemons: a thread of the server's kind keeps the process alive between stop and start
                	pHTTPServer i_server = p_request.getHTTPServerConnection().getHTTPServer();
                	startOfServerKind(i_server, () -> { i_server.stop(); i_server.start(); }).join();
                    return pHTTPMessage_Response.RESPONSE_200;
                }

            });


            i_server.addHandler("GET", "/empty", new pAbstractHTTPRequestHandler() {
                
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                	if (!isLocal(p_request)) {
                		return pHTTPMessage_Response.RESPONSE_FORBIDDEN;
                	}

                    // removeAllHandlers is overridden to put the default index handler back.
                    p_request.getHTTPServerConnection().getHTTPServer().removeAllHandlers(true);
                    return pHTTPMessage_Response.RESPONSE_200;
                }

            });

            // Accepts and discards any POST body, answering 200.
            i_server.addHandler("POST", "/dev/null", new pAbstractHTTPRequestHandler() {

                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                    return pHTTPMessage_Response.RESPONSE_200;
                }
            });

            i_server.addHandler(new pHTTPRequestHandler_ResourceResponse("/test/", pHTTPServer.class));


            // Set before start, so the transport threads are created as non-daemon threads.
            i_server.setDaemon(false);

            i_server.start();

            // On JVM exit the thread tree is printed.
            Runtime.getRuntime().addShutdownHook(new Thread() {

                public void run() {
                    pRuntime.printThreadTree();
                }
            });
        }

        catch (Exception ex) {
            ex.printStackTrace();
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute main method", ex);
            }
        }
    }

    /**
     * Whether p_request came over the loopback address: only such a client may stop, restart or empty the server.
     */
    private static boolean isLocal(pHTTPMessage_Request p_request) {
    	return p_request.getHTTPServerConnection().getRemoteSocket().getInetAddress().isLoopbackAddress();
    }

    /**
     * Starts p_run on a thread that is a daemon only if the server is one.
     */
    private static Thread startOfServerKind(pHTTPServer p_server, Runnable p_run) {
    	Thread i_thread = new Thread(p_run);
    	i_thread.setDaemon(p_server.isDaemon());
    	i_thread.start();
    	return i_thread;
    }

    /**
     * Alias for main, parsing p_args in the same way.
     */
    public static void start(String [] p_args) {
    	main(p_args);
    }

    
    /**
     * Stops every server constructed in this process by walking the keys of m_cache_data. Failures
     * are traced.
     */
    public static void stop(String [] p_args) {
        try
        {
            for (Object i_key: m_cache_data.keySet()) {
            	if (i_key instanceof pHTTPServer) {
            		((pHTTPServer) i_key).stop();
            	}
            }
        }

        catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to stop server", ex);
            }
        }
    }

    private pHTTPServerUtil.pHTTPResponseHandler_AcceptEncoding m_data_handler_accept_encoding;

	private int m_data_uri_maxsize = 4 * 1024;
	
	private int m_data_header_line_maxsize = 16 * 1024;
	
	private int m_data_header_count_maxsize = 1024;

	private int m_data_entity_maxsize = Integer.MAX_VALUE;
	
	/**
	 * The default index handler is added back after clearing, so / still answers 200.
	 */
	@Override
	public void removeAllHandlers(boolean p_candispose) {
		super.removeAllHandlers(p_candispose);
		
		initDefaultRequestHandlers();
	}
	
    /**
     * Daemon flag read by transport threads when they are created and by the admin threads in
     * main. It is true unless setDaemon(false) is called.
     */
    public boolean isDaemon()
    {
        return getInternalFlag(FLAG_INDEX_DAEMON);
    }

    public void setDaemon(boolean p_set)
    {
        setInternalFlag(FLAG_INDEX_DAEMON,p_set);
    }
}
