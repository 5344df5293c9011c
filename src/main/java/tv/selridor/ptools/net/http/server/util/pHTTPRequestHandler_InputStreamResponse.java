/*
 * Sends what is left of one InputStream as a response body, with a fixed content type and a
 * Last-Modified header. handle copies the stream into the response's output stream with transferTo
 * during the call and neither resets nor closes it. Any request after the first therefore starts
 * wherever the earlier read stopped.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.InputStream;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * handle sends what is left of the stream as the body, so the stream is read by the first request.
 */
public class pHTTPRequestHandler_InputStreamResponse extends pAbstractHTTPRequestHandler {

  private final String m_type;

  private final InputStream m_text;

  private final long m_data_last_modified;

  public pHTTPRequestHandler_InputStreamResponse(final String p_type, final InputStream p_text) { 
    this(p_type,p_text,0);
  }

  public pHTTPRequestHandler_InputStreamResponse(final String p_type, final InputStream p_text, final long p_last_modified) { 

    // Zero or negative uses the time of construction.
    m_data_last_modified = (p_last_modified <= 0) ? System.currentTimeMillis() : p_last_modified;

    m_type = p_type;
    m_text = p_text;

  }

  public InputStream getInputStream() {
    return m_text;
  }

  public String getContentType() {
    return m_type;
  }

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {

    // There is no last-modified check here, and Last-Modified is set whatever setSendLastModified
    // says.
    final pHTTPMessage_Response i_response = new pHTTPMessage_Response();
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,m_type);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED,p_request.getHTTPServerConnection().formatDate(m_data_last_modified));
    // Blocks until the stream ends; any IOException leaves handle to the caller.
    m_text.transferTo(i_response.getOutputStream());

    return handle(p_request,i_response);
  }

  @Override
  public String toString() {
    return "Request Handler: input stream...";
  }

}
