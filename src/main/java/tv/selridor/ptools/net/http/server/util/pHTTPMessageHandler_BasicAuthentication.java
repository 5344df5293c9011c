/*
 * Guards requests under a URI prefix with HTTP Basic authentication. Credentials come from a
 * comma-separated "name:password" list and can be changed later through put and remove. handle
 * returns null when the request is outside the prefix or the credentials match, which lets other
 * handlers process it; otherwise it answers 401 with a Basic challenge naming the realm.
 */
package tv.selridor.ptools.net.http.server.util;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.Base64;

public class pHTTPMessageHandler_BasicAuthentication extends pAbstractHTTPRequestHandler {
  private final String m_data_realm;
  /**
   * Never null once the constructor finishes, so put, remove and handle use it without checks; the
   * concurrent map allows changes while requests are being handled.
   */
  private ConcurrentHashMap<String, String> m_data_credentials;

  public pHTTPMessageHandler_BasicAuthentication(String p_realm, String p_credentials) {
    this(p_realm, p_credentials, null);
  }

  public pHTTPMessageHandler_BasicAuthentication(String p_realm, String p_credentials, String p_uri_prefix) {
    super(p_uri_prefix);
    m_data_realm = p_realm;
    this.init(p_credentials);
  }

  /**
   * Each part is split at its first colon, so "admin:a:b, guest:" maps admin to "a:b" and guest to
   * an empty password; parts with no colon or a leading colon are ignored.
   */
  private void init(String p_credentials) {
    String i_token = null;
    pStringTrimTokenizer i_st = new pStringTrimTokenizer(p_credentials, ',');
    while ((i_token = i_st.nextToken()) != null) {
      int i_pos = i_token.indexOf(':', 0);
      if (i_pos > 0) {
        String i_name = i_token.substring(0, i_pos).trim();
        String i_pwd = i_token.substring(i_pos + 1).trim();
        if (!pString.isValid(i_name)) { continue; }
        if (m_data_credentials == null) {
          m_data_credentials = new ConcurrentHashMap<String, String>(i_st.countTokens() + 1);
        }
        m_data_credentials.put(i_name, i_pwd);
      }
    }
    if (m_data_credentials == null) {
      m_data_credentials = new ConcurrentHashMap<String, String>();
    }
  }

  public String getRealm() {
    return m_data_realm;
  }

  public void put(String p_name, String p_password) {
    m_data_credentials.put(p_name, p_password);
  }

  public void remove(String p_name) {
    m_data_credentials.remove(p_name);
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
    // Requests outside the prefix are not this handler's concern and pass through unchanged.
    if (!this.startWithURIPrefix(p_request)) { return null; }
    String i_auth = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_AUTHORIZATION);
    if (i_auth != null) {
      // Only the first two space-separated tokens are used, and the scheme must be exactly
      // "Basic"; any other scheme falls through to the 401.
      StringTokenizer i_st = new StringTokenizer(i_auth, " ");
      if (i_st.countTokens() >= 2) {
        String i_scheme = i_st.nextToken().trim();
        String i_creds = i_st.nextToken().trim();

        switch (i_scheme) {
          case "Basic":
            // Decoded with the platform default charset, then split at the first colon, so
            // passwords may contain colons.
            i_creds = new String(Base64.decode(i_creds));
            int i_pos = i_creds.indexOf(':', 0);
            if (i_pos > 0) {
              String i_name = i_creds.substring(0, i_pos);
              String i_pwd = i_creds.substring(i_pos + 1);
              if (pString.equals(m_data_credentials.get(i_name), i_pwd)) {
                // Authenticated: let the next handler process the request
                return null;
              }
            }
            break;
        }
      }
    }

    // Reached by every failure path: no header, a malformed header, an unknown scheme, or wrong
    // credentials.
    pHTTPMessage_Response i_result = new pHTTPMessage_Response(401, "Unauthorized");
    i_result.setHeaderValue(pHTTPMessage.LHEADER_NAME_WWW_AUTHENTICATE, pStringUtil.concat("Basic realm=\"", m_data_realm, "\""));
    return i_result;
  }

}
