/*
 * Static helpers that read typed query and body parameters from a request, using a default when
 * the request is null, and that reject requests whose method is not POST.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

public class pHTTPMessage_RequestUtil
{
	private pHTTPMessage_RequestUtil()
	{
	}

	public static boolean getBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
	{
		if (p_request == null) {
			return p_default;
		}

		// The value is matched against the true strings before the false strings; a missing
		// parameter or an unlisted value gives p_default.
		if (p_request.queryParameterEquals(p_name, null, pBooleanUtil.STRINGS_TRUE)) {
			return true;
		}

		if (p_request.queryParameterEquals(p_name, null, pBooleanUtil.STRINGS_FALSE)) {
			return false;
		}

		return p_default;
	}

	public static boolean getBodyBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
	{
		return pBooleanUtil.convertXMLvalue(p_request != null ? p_request.getBody_QueryParameter(p_name) : null, p_default);
	}

	public static String getString(pHTTPMessage_Request p_request, String p_name, String p_default)
	{
		return p_request != null ? p_request.getQueryParameter(p_name, p_default) : p_default;
	}

	public static pHTTPMessage_Response checkPostMethod(pHTTPMessage_Request p_request)
	{
		// Only "POST" returns null, meaning the request may proceed; every other method gets the
		// shared method-not-allowed response.
		switch (p_request.getMethod()) {
			case "POST":
				return null;
			default:
				return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
		}
	}
}
