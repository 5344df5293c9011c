package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;

/**
 * Generic redirection handler. Use pre-configured classes like "pHTTPRequestHandler_Found" or "pHTTPRequestHandler_SeeOther".
 * 
 *
 */
public class pHTTPRequestHandler_Redirect extends pAbstractHTTPRequestHandler {

  private final int m_data_code;

  private final String m_data_message;

  private final String m_url;

  /**
   * @param p_code
   *          http status code
   * @param p_message
   *          status code name
   * @param p_url
   *          url to redirect to
   */
  public pHTTPRequestHandler_Redirect(final int p_code, final String p_message, final String p_url) {
    m_data_code = p_code;
    m_data_message = p_message;
    m_url = p_url;
  }

  /**
   * @return the url
   */
  public String getURL() {
    return m_url;
  }

  /**
   * @return the http message
   */
  public String getMessage() {
    return m_data_message;
  }

  /**
   * @return The http code
   */
  public int getCode() {
    return m_data_code;
  }

  /**
   * @param p_name
   *          header name
   * @param p_value
   *          header value
   */
  public void setHeaderValue(final CharSequence p_name, final String p_value) {
    // Forwards this handler's own status code along with the header name and value.
    setHeaderValue(getCode(), p_name, p_value);
  }

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {
    // The body is empty, and the target travels only in the Location header. The URL is sent
    // unchanged, so it must already be usable as a header value.
    final pHTTPMessage_Response i_response = new pHTTPMessage_Response(getCode(), getMessage(), "");
    i_response.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_LOCATION, m_url);

    return handle(p_request, i_response);
  }

  @Override
  public String toString() {
    return pStringUtil.concat("Request Handler: redirect (", pString.toString(getCode()), ": ", getMessage(), ") to: ", m_url);
  }

}
