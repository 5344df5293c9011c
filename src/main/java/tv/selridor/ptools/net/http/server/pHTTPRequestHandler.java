package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.util.pCanEnable;

/**
 * Turns a request into a response. print writes a description of the handler to standard output.
 */
public interface pHTTPRequestHandler extends pCanEnable
{
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;
    
    /**
     * Each printed line starts with p_tab; p_title tells whether the handler's own line is printed.
     */
    public void print(String p_tab, boolean p_title);
}
