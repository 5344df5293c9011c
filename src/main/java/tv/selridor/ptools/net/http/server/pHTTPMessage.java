/*
 * Base message type on top of the default header store that adds a shared table of common header
 * names and two internal flags. The debug-body flag is switched on by setHeaderValue when
 * Content-Type is exactly one of two text types, and is carried over by the copy constructor. The
 * read-only flag makes setHeaderValue ignore all writes.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHashMapUtil;

public class pHTTPMessage extends pDefaultHTTPMessageHeader {

    public static final String TRACE_PREFIX = "HTTPMessage";
    
    /**
     * Case-insensitive map from each listed header name to its canonical spelling; every entry
     * maps a name to itself.
     */
    public static final pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> CACHE_HEADER_NAMES =
	new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>();

    static {
	for (String i_name : new String[]{"Accept","Accept-Charset","Accept-Encoding","Accept-Language","Accept-Ranges",
	    "Authorization","Cache-Control","Connection","Content-Disposition","Content-Encoding","Content-Language",
            "Content-Length","Content-MD5","Content-Type","Cookie","Date","Etag","Expires","Host","If-Modified-Since",
		"If-Unmodified-Since","Keep-Alive","Last-Modified","Range","Referer","Server","Set-Cookie",
		"Strict-Transport-Security","Transfer-Encoding","User-Agent","Vary","Via","WWW-Authenticate",
		"no-cache","x-content-type-options","sec-ch-ua","sec-ch-ua-mobile","Upgrade-Insecure-Requests",
		"Sec-Fetch-Site","Sec-Fetch-Mode","Sec-Fetch-User","Sec-Fetch-Dest","x-content-type",
		"x-csrf-token","Origin","x-playback-session-id","Pragma"}) {

	    CACHE_HEADER_NAMES.put(i_name,i_name);
	}
    }

    /**
     * Flag slots reserved once when the class loads and shared by every instance.
     */
    private static final int FLAG_INDEX_DEBUG_BODY = reserveInternalFlagIndex();
    private static final int FLAG_INDEX_HEADERS_READONLY = reserveInternalFlagIndex();
    
    public pHTTPMessage() {
    }

    public pHTTPMessage(final pHTTPMessage p_tocopy) {
	super(p_tocopy);
	setDebugBody(p_tocopy.debugBody());
    }

    public boolean debugBody() {return getInternalFlag(FLAG_INDEX_DEBUG_BODY);}
    public void setDebugBody(final boolean p_set) {setInternalFlag(FLAG_INDEX_DEBUG_BODY, p_set);}

    public boolean readOnlyHeaders() {return getInternalFlag(FLAG_INDEX_HEADERS_READONLY);}
    public void setReadOnlyHeaders(final boolean p_set) {setInternalFlag(FLAG_INDEX_HEADERS_READONLY, p_set);}
    
    /**
     * Writes are dropped while headers are read-only. The switch compares the whole value, so
     * "text/plain" sets the debug flag but "text/plain; charset=utf-8" does not. The flag is never
     * cleared here.
     */
    public void setHeaderValue(final String p_name, final String p_value) {
	if (readOnlyHeaders()) return;
	
	super.setHeaderValue(p_name, p_value);

	if (pString.isValid(p_value)) {
	    if (p_name.equalsIgnoreCase("content-type")) {
		switch (p_value) {
		    case "text/x-apple-plist+xml" :
		    case "text/plain":
			setDebugBody(true);
			break;
		}
	    }
	}
    }

}
