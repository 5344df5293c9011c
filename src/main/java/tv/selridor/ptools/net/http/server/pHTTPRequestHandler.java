package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.util.pCanEnable;

/**
 * Turns a request into a response. Also receives the server's text output through print.
 */
public interface pHTTPRequestHandler extends pCanEnable
{
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;
    
    /**
     * p_error marks the text as an error message rather than ordinary output.
     */
    public void print(String p_text, boolean p_error);
}
