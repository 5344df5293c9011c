/*
 * Holds one incoming HTTP request that carries no body: its method, its URI parsed into path and
 * query parameters, and the client connection it arrived on, with headers read through the
 * inherited header store. Accept-style headers are parsed into pAcceptSet objects on first request
 * and cached on the instance. The Cookie header is parsed once into offsets into the raw header
 * string, guarded by an internal flag. Body accessors return empty results. Nested path filters
 * select requests, and a lazily created map holds per-request user values.
 */
package tv.selridor.ptools.net.http.server;

import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pSmallHashMap;

public class pDefaultHTTPMessage_Request extends pHTTPMessage implements pHTTPMessage_Request, pHasValues {

    /**
     * Predicate used to decide whether a request is handled, given only the request.
     */
    public static interface pHTTPMessage_RequestFilter {
	public boolean accept(final pHTTPMessage_Request p_request);
    }

    /**
     * Matches a request whose path equals the configured URI, or, when that URI contains no '?',
     * whose path starts with the URI followed by '?'.
     */
    public static class pDefaultHTTPMessage_RequestFilter implements pHTTPMessage_RequestFilter {
	private final String m_data_uri;
	/**
	 * Configured URI with '?' appended, used as the prefix for the relaxed match; "/a" gives
	 * "/a?".
	 */
	private final String m_data_uriq;
	private final boolean m_flag_question;

	public pDefaultHTTPMessage_RequestFilter(final String p_uri) {
	    this.m_data_uri = p_uri;
	    this.m_data_uriq = p_uri.concat("?");
	    // True when the configured URI itself contains '?', which turns off the prefix match so
	    // only an exact path passes.
	    this.m_flag_question = this.m_data_uri.indexOf('?',0) >= 0;
	}

	public String getURI() {return this.m_data_uri;}

	@Override
	public boolean accept(pHTTPMessage_Request p_request) {
	    final String i_path = p_request.getPath();

	    // With "/a" configured, path "/a" passes here; "/a?x=1" falls through to the prefix test
	    // and passes; "/ab" fails both tests.
	    if (i_path.equals(this.m_data_uri) == false) {
		if (this.m_flag_question || i_path.startsWith(this.m_data_uriq) == false) return false;
	    }

	    return true;
	}

	/**
	 * Gives the URI plus "?*" when the configured URI contains '?', e.g. "/a?b" gives "/a?b?*",
	 * otherwise the URI alone.
	 */
	@Override
	@SuppressWarnings("StringConcatenationMissingWhitespace")
	public String toString() {return (this.m_flag_question ? this.m_data_uriq.concat("*") : this.m_data_uri);}
    }

    /**
     * Accepts a request whose path starts with the prefix and, if an extension is set, whose path
     * passes pFilenameUtil.extensionMatches for it.
     */
    public static class pDefaultHTTPMessage_RequestFilter_Filename implements pHTTPMessage_RequestFilter {
	private final String m_data_prefix;
	private final String m_data_ext;

	public pDefaultHTTPMessage_RequestFilter_Filename(final String p_prefix, final String p_ext) {
	    this.m_data_prefix = p_prefix;
	    this.m_data_ext = p_ext;
	}

	@Override
	public boolean accept(pHTTPMessage_Request p_request) {
	    final String i_path = p_request.getPath();

	    if (i_path.startsWith(this.m_data_prefix) == false) return false;
	    // A null extension accepts every path that carries the prefix.
	    if (this.m_data_ext == null || pFilenameUtil.extensionMatches(i_path, this.m_data_ext)) return true;

	    return false;
	}

	public String getPrefix() {return this.m_data_prefix;}

	@Override
	@SuppressWarnings("StringConcatenationMissingWhitespace")
	public String toString() {
	    // Prefix, '*' and extension are joined with no separator, so the extension text must
	    // already carry any dot it needs.
	    if (this.m_data_ext != null) return pStringUtil.concat(this.m_data_prefix,"*",this.m_data_ext);

	    return this.m_data_prefix.concat("*");
	}

    }

    /**
     * HTTP/1.0 variant that changes only the reported protocol name and version; parsing and
     * lookups are inherited unchanged.
     */
    public static class pDefaultHTTPMessage_Request_1_0 extends pDefaultHTTPMessage_Request {

        public pDefaultHTTPMessage_Request_1_0(final pHTTPServer.pClientConnection p_connection, final String p_method, final String p_uri) {
            super(p_connection,p_method,p_uri);
        }

        @Override
        public int getProtocolVersion() {
            return PROTOCOL_VERSION_1_0;
        }

        @Override
        public String getProtocol() {
            return "HTTP/1.0";
        }
    }

    private final String m_data_method;
    private final pURIAndQueryParameters m_data_uri;
    private final pHTTPServer.pClientConnection m_data_connection;

    /**
     * Cache for accept-style headers other than the three with dedicated fields, keyed by
     * lower-cased header name; created on first use with room for four entries.
     */
    private pSmallHashMap<pLowerCaseString,pAcceptSet> m_data_accept_sets;

    public pDefaultHTTPMessage_Request(final pHTTPServer.pClientConnection p_connection, final String p_method, final String p_uri) {
        this.m_data_connection = p_connection;
        this.m_data_method = p_method;
        // The URI is parsed once here, and every path, query and parameter getter below delegates
        // to this object.
        this.m_data_uri = new pURIAndQueryParameters(p_uri);
    }

    @Override
    public pHTTPServer.pClientConnection getHTTPServerConnection() {
        return this.m_data_connection;
    }
    @Override
    public String getMethod() {return this.m_data_method;}
    @Override
    public String getURI() {return this.m_data_uri.getURI();}
    @Override
    public String getPath() {return this.m_data_uri.getPath();}
    @Override
    public String getQuery() {return this.m_data_uri.getQuery();}
    @Override
    public pQueryParameters getQueryParameters() {return this.m_data_uri;}
    @Override
    public int getQueryParameterCount() {return this.m_data_uri.getQueryParameterCount();}

    public String getQueryParameter(final int p_index) {return this.m_data_uri.getQueryParameter(p_index);}
    @Override
    public String getQueryParameterName(final int p_index) {return this.m_data_uri.getQueryParameterName(p_index);}
    @Override
    public String getQueryParameterValue(final int p_index) {return this.m_data_uri.getQueryParameterValue(p_index);}
    @Override
    public String getQueryParameter(final String p_name) {
	return getQueryParameter(p_name,null);
    }
    @Override
    public String getQueryParameter(final String p_name, final String p_default) {return this.m_data_uri.getQueryParameter(p_name,p_default);}
    @Override
    public boolean queryParameterEquals(final String p_name, final String p_default, final String p_value) {
	return this.m_data_uri.queryParameterEquals(p_name, p_default, p_value);
    }
    @Override
    public boolean queryParameterEquals(final String p_name, final String p_default, final String[] p_values) {
	return this.m_data_uri.queryParameterEquals(p_name, p_default, p_values);
    }

    /**
     * Requests of this class carry no body, so body parameter lookups report zero parameters, null
     * names and values, or the caller's default.
     */
    @Override
    public int getBody_QueryParameterCount() {
	return 0;
    }
    @Override
    public String getBody_QueryParameterValue(final int p_index) {
	return null;
    }
    @Override
    public String getBody_QueryParameterName(final int p_index) {
	return null;
    }
    @Override
    public String getBody_QueryParameter(final String p_name) {
	return getBody_QueryParameter(p_name,(String)null);
    }

    /**
     * Always returns false and leaves p_value untouched.
     */
    public boolean getBody_QueryParameter(final String p_name,final pSubString p_value) {
	return false;
    }

    @Override
    public String getBody_QueryParameter(final String p_name, final String p_default) {
	return p_default;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }
    @Override
    public int getProtocolVersion() {
        return PROTOCOL_VERSION_1_1;
    }
    /**
     * No output stream, a content length of zero and null content, matching the absence of a body.
     */
    @Override
    public OutputStream getOutputStream() {
        return null;
    }
    @Override
    public int getContentLength() {return 0;}
    @Override
    public byte[] getContent() {return null;}

    /**
     * The Accept, Accept-Encoding and Accept-Charset headers each have their own cache field,
     * compared first by reference and then by equals. pAcceptSet.NULL marks a header that was
     * already looked up and gave no set, so getInstance is not called again and the caller still
     * receives null. Any other header name goes through the map cache.
     */
    @Override
    public pAcceptSet getAcceptSet(final pLowerCaseString p_header) {
	if (p_header == pHTTPMessageHeader.LHEADER_NAME_ACCEPT || p_header.equals(pHTTPMessageHeader.LHEADER_NAME_ACCEPT)) {
	    if (this.m_data_accept == null) {
		this.m_data_accept = pAcceptSet.getInstance(p_header, getHeaderValue(p_header));
		if (this.m_data_accept == null) this.m_data_accept = pAcceptSet.NULL;
	    }

	    return this.m_data_accept == pAcceptSet.NULL ? null : this.m_data_accept;
	}

	if (p_header == pHTTPMessageHeader.LHEADER_NAME_ACCEPT_ENCODING || p_header.equals(pHTTPMessageHeader.LHEADER_NAME_ACCEPT_ENCODING)) {
	    if (this.m_data_accept_encoding == null) {
		this.m_data_accept_encoding = pAcceptSet.getInstance(p_header, getHeaderValue(p_header));
		if (this.m_data_accept_encoding == null) this.m_data_accept_encoding = pAcceptSet.NULL;
	    }

	    return this.m_data_accept_encoding == pAcceptSet.NULL ? null : this.m_data_accept_encoding;
	}
	if (p_header == pHTTPMessageHeader.LHEADER_NAME_ACCEPT_CHARSET || p_header.equals(pHTTPMessageHeader.LHEADER_NAME_ACCEPT_CHARSET)) {
	    if (this.m_data_accept_charset == null) {
		this.m_data_accept_charset = pAcceptSet.getInstance(p_header, getHeaderValue(p_header));
		if (this.m_data_accept_charset == null) this.m_data_accept_charset = pAcceptSet.NULL;
	    }

	    return this.m_data_accept_charset == pAcceptSet.NULL ? null : this.m_data_accept_charset;
	}

	// Only non-null sets are returned from the cache; a miss falls through to a fresh parse, which
	// is then stored.
	if (this.m_data_accept_sets != null) {
	    pAcceptSet i_result = this.m_data_accept_sets.get(p_header);
	    if (i_result != null) return i_result;
	}

	final pAcceptSet i_result = pAcceptSet.getInstance(p_header, getHeaderValue(p_header));
	if (this.m_data_accept_sets == null) this.m_data_accept_sets = new pSmallHashMap<>(4);
	this.m_data_accept_sets.put(p_header, i_result);
	return i_result;
    }

    /**
     * Case-sensitive substring test on User-Agent; a missing header gives false.
     */
    public static boolean userAgentIsIPAD(final pHTTPMessage_Request p_request) {
	final String i_user = p_request.getHeaderValue("User-Agent");
	if (i_user != null && i_user.indexOf("iPad",0) >= 0) {return true;}
	return false;
    }

    public static boolean userAgentIsIPhone(final pHTTPMessage_Request p_request) {
	final String i_user = p_request.getHeaderValue("User-Agent");
	if (i_user != null && i_user.indexOf("iPhone",0) >= 0) {return true;}
	return false;
    }

    /**
     * True when User-Agent contains either "iPad" or "iPhone".
     */
    public static boolean userAgentIsIOS(final pHTTPMessage_Request p_request) {
	final String i_user = p_request.getHeaderValue("User-Agent");
	if (i_user != null && (i_user.indexOf("iPad",0) >= 0 || i_user.indexOf("iPhone",0) >= 0)) {return true;}
	return false;
    }

    /**
     * Per-request caches for getAcceptSet: null means not yet parsed, pAcceptSet.NULL means parsed
     * with no result.
     */
    private pAcceptSet m_data_accept;
    private pAcceptSet m_data_accept_encoding;
    private pAcceptSet m_data_accept_charset;

    /**
     * Boundary comes from the parsed Content-Type header; null when that header yields no content
     * type.
     */
    @Override
    public String getHeader_MultipartBoundary() {
	pHTTPMessageHeaderUtil.pContentType i_type = pHTTPMessageHeaderUtil.getHeader_ContentType(this);
	return i_type != null ? i_type.getMultipartBoundary() : null;
    }
    @Override
    public pListUtil.pListIterator<pHTTPMessage_Part> getParts() {return pHTTPMessage_Part.OBJECT_EMPTY_LIST;}
    @Override
    public int getPartCount() {
        return this.getParts().size();
    }

    @Override
    public String getRemoteHost() {return this.m_data_connection.getRemoteHost();}
    /**
     * Loopback test on the connection's remote socket address, not on the host name string.
     */
    @Override
    public boolean isRemoteHostLocalhost() {
	return pInetSocketAddressUtil.isLoopbackAddress(this.m_data_connection.getRemoteInetSocketAddress());
    }

    /**
     * Flag slot reserved in the inherited internal flag set, so cookie parsing runs at most once
     * per request.
     */
    private static final int FLAG_INDEX_HELPER_PARSED_COOKIES = reserveInternalFlagIndex();

    /**
     * Raw Cookie header value; all offsets in m_cookies_data index into this string.
     */
    private String m_cookies;
    // name start, name end, value start, value end for each cookie, indexes into m_cookies
    private int[] m_cookies_data;
    /**
     * Zero means no usable cookie was found; getHeader_Cookie only checks whether it is positive.
     */
    private int m_cookies_count = 0;

    /**
     * Reads the Cookie header on the first call only. A value with no ';', single quote or double
     * quote takes a fast path as one name=value pair. Any other value is split on ';' in two
     * passes: the first counts the segments that split into exactly two '=' tokens, to size the
     * offset array, and the second records their offsets. For "a=1; b=2" both segments qualify,
     * giving an array of 8 ints.
     */
    private void parseCookies() {
	if (getInternalFlag(FLAG_INDEX_HELPER_PARSED_COOKIES) == false) {
	    final String i_cookie_string = getHeaderValue(pHTTPMessage.LHEADER_NAME_COOKIE);
	    int i_pos,n,nstart,nend,vstart,vend;

	    if (pString.isValid(i_cookie_string)) {
		// single cookie without separators or quotes
		if (i_cookie_string.indexOf(';',0) < 0 && i_cookie_string.indexOf('\'',0) < 0 &&
			    i_cookie_string.indexOf('"',0) < 0) {
		    // For "id=42", '=' sits at 2, so the name range is 0..2 and the value range 3..5
		    // before trimming.
		    i_pos = i_cookie_string.indexOf('=',0);
		    this.m_cookies = i_cookie_string;
		    nstart = pCharSequenceUtil_NoRangeCheck.trimStart(i_cookie_string,0,i_pos);
		    nend = pCharSequenceUtil_NoRangeCheck.trimEnd(i_cookie_string,0,i_pos);
		    // The pair is stored only when both the trimmed name range and the trimmed value range
		    // pass pString.isValid.
		    if (pString.isValid(this.m_cookies,nstart, nend)) {
			vstart = pCharSequenceUtil_NoRangeCheck.trimStart(i_cookie_string,i_pos+1,
			    i_cookie_string.length());
			vend = pCharSequenceUtil_NoRangeCheck.trimEnd(i_cookie_string,i_pos+1,
			    i_cookie_string.length());

			if (pString.isValid(this.m_cookies,vstart,vend)) {
			    this.m_cookies_data = new int[]{nstart,nend,vstart,vend};
			    this.m_cookies_count = 1;
			}
		    }
		    // Set here because the return skips the flag update at the end of the method.
		    setInternalFlag(FLAG_INDEX_HELPER_PARSED_COOKIES, true);
		    return;
		}
		try {
		    n = 0;
		    final pContentTypeString.pParameterTokenizer i_segments = new pContentTypeString.pParameterTokenizer();
		    pContentTypeString.pParameterTokenizer i_pair = null;
		    i_segments.reset(i_cookie_string, 0, i_cookie_string.length());

		    while (i_segments.nextSubstring(i_cookie_string, 0, i_cookie_string.length(), ';')) {
			// Pair tokenizer is created only once a segment exists and is reused for every
			// segment.
			if (i_pair == null) i_pair = new pContentTypeString.pParameterTokenizer();
			if (i_pair.count(i_cookie_string,i_segments.start(),i_segments.end(),'=') == 2) n++;
		    }

		    this.m_cookies = i_cookie_string;
		    // Four ints per qualifying segment: name start, name end, value start, value end.
		    this.m_cookies_data = new int[n * 4];

		    n = 0;
		    i_segments.reset(i_cookie_string, 0, i_cookie_string.length());

		    while (i_segments.nextSubstring(i_cookie_string, 0, i_cookie_string.length(), ';')) {
			// The second pass walks the same segments as the first, so i_pair is non-null whenever
			// this body runs.
			if (i_pair.count(i_cookie_string,i_segments.start(),i_segments.end(),'=') == 2) {
			    // The first '=' token is the name and the second is the value; their start and end
			    // offsets are copied into the current group of four.
			    i_pair.nextToken(i_cookie_string,i_segments.start(),i_segments.end(),'=');
			    this.m_cookies_data[n] = i_pair.start();
			    this.m_cookies_data[n + 1] = i_pair.end();
			    i_pair.nextToken(i_cookie_string,i_segments.start(),i_segments.end(),'=');
			    this.m_cookies_data[n + 2] = i_pair.start();
			    this.m_cookies_data[n + 3] = i_pair.end();

			    n += 4;
			}
		    }

		    this.m_cookies_count = n;
		} catch (ParseException i_exc) {
		}
	    }

	    // Reached when the header is missing or invalid, or after a ParseException, so a failed
	    // parse is not retried.
	    setInternalFlag(FLAG_INDEX_HELPER_PARSED_COOKIES, true);
	}
    }

    /**
     * Parses cookies if needed, then scans the offset groups four ints at a time and returns the
     * value substring of the first cookie whose name range equals p_name. If a name repeats, the
     * first occurrence wins; with no match or no cookies the default is returned.
     */
    @Override
    public String getHeader_Cookie(final String p_name, final String p_default) {
	parseCookies();

	if (this.m_cookies_count > 0) {
	    final int i_len = this.m_cookies_data.length;

	    for (int c=0; c < i_len; c += 4) {
		if (pCharSequenceUtil_NoRangeCheck.equals(this.m_cookies,
			this.m_cookies_data[c],this.m_cookies_data[c + 1],p_name)) {
		    return this.m_cookies.substring(this.m_cookies_data[c+2],this.m_cookies_data[c+3]);
		}
	    }
	    return p_default;
	}
	return p_default;
    }

    /**
     * Writes the request line, e.g. "GET /x HTTP/1.1", then one "Name: value" line per header,
     * each ending in '\n'; no body is written.
     */
    public static void append(final pAppendable p_result, final pHTTPMessage_Request p_req) {
	p_result.append(p_req.getMethod());
	p_result.append(' ');
	p_result.append(p_req.getURI());
	p_result.append(' ');
	p_result.append(p_req.getProtocol());
	p_result.append('\n');
	for (int i=0; i < p_req.getHeaderCount(); i++) {
	    final CharSequence i_hname = p_req.getHeaderName(i);
	    p_result.append(i_hname);
	    p_result.append(": ");
	    p_result.append(p_req.getHeaderValue(i));
	    p_result.append('\n');
	}
    }

    @Override
    public String toString() {
	pBaseStringBuilder i_result = new pBaseStringBuilder();
	append(i_result, this);
	return i_result.toString();
    }

    /**
     * User values attached to the request; the map is created on the first non-null put.
     */
    private HashMap<String, Object> m_data_user_values;

    @Override
    public Object getValue(final CharSequence p_key) {
	return this.m_data_user_values == null ? null : this.m_data_user_values.get(p_key);
    }

    /**
     * A null value removes the key and returns its old value. With no map yet, a null value
     * returns null without creating one. Otherwise returns the value the key held before.
     */
    @Override
    public Object putValue(final String p_key, final Object p_value) {
	if (this.m_data_user_values == null && p_value == null) return null;
	if (this.m_data_user_values == null) this.m_data_user_values = new HashMap<>();

	if (p_value == null) return this.m_data_user_values.remove(p_key);
	return this.m_data_user_values.put(p_key,p_value);
    }

    /**
     * Copies each entry into the target through putValue, replacing any target entry with the same
     * key; values are shared by reference and other target entries stay.
     */
    @Override
    public void copyValues(final pDefaultHTTPMessage_Request p_target) {
	if (this.m_data_user_values != null) {
	    for (String i_key : this.m_data_user_values.keySet()) {
		p_target.putValue(i_key, this.m_data_user_values.get(i_key));
	    }
	}
    }

}
