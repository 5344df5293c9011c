/*
 * Serves content from a pHasBytes source, which is encoded to UTF-8 bytes only when a response
 * first asks for its body. Unless If-Modified-Since is ignored, each request first goes through
 * the last-modified check, and only a null result leads to a new pHTTPMessage_HasBytesResponse
 * wrapping the same source. That nested response also gives the content as a string or char
 * sequence. It prefers the source's own value when the source implements those interfaces and
 * decodes the bytes otherwise. The static handle serves one-off content the same way.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pHasStringValue;
import tv.selridor.ptools.util.pUseEncoding;

public class pHTTPRequestHandler_HasBytesResponse extends pAbstractHTTPRequestHandler {

  private final String m_type;

  /**
   * Shared by all responses, but each response encodes and keeps its own bytes, so every request
   * asks the source again.
   */
  private final pHasBytes m_text;

  private final long m_data_last_modified;

  private static class pHTTPMessage_HasBytesResponse extends pHTTPMessage_Response implements pHasStringValue, pCharSequenceUtil.pHasCharSequence {
    private final pHasBytes m_text;
    /**
     * Null until the first getContent call, then reused for the length and for string decoding.
     */
    private byte[] m_bytes;

    public pHTTPMessage_HasBytesResponse(final pHasBytes p_content) { m_text=p_content; }

    @Override
    public byte[] getContent() {
      if (m_bytes == null) {
        m_bytes = m_text.getBytes(pUseEncoding.CHARSET_UTF_8);
      }
      return m_bytes;
    }

    @Override
    public long getContentLength() { return getContent().length; }

    @Override
    public String getStringValue() {
      // The fallback decodes the full encoded body back from UTF-8.
      return (m_text instanceof pHasStringValue) ? ((pHasStringValue)m_text).getStringValue() : new String(getContent(),0,(int)getContentLength(),pUseEncoding.CHARSET_UTF_8);
    }

    @Override
    public CharSequence getCharSequence() {
      // Without its own char sequence, the source is read through getStringValue, so its string
      // value still wins over decoding.
      return (m_text instanceof pCharSequenceUtil.pHasCharSequence) ? ((pCharSequenceUtil.pHasCharSequence)m_text).getCharSequence() : getStringValue();
    }

  }

  public pHTTPRequestHandler_HasBytesResponse(final pHasBytes p_text) {
    // With no type given, the content is labelled as UTF-8 HTML.
    this("text/html; charset=\"UTF-8\"",p_text);
  }

  public pHTTPRequestHandler_HasBytesResponse(final String p_type, final pHasBytes p_text) { 
    // 0 makes the constructor use the current time.
    this(p_type,p_text,0);
  }

  public pHTTPRequestHandler_HasBytesResponse(final String p_type, final pHasBytes p_text, final long p_last_modified) { 
    // Last-Modified is sent unless setSendLastModified(false) is called later.
    setSendLastModified(true);
    if (p_text == null) {
      throw new IllegalArgumentException("text cannot be null");
    }

    //there is a small inconsistency here:
    //  The by http sent time in the "last modified" and "if modified since" are truncated to seconds.
    //  millisec of this time remain.
    m_data_last_modified = (p_last_modified <= 0) ? System.currentTimeMillis() : ((p_last_modified / 1000) * 1000);

    m_type = p_type;
    m_text = p_text;

  }

  public String getContentType() {
    return m_type;
  }

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {
    // A non-null answer from handleLastModified is returned in place of the content.
    if (!ignoreIfModifiedSince()) {
      final pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request,m_data_last_modified,m_type);
      if (i_response != null) {
        return i_response;
      }
    }

    // A fresh wrapper per request, so the bytes are encoded again on each request that reaches
    // here.
    final pHTTPMessage_Response i_response = new pHTTPMessage_HasBytesResponse(m_text);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,m_type);
    if (sendLastModified()) {i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED,p_request.getHTTPServerConnection().formatDate(m_data_last_modified));}

    return handle(p_request,i_response);
  }

  @Override
  public String toString() {
    return "Request Handler: bytes...";
  }

  /**
   * Always runs the last-modified check and always sets Last-Modified. The response is not passed
   * through the two-argument handle.
   */
  public static pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final String p_type, final pHasBytes p_content, long p_last_modified) throws Throwable {

    // Zero or negative means now; 1234567 ms is then cut to 1234000.
    if (p_last_modified <= 0) {
      p_last_modified = System.currentTimeMillis();
    }

    //HTTP dates carry whole seconds only, so the time is truncated to match them.
    p_last_modified = (p_last_modified / 1000) * 1000;

    pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request,p_last_modified,p_type);
    if (i_response != null) {
      return i_response;
    }

    i_response = new pHTTPMessage_HasBytesResponse(p_content);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,p_type);
    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED,p_request.getHTTPServerConnection().formatDate(p_last_modified));

    return i_response;

  }

}
