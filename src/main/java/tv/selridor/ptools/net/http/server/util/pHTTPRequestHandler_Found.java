/*
 * Redirect handler that always answers 302 Found with the given URL.
 */
package tv.selridor.ptools.net.http.server.util;

/**
 * Redirects with status 302 (Found).
 * 
 *
 */
public class pHTTPRequestHandler_Found extends pHTTPRequestHandler_Redirect {

  public pHTTPRequestHandler_Found(final String p_url) {
    super(302, "Found", p_url);
  }

}
