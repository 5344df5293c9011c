package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * HTTP request handler responding with stored text if client has older version.
 *
 */
public class pHTTPRequestHandler_TextResponse extends pAbstractHTTPRequestHandler
{
	/**
	 * Creates an instance for the supplied text. MIME type of the response will be "text/html" (UTF-8).
	 *
	 * @param p_text The text.
	 */
	public pHTTPRequestHandler_TextResponse(String p_text)
	{
		// Delegates with a last-modified of 0, so the construction time becomes the Last-Modified
		// date.
		this("text/html; charset=\"UTF-8\"", p_text, 0);
	}

	/**
	 * Creates an instance for the supplied text and MIME type.
	 *
	 * @param p_type The MIME type of the response.
	 * @param p_text The data.
	 */
	public pHTTPRequestHandler_TextResponse(String p_type, String p_text)
	{
		this(p_type, p_text, 0);
	}

	/**
	 * Creates an instance for the supplied text, MIME type and last modified date.
	 * A date of zero or less means the current date.
	 *
	 * @param p_type The MIME type of the response.
	 * @param p_text The data.
	 * @param p_last_modified Date to check.
	 */
	public pHTTPRequestHandler_TextResponse(String p_type, String p_text, final long p_last_modified)
	{
		// Only the text is checked; a null type is stored as given.
		if(p_text == null) throw new IllegalArgumentException("text cannot be null");

		long last_modified = p_last_modified;
		if(last_modified <= 0) last_modified = System.currentTimeMillis();
		// Truncated to whole seconds because HTTP dates carry no milliseconds, e.g. 12345 ms
		// becomes 12000 ms. This lets the value equal a date the client echoes back in
		// If-Modified-Since.
		m_data_last_modified = (last_modified / 1000) * 1000;

		m_type = p_type;
		m_text = p_text;
		// Last-Modified is sent by default; setSendLastModified can turn it off.
		setSendLastModified(true);
	}

	/**
	 * The text provided at construction.
	 *
	 * @return The text.
	 */
	public String getText()
	{
		return m_text;
	}

	/**
	 * The MIME-Type of the message body.
	 *
	 * @return The MIME-Type.
	 */
	public String getContentType()
	{
		return m_type;
	}

	/**
	 * Returns an request handler response message with text data on success and Not Modified code if not modified.
	 *
	 * @param p_request The request.
	 *
	 * @return Request handler response message with text data on success and Not Modified code if not modified.
	 *
	 * @throws java.lang.Throwable on error.
	 */
	@Override
	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
	{
		// When If-Modified-Since is ignored, the full text is always built.
		if(!ignoreIfModifiedSince())
		{
			// A non-null result is the finished Not Modified answer and is returned as is. Null
			// means the full text must be sent.
			pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, m_data_last_modified, m_type);
			if(i_response != null) return i_response;
		}

		// use stored data
		pHTTPMessage_Response i_response = new pHTTPMessage_Response(m_text);
		pHTTPMessageHeaderUtil.setContentType(i_response, m_type, true);
		// Uses the same second-truncated value that was compared above, so a client echoing it
		// back gets Not Modified.
		if(sendLastModified()) i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(m_data_last_modified));
		// The built response is passed through the inherited two-argument handle rather than
		// returned directly.
		return handle(p_request, i_response);
	}

	/**
	 * String Display.
	 *
	 * @return String Display.
	 */
	@Override
	public String toString()
	{
		return "Request Handler: text...";
	}

	// SHARED HELPER MEHTHODS

	/**
	 * Returns an HTTP response messages with supplied text on success and Not-Modified code if not modified.
	 *
	 * @param p_request The request containing "If-Modified-Since" header.
	 * @param p_type The MIME-Type of the text.
	 * @param p_text The text.
	 * @param p_last_modified Date of the text.
	 *
	 * @return Response message containing text on success and not modified header code if not modified.
	 *
	 * @throws java.lang.Throwable on error.
	 */
	public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_type, String p_text, long p_last_modified) throws Throwable
	{
		long last_modified = p_last_modified;
		if(last_modified <= 0) last_modified = System.currentTimeMillis();
		// Unlike the constructor, a date of zero or less is replaced by the time of each call.
		// Such responses therefore carry a fresh Last-Modified every second.
		last_modified = (last_modified / 1000) * 1000;

		pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, last_modified, p_type);
		if(i_response != null) return i_response;

		i_response = new pHTTPMessage_Response(p_text);
		pHTTPMessageHeaderUtil.setContentType(i_response, p_type, true);
		// The static helpers always send Last-Modified; no flag turns it off here.
		i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(last_modified));
		return i_response;
	}

	/**
	 * Returns an HTTP response messages with supplied text on success and Not-Modified code if not modified.
	 *
	 * @param p_request The request containing "If-Modified-Since" header.
	 * @param p_type The MIME-Type of the text.
	 * @param p_text The text.
	 * @param p_last_modified Date of the text.
	 *
	 * @return Response message containing text on success and not modified header code if not modified.
	 *
	 * @throws java.lang.Throwable on error.
	 */
	public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_type, byte[] p_text, long p_last_modified) throws Throwable
	{
		long last_modified = p_last_modified;
		if(last_modified <= 0) last_modified = System.currentTimeMillis();
		last_modified = (last_modified / 1000) * 1000;

		pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, last_modified, p_type);
		if(i_response != null) return i_response;

		i_response = new pHTTPMessage_Response();
		pHTTPMessageHeaderUtil.setContentType(i_response, p_type, true);
		i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(last_modified));
		// Content is set after the headers; the String variant passes the text to the constructor
		// instead.
		i_response.setContent(p_text);
		return i_response;
	}

	// VARIABLES

	/**
	 * MIME type.
	 */
	private final String m_type;
	/**
	 * Data.
	 */
	private final String m_text;
	/**
	 * Last modificatio date of data.
	 */
	private final long m_data_last_modified;
}
