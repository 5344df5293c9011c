/*
 * Declares a pCanEnable handler that maps a request and a response to a returned response and
 * declares no checked exceptions.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.util.pCanEnable;

public interface pHTTPResponseHandler extends pCanEnable
{
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response);
}
