package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pAbstractHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;

/**
 * HTTP support methods, usable defaults and non dependent defaults.
 *
 */
public class pHTTPServerUtil
{
	/**
	 * HTTP request handler checking for request method and returning 405 HTTP status code on invalid method.<BR>
	 * Accepted methods are: GET, HEAD, POST, DELETE.
	 */
	public static final class pHTTPRequestHandler_CheckMethod extends pAbstractHTTPRequestHandler
	{
		/**
		 * Returns null or method not allowed 405 if method is not allowed.
		 *
		 * @param p_request The request.
		 *
		 * @return Null or method not allowed 405 if method is not allowed.
		 *
		 * @throws java.lang.Throwable on error.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			// Method names are compared case-sensitively; any other method, such as PUT or
			// OPTIONS, gets 405.
			switch(p_request.getMethod())
			{
				case "GET":
				case "HEAD":
				case "POST":
				case "DELETE":
					return null;

				default:
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
			}
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Check Request Method (allows only GET or POST)";
		}
	}



	/**
	 * HTTP request handler checking for Accept header and replying with 406 status code on rejected content type.
	 */
	public static final class pHTTPRequestHandler_CheckAccept extends pAbstractHTTPRequestHandler
	{
		/**
		 * Returns null or not acceptable 406 response if "Accept" request header rejects any content (*&#47;*).
		 *
		 * @param p_request The request.
		 *
		 * @return Null or not acceptable 406 response if "Accept" request header rejects any content (*&#47;*).
		 *
		 * @throws java.lang.Throwable on error.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			pAcceptSet i_accept_set = p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT);
			if(i_accept_set != null && i_accept_set.weight("*/*", 0) == 0)
			{ // not acceptable
				if(pStaticTraceImpl.isWarningEnabled())
					pStaticTraceImpl.warn(p_request.getHTTPServerConnection().getHTTPServer().getName(), "Not acceptable client accept: ", i_accept_set.toString());

				// send response
				return pHTTPMessage_Response.RESPONSE_NOT_ACCEPTABLE;
			}

			// check okay
			return null;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Check \"Accept\" Request Header";
		}
	}



	/**
	 * HTTP request handler checking for Accept-Charset header and replying with 406 status code on rejected charsets.
	 */
	public static final class pHTTPRequestHandler_CheckAcceptCharset extends pAbstractHTTPRequestHandler
	{
		/**
		 * Returns null or not acceptable 406 response if "Accept-Charset" request header accepts no charset at all.
		 *
		 * @param p_request The request.
		 *
		 * @return Null or not acceptable 406 response if "Accept-Charset" request header accepts no charset at all.
		 *
		 * @throws java.lang.Throwable on error.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			pAcceptSet i_accept_set = p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT_CHARSET);
			// 406 only when the header accepts no charset: every one it names, "*" too, has q=0. A
			// header naming only "utf-8" is served.
			if(i_accept_set != null && i_accept_set.getMaxWeightToken() == null)
			{ // not acceptable
				if(pStaticTraceImpl.isWarningEnabled())
					pStaticTraceImpl.warn(p_request.getHTTPServerConnection().getHTTPServer().getName(), "Not acceptable client accept-charset: ", i_accept_set.toString());

				// send response
				return pHTTPMessage_Response.RESPONSE_NOT_ACCEPTABLE;
			}

			// check okay
			return null;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Check \"Accept-Charset\" Request Header";
		}
	}



	/**
	 * HTTP request handler checking for Accept-Encoding header and replying with 406 status code on rejected encodings.
	 */
	public static final class pHTTPRequestHandler_CheckAcceptEncoding extends pAbstractHTTPRequestHandler
	{
		/**
		 * Returns null or not acceptable 406 response if accept-encoding header is specified and accepts neither "identity" nor "gzip".
		 *
		 * @param p_request The request.
		 *
		 * @return Null or not acceptable 406 response if accept-encoding header is specified and accepts neither "identity" nor "gzip".
		 *
		 * @throws java.lang.Throwable on error.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			pAcceptSet i_accept_set = p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT_ENCODING);
			if(i_accept_set != null)
			{ // check accept
				float i_weight_identity = i_accept_set.weight("identity", 1); // 'identity' is acceptable unless explicitly rejected
				// The second argument is the weight used when the token is absent, so an unlisted
				// gzip counts as rejected. 406 follows only when identity is explicitly given q=0
				// and gzip is not accepted.
				float i_weight_gzip = i_accept_set.weight("gzip", 0);
				if(i_weight_identity == 0 && i_weight_gzip == 0)
				{ // not acceptable
					if(pStaticTraceImpl.isWarningEnabled())
						pStaticTraceImpl.warn(p_request.getHTTPServerConnection().getHTTPServer().getName(), "Not acceptable client accept-encoding: ", i_accept_set.toString());

					// send response
					return pHTTPMessage_Response.RESPONSE_NOT_ACCEPTABLE;
				}
			}

			// check okay
			return null;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Check \"Accept-Encoding\" Request Header";
		}
	}



	/**
	 * HTTP response handler adding "Accept-Ranges: none" header.
	 */
	public static final class pHTTPResponseHandler_Check_AcceptRangeNone extends pAbstractHTTPResponseHandler
	{
		/**
		 * Adds "Accept-Ranges: none" header.
		 *
		 * @param p_request Original request.
		 * @param p_response Response to change.
		 *
		 * @return The same response, containing range header.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
		{
			p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES, "none");
			return p_response;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Sets \"Accept-Range: none\" in Response Header";
		}
	}



	/**
	 * HTTP response handler content encoding support (gzip, br).
	 */
	public static final class pHTTPResponseHandler_AcceptEncoding extends pAbstractHTTPResponseHandler
	{
		/**
		 * Reads encoding settings from server configuration.
		 *
		 * @param i_server The server.
		 */
		public void configure(pHTTPServer i_server)
		{
			// GZIP
			m_flag_gzip_enabled = pHTTPServer.supportContentEncoding("gzip") && i_server.getConstants().UARG_TRANSFER_ENCODING_GZIP_ENABLED.getValue(i_server); //$NON-NLS-1$
			m_data_gzip_min_size = i_server.getConstants().UARG_TRANSFER_ENCODING_GZIP_MINSIZE.getValue(i_server);
			// Cleared first so that repeated configure calls replace the MIME list instead of
			// appending to it.
			m_data_gzip_mime_types.clear();

			String i_token = null;
			pStringTrimTokenizer i_st_gzip = new pStringTrimTokenizer(i_server.getConstants().UARG_TRANSFER_ENCODING_GZIP_MIME_TYPES.getValue(i_server), ',');
			while((i_token = i_st_gzip.nextToken()) != null) m_data_gzip_mime_types.add(i_token);

			// BROTLI
			m_flag_brotli_enabled = pHTTPServer.supportContentEncoding("br") && i_server.getConstants().UARG_TRANSFER_ENCODING_BROTLI_ENABLED.getValue(i_server);
			m_data_brotli_min_size = i_server.getConstants().UARG_TRANSFER_ENCODING_BROTLI_MINSIZE.getValue(i_server);
			m_data_brotli_mime_types.clear();

			pStringTrimTokenizer i_st_brotli = new pStringTrimTokenizer(i_server.getConstants().UARG_TRANSFER_ENCODING_BROTLI_MIME_TYPES.getValue(i_server), ',');
			while((i_token = i_st_brotli.nextToken()) != null) m_data_brotli_mime_types.add(i_token);
		}

		/**
		 * Adds a "Content-Encoding" and/or "Transfer-Encoding" header if request supports it.
		 *
		 * @param p_request Original request.
		 * @param p_response Response to change.
		 *
		 * @return The same response.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
		{
			// 304 responses and HEAD requests carry no body, so they return without encoding
			// headers or Vary.
			switch(p_response.getCode())
			{
				case 304:
					return p_response;
			}

			switch(p_request.getMethod())
			{
				case "HEAD":
					return p_response;
			}

			// no encoding enabled
			if(!m_flag_gzip_enabled && !m_flag_brotli_enabled) return p_response;

			// An empty body, or a length below 1, is never compressed and gets no Vary header.
			long i_length = pHTTPMessageHeaderUtil.getHeader_ContentLength(p_response);
			if(i_length < 1) return p_response;

			// check received encoding accept header
			pAcceptSet i_accept_set = p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT_ENCODING);
			// Without an Accept-Encoding header nothing is encoded, but Vary: Accept-Encoding is
			// still added below. Caches then keep a separate copy per encoding.
			if(i_accept_set != null)
			{
				// HTTP request client supports encoding, so try to get the best
				float i_weight_any = i_accept_set.weight("*", 0);
				// Identity defaults to 1 but is zeroed below unless "*" is listed with a nonzero
				// weight, since "*" defaults to 0.
				float i_weight_identity = i_accept_set.weight("identity", 1);
				// A disabled encoding counts as weight 0, so it is never chosen.
				float i_weight_gzip = m_flag_gzip_enabled ? i_accept_set.weight("gzip", 0) : 0;
				float i_weight_br = m_flag_brotli_enabled ? i_accept_set.weight("br", 0) : 0;

				// select encoding possible
				if(i_weight_any == 0) i_weight_identity = 0; // reject "identity" if "*" is rejected
				// Example "gzip;q=0.8, br;q=0.9": the absent "*" zeroes identity. This line is
				// skipped because gzip is not above br, and the next line zeroes gzip, leaving br.
				if(i_weight_br >= i_weight_identity && i_weight_gzip > i_weight_br) i_weight_identity = i_weight_br = 0; // reject "identity" and "br" if "gzip" has higher priority than "br" and they are over "identity"
				// When br and gzip have equal weights, br wins.
				if(i_weight_gzip >= i_weight_identity && i_weight_br >= i_weight_gzip) i_weight_identity = i_weight_gzip = 0; // reject "identity" and "gzip" if "br" has higher priority than "gzip" and they are over "identity"

				// The size test is strict: a body exactly at the minimum size is not compressed.
				if(i_weight_gzip > 0 && i_length > m_data_gzip_min_size)
				{
					// check mime type if "gzip" is enabled
					String i_mime = pHTTPMessageHeaderUtil.getHeader_MIMEType(p_response);
					int i_len = m_data_gzip_mime_types.size();
					for(int i=0; i<i_len; i++)
					{ // check mime
						String i_token = m_data_gzip_mime_types.get(i);
						// A token ending in "/" matches as a prefix, e.g. "text/" matches
						// "text/html"; any other token must equal the MIME type exactly.
						if((i_token.endsWith("/") && pString.startsWith(i_mime, i_token)) || pString.equals(i_mime, i_token) //$NON-NLS-1$ //$NON-NLS-2$
						)
						{ // mime type match
							// send encoding response header
							p_response.setHeaderValue("Content-Encoding", "gzip");
							// Chunked transfer is set only for HTTP/1.1 (version 11), since
							// HTTP/1.0 has no chunked transfer coding.
							if(p_request.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1) p_response.setHeaderValue("Transfer-Encoding", "chunked");

							break;
						}
					}
				}

				// If gzip and br both keep positive weights and both match, this block runs last,
				// and its Content-Encoding replaces gzip.
				if(i_weight_br > 0 && i_length > m_data_brotli_min_size)
				{ // check supports and set mime type encoding
					String i_mime = pHTTPMessageHeaderUtil.getHeader_MIMEType(p_response);
					int i_len = m_data_brotli_mime_types.size();
					for(int i=0; i<i_len; i++)
					{ // check mime
						String i_token = m_data_brotli_mime_types.get(i);
						if((i_token.endsWith("/") && pString.startsWith(i_mime, i_token)) || pString.equals(i_mime, i_token) //$NON-NLS-1$ //$NON-NLS-2$
						)
						{ // mime type match
							// send encoding response header
							p_response.setHeaderValue("Content-Encoding", "br");
							if(p_request.getProtocolVersion() == pHTTPMessage_Request.PROTOCOL_VERSION_1_1) p_response.setHeaderValue("Transfer-Encoding", "chunked");

							break;
						}
					}
				}
			}

			// allow clients or proxies to cache results depending on encoding accept
			p_response.setHeader_Vary("Accept-Encoding");

			return p_response;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Select \"Encoding\" Response Header";
		}

		/**
		 * If gzip compression is enabled.
		 */
		private boolean m_flag_gzip_enabled = false;

		/**
		 * Minimal content length (bytes) for compression.
		 */
		private int m_data_gzip_min_size = 0;

		/**
		 * MIME-Types allowed for compression.
		 */
		private final pArrayListUtil.pArrayList<String> m_data_gzip_mime_types = new pArrayListUtil.pOptimizedArrayList<>();

		/**
		 * If Brotli compression is enabled.
		 */
		private boolean m_flag_brotli_enabled = false;

		/**
		 * Minimal content length (bytes) for compression.
		 */
		private int m_data_brotli_min_size = 0;

		/**
		 * MIME-Types allowed for compression.
		 */
		private pArrayListUtil.pArrayList<String> m_data_brotli_mime_types = new pArrayListUtil.pOptimizedArrayList<>();
	}



	/**
	 * HTTP response handler adding "Cache-Control: no-cache" header.
	 */
	public static final pHTTPResponseHandler HANDLER_INTERNAL_RESPONSE_NO_CACHE = new pAbstractHTTPResponseHandler()
	{
		/**
		 * Adds "Cache-Control: no-cache" header.
		 *
		 * @param p_request Original request.
		 * @param p_response Response to change.
		 *
		 * @return The same response, containing cache control header.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
		{
			// no-cache still lets clients store the response, but they must revalidate it before
			// each reuse.
			p_response.setHeaderValue("Cache-Control", "no-cache");
			return p_response;
		}

		/**
		 * String Display.
		 *
		 * @return String Display.
		 */
		@Override
		public String toString()
		{
			return "Add \"Cache-Control: no-cache\" Response Header";
		}
	};



	/**
	 * Utility class, not instantiable.
	 */
	private pHTTPServerUtil()
	{
		super();
	}



	// METHODS for HTTP/HTTPS handling
	/**
	 * Returns supplied server listening on first HTTP port.
	 *
	 * @param p_server The server.
	 *
	 * @return First HTTP port on this server or zero.
	 */
	public static int getPort(pHTTPServer p_server)
	{
		// Returns the first transport's port whether or not it uses SSL.
		for(Object i_transport : p_server.getTransports().getObjectList())
			if(i_transport instanceof pHTTPServer.pTransport)
				return ((pHTTPServer.pTransport) i_transport).getPort();

		return 0;
	}

	/**
	 * Returns supplied server listening on first HTTPS port.
	 *
	 * @param p_server The server.
	 *
	 * @return First HTTPS port on this server or zero.
	 */
	public static int getSecurePort(pHTTPServer p_server)
	{
		for(Object i_obj : p_server.getTransports().getObjectList())
		{
			if(i_obj instanceof pHTTPServer.pTransport)
			{
				try
				{
					ServerSocket i_socket = ((pHTTPServer.pTransport) i_obj).getServerSocket();
					// Non-SSL transports are skipped. An exception from one transport is logged,
					// and the search moves on to the next.
					if(!(i_socket instanceof SSLServerSocket)) continue;
					return i_socket.getLocalPort();
				}
				catch(Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(p_server.getName(), "Failed to get secure port", ex);
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the address of the supplied server's first HTTPS transport.
	 *
	 * @param p_server The server.
	 *
	 * @return Address of the first HTTPS transport on this server or null.
	 */
	public static InetAddress getSecureAddress(pHTTPServer p_server)
	{
		for(Object i_obj : p_server.getTransports().getObjectList())
		{
			if(i_obj instanceof pHTTPServer.pTransport)
			{
				try
				{
					ServerSocket i_socket = ((pHTTPServer.pTransport) i_obj).getServerSocket();
					if(!(i_socket instanceof SSLServerSocket)) continue;
					// The socket's bound address, which is the wildcard address when bound to all
					// interfaces.
					return i_socket.getInetAddress();
				}
				catch(Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(p_server.getName(), "Failed to get secure address", ex);
				}
			}
		}

		return null;
	}

	/**
	 * Returns supplied server listening on firt normal (HTTP) port.
	 *
	 * @param p_server The server.
	 *
	 * @return First normal (HTTP) port on this server or zero.
	 */
	public static int getNormalPort(pHTTPServer p_server)
	{
		for(Object i_obj : p_server.getTransports().getObjectList())
		{
			if(i_obj instanceof pHTTPServer.pTransport)
			{
				try
				{
					ServerSocket i_socket = ((pHTTPServer.pTransport) i_obj).getServerSocket();
					// SSL sockets are skipped here, so this finds the first plain transport.
					// Errors are logged and the search continues.
					if(i_socket instanceof SSLServerSocket) continue;
					return i_socket.getLocalPort();
				}
				catch(Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(p_server.getName(), "Failed to get normal port", ex);
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the address of the supplied server's first normal (HTTP) transport.
	 *
	 * @param p_server The server.
	 *
	 * @return Address of the first normal (HTTP) transport on this server or null.
	 */
	public static InetAddress getNormalAddress(pHTTPServer p_server)
	{
		for(Object i_obj : p_server.getTransports().getObjectList())
		{
			if(i_obj instanceof pHTTPServer.pTransport)
			{
				try
				{
					ServerSocket i_socket = ((pHTTPServer.pTransport) i_obj).getServerSocket();
					if(i_socket instanceof SSLServerSocket) continue;
					return i_socket.getInetAddress();
				}
				catch(Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(p_server.getName(), "Failed to get normal address", ex);
				}
			}
		}

		return null;
	}
	// METHODS for HTTP/HTTPS handling



	/**
	 * Sets a FAVICON handler from file.
	 *
	 * @param p_server The server.
	 * @param p_icon The file containing your site as favorite site.
	 */
	public static void addFAVICON(pHTTPServer p_server, File p_icon)
	{
		if(p_server == null) return;
		if(p_icon == null) return;

		// create HTTP handler delivering this file
		pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse("image/x-icon", p_icon, null);
		// The same handler instance serves GET and HEAD on "/favicon.ico". A null server or file
		// leaves the server unchanged.
		p_server.addHandler("GET", "/favicon.ico", i_handler); //$NON-NLS-1$
		p_server.addHandler("HEAD", "/favicon.ico", i_handler); //$NON-NLS-1$
	}

	/**
	 * Sets a FAVICON handler from class resources.
	 *
	 * @param p_server The server.
	 * @param p_class The class needed to obtain resources.
	 * @param p_path The path to data in classpath, e.g. "/images/favicon2.ico".
	 */
	public static void addFAVICON(pHTTPServer p_server, Class<?> p_class, String p_path)
	{
		if(p_server == null) return;
		if(p_class == null) return;
		// A path rejected by pString.isValid registers nothing.
		if(!pString.isValid(p_path)) return;

		// create HTTP handler delivering this file
		pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse("image/x-icon", p_class, p_path);
		p_server.addHandler("GET", "/favicon.ico", i_handler); //$NON-NLS-1$
		p_server.addHandler("HEAD", "/favicon.ico", i_handler); //$NON-NLS-1$
	}
}
