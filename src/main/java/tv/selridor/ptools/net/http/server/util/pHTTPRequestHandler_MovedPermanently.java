/*
 * Redirect handler that always answers 301 Moved Permanently with the given URL.
 */
package tv.selridor.ptools.net.http.server.util;

/**
 * Redirects with status 301 (Moved Permanently).
 * 
 *
 */
public class pHTTPRequestHandler_MovedPermanently extends pHTTPRequestHandler_Redirect {

  public pHTTPRequestHandler_MovedPermanently(final String p_url) {
    super(301, "Moved Permanently", p_url);
  }

}
