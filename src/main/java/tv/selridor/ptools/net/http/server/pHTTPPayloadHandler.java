/*
 * Declares a pCanEnable handler that gets a request with a byte array and may throw any Throwable,
 * plus a list type that passes its two strings to pArrayList.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.collections.util.pArrayList;
import tv.selridor.ptools.util.pCanEnable;

public interface pHTTPPayloadHandler extends pCanEnable
{
    public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_data) throws Throwable;
    
    public static class pList_pHTTPPayloadHandler extends pArrayList<pHTTPPayloadHandler>
    {
        public pList_pHTTPPayloadHandler(String p_id, String p_tostring)
        { super(p_id, p_tostring); }
    }
}
