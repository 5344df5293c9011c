/*
 * Redirect handler that always answers 303 See Other with the given URL.
 */
package tv.selridor.ptools.net.http.server.util;

/**
 * Use other/another GET resource.
 * 
 *
 */
public class pHTTPRequestHandler_SeeOther extends pHTTPRequestHandler_Redirect {

  public pHTTPRequestHandler_SeeOther(final String p_url) {
    super(303, "See Other", p_url);
  }

}
