/*
 * Response whose given string body is labelled as JSON with a UTF-8 charset when constructed.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

public class pHTTPMessage_JSONResponse extends pHTTPMessage_Response
{
	public pHTTPMessage_JSONResponse(String p_body)
	{
		super(p_body);

		setHeaderValue("Content-Type", "application/json; charset=\"UTF-8\"");
	}
}
