/*
 * Adds a no-cache Cache-Control header to responses and provides a shared, prebuilt 200 response
 * that carries it.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

public class pHTTPMessage_ResponseUtil
{
	private pHTTPMessage_ResponseUtil()
	{
	}

	public static pHTTPMessage_Response AddNoCache(pHTTPMessage_Response p_response)
	{
		p_response.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CACHE_CONTROL, "no-cache");
		return p_response;
	}

	/**
	 * Built once at class load; readOnlyHeaders is applied so this shared response's headers are
	 * not meant to be changed by callers.
	 */
	public static final pHTTPMessage_Response RESPONSE_200_NOCACHE = pHTTPMessage_Response.readOnlyHeaders(AddNoCache(new pHTTPMessage_Response()));
}
