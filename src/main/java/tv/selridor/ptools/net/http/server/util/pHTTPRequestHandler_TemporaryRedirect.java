/*
 * Redirect handler fixed to status 307 Temporary Redirect for the given URL.
 */
package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_TemporaryRedirect extends pHTTPRequestHandler_Redirect
{

  public pHTTPRequestHandler_TemporaryRedirect(String p_url)
  {
    super(307, "Temporary Redirect", p_url);
  }

}
