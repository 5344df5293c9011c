/*
 * Collects the HTTP header names and values the server uses, plus the small contract for reading
 * and writing headers. Each name comes in up to three forms: a display-case String, a lowercase
 * pHeaderName held as a pLowerCaseString, and sometimes a UTF-8 byte array for writing straight to
 * output. Known values such as connection modes, content encodings and transfer encodings sit next
 * to their headers, and some are grouped into arrays for lookups. Implementers expose headers both
 * by name and by position, so callers can either look up one header or walk all of them.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.util.pUseEncoding;

public interface pHTTPMessageHeader {
	
	public static final String HEADER_NAME_ACCEPT = "Accept";
	/**
	 * The lowercase twins are built with pHeaderName and typed as pLowerCaseString, so pHeaderName
	 * must be assignable to pLowerCaseString; keep each literal exactly the lowercase form of the
	 * display name above it.
	 */
	public static final pLowerCaseString LHEADER_NAME_ACCEPT = new pHeaderName("accept");
	
	public static final String HEADER_NAME_ACCEPT_CHARSET = "Accept-Charset";
	public static final pLowerCaseString LHEADER_NAME_ACCEPT_CHARSET = new pHeaderName("accept-charset");
	
	public static final String HEADER_NAME_ACCEPT_ENCODING = "Accept-Encoding";
	public static final pLowerCaseString LHEADER_NAME_ACCEPT_ENCODING = new pHeaderName("accept-encoding");
	
	public static final String HEADER_NAME_ACCEPT_LANGUAGE = "Accept-Language";
	public static final pLowerCaseString LHEADER_NAME_ACCEPT_LANGUAGE = new pHeaderName("accept-language");
	
	public static final String HEADER_NAME_ACCEPT_RANGES = "Accept-Ranges";
	public static final pLowerCaseString LHEADER_NAME_ACCEPT_RANGES = new pHeaderName("accept-ranges");
	
	/**
	 * Lists the five Accept-family names in display case; HEADER_NAMES_LACCEPT holds the same
	 * headers in the same order, so index i names one header in both arrays.
	 */
	public static final String[] HEADER_NAMES_ACCEPT = {
		HEADER_NAME_ACCEPT,
		HEADER_NAME_ACCEPT_CHARSET,
		HEADER_NAME_ACCEPT_ENCODING,
		HEADER_NAME_ACCEPT_LANGUAGE,
		HEADER_NAME_ACCEPT_RANGES,
	};
	
	/**
	 * Built from the toString() of the lowercase constants when the interface is initialised;
	 * interface fields initialise in textual order, so this array must stay below the five fields
	 * it reads.
	 */
	public static final String[] HEADER_NAMES_LACCEPT = {
		LHEADER_NAME_ACCEPT.toString(),
		LHEADER_NAME_ACCEPT_CHARSET.toString(),
		LHEADER_NAME_ACCEPT_ENCODING.toString(),
		LHEADER_NAME_ACCEPT_LANGUAGE.toString(),
		LHEADER_NAME_ACCEPT_RANGES.toString(),
	};
	
	public static final String HEADER_NAME_AUTHORIZATION = "Authorization";
	public static final pLowerCaseString LHEADER_NAME_AUTHORIZATION = new pHeaderName("authorization");
	
	public static final String HEADER_NAME_CACHE_CONTROL = "Cache-Control";
	public static final pLowerCaseString LHEADER_NAME_CACHE_CONTROL = new pHeaderName("cache-control");
	
	public static final String HEADER_NAME_CONNECTION = "Connection";
	public static final pLowerCaseString LHEADER_NAME_CONNECTION = new pHeaderName("connection");
	
	public static final String HEADER_NAME_CONTENT_DISPOSITION = "Content-Disposition";
	public static final pLowerCaseString LHEADER_NAME_CONTENT_DISPOSITION = new pHeaderName("content-disposition");
	
	public static final String HEADER_NAME_CONTENT_ENCODING = "Content-Encoding";
	public static final pLowerCaseString LHEADER_NAME_CONTENT_ENCODING = new pHeaderName("content-encoding");
	
	/**
	 * Content-Language has only a display-case form and no lowercase twin.
	 */
	public static final String HEADER_NAME_CONTENT_LANGUAGE = "Content-Language";
	
	public static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
	public static final pLowerCaseString LHEADER_NAME_CONTENT_LENGTH = new pHeaderName("content-length");
	
	public static final String HEADER_NAME_CONTENT_MD5 = "Content-MD5";
	
	public static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
	/**
	 * Encoded once as UTF-8 so writers can emit the name without converting it on every response;
	 * the name is ASCII, so its 12 bytes match its 12 characters.
	 */
	public static final byte[] HEADER_NAME_CONTENT_TYPE_BYTES = HEADER_NAME_CONTENT_TYPE.getBytes(pUseEncoding.CHARSET_UTF_8);
	public static final pLowerCaseString LHEADER_NAME_CONTENT_TYPE = new pHeaderName("content-type");
	
	public static final String HEADER_NAME_COOKIE = "Cookie";
	public static final pLowerCaseString LHEADER_NAME_COOKIE = new pHeaderName("cookie");
	
	public static final String HEADER_NAME_DATE = "Date";
	
	public static final String HEADER_NAME_ETAG = "Etag";
	/**
	 * Unlike its neighbours, this lowercase form is a plain String, not a pHeaderName.
	 */
	public static final String LHEADER_NAME_ETAG = "etag";
	
	public static final String HEADER_NAME_EXPIRES = "Expires";
	public static final pLowerCaseString LHEADER_NAME_EXPIRES = new pHeaderName("expires");
	
	public static final String HEADER_NAME_HOST = "Host";
	public static final pLowerCaseString LHEADER_NAME_HOST = new pHeaderName("host");
	
	public static final String HEADER_NAME_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final pLowerCaseString LHEADER_NAME_IF_MODIFIED_SINCE = new pHeaderName("if-modified-since"); 
	
	public static final String HEADER_NAME_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
	public static final pLowerCaseString LHEADER_NAME_IF_UNMODIFIED_SINCE = new pHeaderName("if-unmodified-since");
	
	public static final String HEADER_NAME_KEEP_ALIVE = "Keep-Alive";
	
	public static final String HEADER_NAME_LAST_MODIFIED = "Last-Modified";
	public static final pLowerCaseString LHEADER_NAME_LAST_MODIFIED = new pHeaderName("last-modified");
	
	public static final String HEADER_NAME_RANGE = "Range";
	public static final pLowerCaseString LHEADER_NAME_RANGE = new pHeaderName("range");
	
	public static final String HEADER_NAME_REFERER = "Referer";
	
	public static final String HEADER_NAME_SERVER = "Server";
	
	public static final String HEADER_NAME_SET_COOKIE = "Set-Cookie";
	public static final pLowerCaseString LHEADER_NAME_SET_COOKIE = new pHeaderName("set-cookie");
	
	public static final String HEADER_NAME_STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
	
	public static final String HEADER_NAME_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final pLowerCaseString LHEADER_NAME_TRANSFER_ENCODING = new pHeaderName("transfer-encoding");
	
	public static final String HEADER_NAME_USER_AGENT = "User-Agent";
	public static final pLowerCaseString LHEADER_NAME_USER_AGENT = new pHeaderName("user-agent");
	
	public static final String HEADER_NAME_VARY = "Vary";
	public static final pLowerCaseString LHEADER_NAME_VARY = new pHeaderName("vary");
	
	public static final String HEADER_NAME_VIA = "Via";
	public static final pLowerCaseString LHEADER_NAME_VIA = new pHeaderName("via");
	
	public static final String HEADER_NAME_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final pLowerCaseString LHEADER_NAME_WWW_AUTHENTICATE = new pHeaderName("www-authenticate");
	
	/**
	 * Header values start here; each belongs to the header named in its constant.
	 */
	public static final String HEADER_VALUE_CACHE_CONTROL_NO_CACHE = "no-cache";
	
	public static final String HEADER_VALUE_CONNECTION_CLOSE = "close";
	/**
	 * The Connection values are also kept as UTF-8 bytes for direct output, like the Content-Type
	 * name.
	 */
	public static final byte[] HEADER_VALUE_CONNECTION_CLOSE_BYTES = HEADER_VALUE_CONNECTION_CLOSE.getBytes(pUseEncoding.CHARSET_UTF_8);
	
	public static final String HEADER_VALUE_CONNECTION_KEEP_ALIVE = "keep-alive";
	public static final byte[] HEADER_VALUE_CONNECTION_KEEP_ALIVE_BYTES = HEADER_VALUE_CONNECTION_KEEP_ALIVE.getBytes(pUseEncoding.CHARSET_UTF_8);
	
	public static final String HEADER_VALUE_CONTENT_ENCODING_DEFLATE = "deflate";
	public static final String HEADER_VALUE_CONTENT_ENCODING_IDENTITY = "identity";
	public static final String HEADER_VALUE_CONTENT_ENCODING_GZIP = "gzip";
	public static final String HEADER_VALUE_CONTENT_ENCODING_BROTLI = "br";
	
	/**
	 * All content-encoding tokens this code names; "sdch" has no constant of its own and appears
	 * only here.
	 */
	public static final String[] HEADER_VALUES_CONTENT_ENCODING = {
		HEADER_VALUE_CONTENT_ENCODING_DEFLATE,
		HEADER_VALUE_CONTENT_ENCODING_IDENTITY,
		HEADER_VALUE_CONTENT_ENCODING_GZIP,
		HEADER_VALUE_CONTENT_ENCODING_BROTLI,
		"sdch",
	};
	
	public static final String HEADER_VALUE_RANGE_BYTES = "bytes";
	
	/**
	 * Default Strict-Transport-Security value, with includeSubDomains so the policy also covers
	 * subdomains.
	 */
	public static final String HEADER_VALUE_STRICT_TRANSPORT_SECURITY_DEFAULT = "max-age=31536000; includeSubDomains";
	
	public static final String HEADER_VALUE_TRANSFER_ENCODING_CHUNKED = "chunked";
	
	public static final String HEADER_NAME_X_CONTENT_TYPE_OPTIONS = "x-content-type-options";
	/**
	 * Typed as pHeaderName rather than pLowerCaseString, as are the Content-Range and Location
	 * names below.
	 */
	public static final pHeaderName LHEADER_NAME_X_CONTENT_TYPE_OPTIONS = new pHeaderName("x-content-type-options");
	
	public static final String HEADER_VALUE_X_CONTENT_TYPE_OPTIONS_NOSNIFF = "nosniff";
	public static final byte[] HEADER_VALUE_X_CONTENT_TYPE_OPTIONS_NOSNIFF_BYTES = HEADER_VALUE_X_CONTENT_TYPE_OPTIONS_NOSNIFF.getBytes(pUseEncoding.CHARSET_UTF_8);
	
	/**
	 * The only transfer encoding listed is chunked.
	 */
	public static final String[] HEADER_VALUES_TRANSFER_ENCODING = {
		HEADER_VALUE_TRANSFER_ENCODING_CHUNKED,
	};
	
	public static final pHeaderName LHEADER_NAME_CONTENT_RANGE= new pHeaderName("content-range");
	
	public static final pHeaderName LHEADER_NAME_LOCATION = new pHeaderName("location");
	
	/**
	 * Lookup takes any CharSequence, so either the display-case String constants or the lowercase
	 * pHeaderName constants can be passed as the name.
	 */
	String getHeaderValue(CharSequence p_name);
	/**
	 * The multipart code passes identity as the fallback for Content-Encoding and then compares
	 * the result to identity, so an absent header reads as identity.
	 */
	String getHeaderValue(CharSequence p_name, String p_default);
	/**
	 * The multipart length calculation calls this to store each part's Content-Length before it
	 * counts that part's headers.
	 */
	void setHeaderValue(CharSequence p_name, String value);
	/**
	 * The name and value by index, together with getHeaderCount, let callers walk every header
	 * from 0 to getHeaderCount() - 1.
	 */
	CharSequence getHeaderName(int p_index);
	String getHeaderValue(int p_index);
	int getHeaderCount();
}
