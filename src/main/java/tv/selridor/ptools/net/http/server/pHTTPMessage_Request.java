/*
 * Describes an incoming HTTP request as seen by server code: method, URI, path and query,
 * protocol, body bytes, and body form parameters by index or by key. It also exposes Accept-family
 * parsing, multipart parts and their boundary, the remote host and cookie lookup. Extending
 * pHTTPMessageHeader brings in the header constants and the header accessors.
 */
package tv.selridor.ptools.net.http.server;

import java.io.OutputStream;

import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.util.pListUtil;

public interface pHTTPMessage_Request extends pHTTPMessageHeader, pQueryParameters
{
	/**
	 * Versions are coded as major times ten plus minor, so HTTP/1.1 is 11 and HTTP/1.0 is 10.
	 */
	public static final int PROTOCOL_VERSION_1_1 = 11;
	public static final int PROTOCOL_VERSION_1_0 = 10;
	
	pHTTPServer.pClientConnection getHTTPServerConnection();
	
	String getMethod();
	String getURI();
	String getPath();
	String getQuery();
	pQueryParameters getQueryParameters();
	boolean queryParameterEquals(String key, String default_value, String value);
	boolean queryParameterEquals(String key, String default_value, String[] values);

	/**
	 * The count, name and value accessors work together: iterate i from 0 to
	 * getBody_QueryParameterCount() - 1.
	 */
	int getBody_QueryParameterCount();
	String getBody_QueryParameterName(int i);
	String getBody_QueryParameterValue(int i);
	
	String getBody_QueryParameter(String key);
	String getBody_QueryParameter(String key, String default_value);
	
	
	String getProtocol();
	int getProtocolVersion();
	OutputStream getOutputStream();
	
	int getContentLength();
	byte[] getContent();
	
	/**
	 * Takes a pLowerCaseString, so callers pass lowercase constants such as
	 * LHEADER_NAME_ACCEPT_LANGUAGE.
	 */
	pAcceptSet getAcceptSet(pLowerCaseString p_header_name);
	
	String getHeader_MultipartBoundary();
	/**
	 * pHTTPMessage_Part.OBJECT_EMPTY_LIST has this type and can stand for a request with no parts.
	 */
	pListUtil.pListIterator<pHTTPMessage_Part> getParts();
	int getPartCount();
	
	String getRemoteHost();
	boolean isRemoteHostLocalhost();
	String getHeader_Cookie(String key, String default_value);
	
	void copyValues(pDefaultHTTPMessage_Request request);
	boolean debugBody();
}
