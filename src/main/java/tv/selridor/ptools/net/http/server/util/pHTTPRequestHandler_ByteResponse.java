/*
 * Serves one fixed byte array with a fixed content type and a last-modified time cut to whole
 * seconds. Unless the base class says to ignore If-Modified-Since, each request first goes to
 * pHTTPMessageHeaderUtil.handleLastModified. Only when that returns null is a new response built
 * over the same array, with Content-Type and, if enabled, Last-Modified headers. The static handle
 * does the same for content passed on each call.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

public class pHTTPRequestHandler_ByteResponse extends pAbstractHTTPRequestHandler {

  private final String m_type;

  private final byte[] m_text;

  private long m_data_last_modified = -1;

  public pHTTPRequestHandler_ByteResponse(final byte[] p_text) {
    // With no type given, the content is labelled as UTF-8 HTML.
    this("text/html; charset=\"UTF-8\"",p_text);
  }

  public pHTTPRequestHandler_ByteResponse(final String p_type, final byte[] p_text) { 
    // A last-modified time of 0 makes the constructor stamp the data with the time of
    // construction.
    this(p_type,p_text,0);
  }

  public pHTTPRequestHandler_ByteResponse(final String p_type, final byte[] p_text, long p_last_modified) { 
    // Last-Modified is sent by default; setSendLastModified(false) turns it off for the instance
    // handle.
    setSendLastModified(true);
    if (p_text == null) {
      throw new IllegalArgumentException("text cannot be null");
    }

    // Zero or negative means now, so with the truncation below a time such as 1234567 ms becomes
    // 1234000.
    if (p_last_modified <= 0) {
      p_last_modified = System.currentTimeMillis();
    }

    //HTTP dates carry whole seconds only, so the time is truncated to match them.
    m_data_last_modified = (p_last_modified / 1000) * 1000;

    m_type = p_type;
    m_text = p_text;

  }

  /**
   * This is the array held by the handler, the same one passed to the constructor, so changing it
   * changes every later response.
   */
  public byte[] getBytes() {
    return m_text;
  }

  public String getContentType() {
    return m_type;
  }

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {
    // A non-null answer from handleLastModified is returned as is, and the body is not built.
    if (!ignoreIfModifiedSince()) {
      final pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request,m_data_last_modified,m_type);
      if (i_response != null) {
        return i_response;
      }
    }

    final pHTTPMessage_Response i_response = new pHTTPMessage_Response(m_text);

    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,m_type);

    if (sendLastModified()) {
      i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(m_data_last_modified));
    }

    // The built response goes through the inherited two-argument handle before it is returned.
    return handle(p_request,i_response);
  }

  @Override
  public String toString() {
    return "Request Handler: bytes...";
  }

  /**
   * Unlike the instance handle, this always runs the last-modified check and always sets
   * Last-Modified. It does not pass the response through the two-argument handle.
   */
  public static pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final String p_type, final byte[] p_content, long p_last_modified) throws Throwable {
    if (p_last_modified <= 0) {
      p_last_modified = System.currentTimeMillis();
    }

    //HTTP dates carry whole seconds only, so the time is truncated to match them.
    p_last_modified = (p_last_modified / 1000) * 1000;

    pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request,p_last_modified,p_type);
    if (i_response != null) {
      return i_response;
    }

    i_response = new pHTTPMessage_Response(p_content);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,p_type);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(p_last_modified));

    return i_response;
  }

}
