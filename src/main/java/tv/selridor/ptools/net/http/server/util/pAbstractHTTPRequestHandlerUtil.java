/*
 * Registers a Cache-Control "no-cache" header value under status 200 on the given handler and
 * returns that same handler, so the call can be chained.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;

public class pAbstractHTTPRequestHandlerUtil {
  public static pAbstractHTTPRequestHandler AddNoCache(pAbstractHTTPRequestHandler p_handler) {
    p_handler.setHeaderValue(
        200,
        pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
    return p_handler;
  }
}
