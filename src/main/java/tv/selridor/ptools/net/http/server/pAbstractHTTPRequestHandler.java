/*
 * Serves as the base for request handlers. It stores an optional URI prefix that paths are matched
 * against, an enabled flag and two options for If-Modified-Since and Last-Modified, extra headers
 * grouped by response code, and an ordered list of response handlers. Subclasses produce the first
 * response in handle(request). The two-argument handle then passes that response through each
 * response handler in turn and copies the stored headers onto the final one. A manager view can
 * expose the response handler list under LISTID_RESPONSE_HANDLERS.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.data.pDefaultHasFlags;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasCache;
import tv.selridor.ptools.util.pHasManagerView;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pManagerView;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSmallShortMap;

/**
 * Abstract base class for HTTP request handling.
 */
public abstract class pAbstractHTTPRequestHandler extends pDefaultHasFlags implements pHTTPRequestHandler, pObject.pCanDispose, pHasManagerView, pHasName, pHasCache {
	public static final String LISTID_RESPONSE_HANDLERS = "listid.response.handlers";
    private static final int FLAG_INDEX_ENABLED = reserveInternalFlagIndex();
	
	/**
	 * Maps a response code, narrowed to short, to the headers added for that code. Key 0 holds
	 * headers added to every response. Created on the first setHeaderValue call.
	 */
	private pSmallShortMap<pHTTPMessageHeader> m_data_headers;
	
	/**
	 * Response handlers in the order they were added. Stays null until addHandler first runs.
	 */
	private pHTTPMessageHandler.pList_pHTTPResponseHandler m_data_response_handlers;
	
	private pDefaultManagerView m_data_manager_view;
	
	/**
	 * Stays null unless a valid prefix is given, and null means every path matches.
	 */
	private String m_data_uri_prefix;
	
	private static final int FLAG_INDEX_IGNORE_IFMODIFIEDSINCE = reserveInternalFlagIndex();
	private static final int FLAG_INDEX_SEND_LASTMODIFIED = reserveInternalFlagIndex();
	
	
	/**
	 * Creates a new handler listening for any URI resource.
	 */
	public pAbstractHTTPRequestHandler()  {
		super();
		// The handler starts enabled. The prefix constructor gets this too through this().
		this.setEnabled(true);
	}
	
	/**
	 * Creates a new handler listening for a specific URI prefix.
	 */
	public pAbstractHTTPRequestHandler(String p_uri_prefix)  {
		this();
		// A prefix that pString.isValid rejects is dropped, so the handler matches any URI.
		if (pString.isValid(p_uri_prefix)) {
			m_data_uri_prefix = p_uri_prefix;
		}
	}
	
	@Override
	public void dispose() {
		m_data_manager_view = (pDefaultManagerView) pObject.dispose(m_data_manager_view);
	}
	
	public String getURIPrefix() {
		return m_data_uri_prefix;
	}
	
	/**
	 * Is If-Modified-Since ignored?
	 */
	public boolean ignoreIfModifiedSince() {
		return getInternalFlag(FLAG_INDEX_IGNORE_IFMODIFIEDSINCE);
	}
	
	/**
	 * Sets if to ignore the If-Modified-Since.
	 */
	public void setIgnoreIfModifiedSince(boolean p_set) {
		setInternalFlag(FLAG_INDEX_IGNORE_IFMODIFIEDSINCE, p_set);
	}
	
	/**
	 * Should Last-Modified be sent?
	 */
	public boolean sendLastModified() {
		return getInternalFlag(FLAG_INDEX_SEND_LASTMODIFIED);
	}
	
	/**
	 * Sets if to send the Last-Modified.
	 */
	public void setSendLastModified(boolean p_set) {
		setInternalFlag(FLAG_INDEX_SEND_LASTMODIFIED, p_set);
	}
	
	/**
	 * Plain startsWith on the request path. For example, prefix "/api" matches both "/api/users"
	 * and "/apix".
	 */
	public boolean startWithURIPrefix(pHTTPMessage_Request p_request) {
		if (m_data_uri_prefix != null) {
			return p_request.getPath().startsWith(m_data_uri_prefix);
		}
		return true;
	}
	
	public boolean startWithURIPrefix(String p_request_uri) {
		if (m_data_uri_prefix == null) {
			return true;
		}
		return p_request_uri.startsWith(m_data_uri_prefix);
	}
	
	/**
	 * Overrides HTTP message header value by response code.
	 */
	public void setHeaderValue(int p_code, CharSequence p_name, String p_value) {
		// Codes are keyed as short, so a value outside -32768..32767 (e.g. 70000) throws instead
		// of being silently truncated to another key.
		if (p_code < Short.MIN_VALUE || p_code > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Incorrect HTTP response code: " + pString.toString(p_code));
		}
		if (m_data_headers == null) {
			m_data_headers = new pSmallShortMap<pHTTPMessageHeader>();
		}
		pHTTPMessageHeader i_headers = m_data_headers.get((short) p_code);
		// The header set for a code is created the first time that code is used. Later calls with
		// the same code add to it or change it.
		if (i_headers == null) {
			m_data_headers.put((short) p_code, i_headers = new pDefaultHTTPMessageHeader());
		}
		i_headers.setHeaderValue(p_name, p_value);
	}
	
	/**
	 * Copies global message headers and headers based on the response code.
	 */
	public void copyHeaders(pHTTPMessage_Response p_message) {
		if (m_data_headers == null) {
			return;
		}
		// Headers for the response's own code are copied first. The global ones under key 0
		// follow, so for a name present in both, the global value is set on the message last.
		pHTTPMessageHeader i_headers = m_data_headers.get((short) p_message.getCode());
		if (i_headers != null) {
			int len = i_headers.getHeaderCount();
			for (int h = 0; h < len; h++) {
				p_message.setHeaderValue(
						i_headers.getHeaderName(h),
						i_headers.getHeaderValue(h));
			}
		}
		// copies global headers
		i_headers = m_data_headers.get((short) 0);
		if (i_headers == null) {
			return;
		}
		int len = i_headers.getHeaderCount();
		for (int h = 0; h < len; h++) {
			p_message.setHeaderValue(
					i_headers.getHeaderName(h),
					i_headers.getHeaderValue(h));
		}
	}
    
    /**
     * Adds a HTTP response handler.
     */
    public void addHandler(pHTTPResponseHandler p_handler) {
    	if (p_handler == null) {
    		return;
    	}
    	// Creates the list lazily and registers it with the manager view present at that moment.
    	createResponseHandlerTable();
    	m_data_response_handlers.addElement(p_handler);
    }
    
    /**
     * Removes a HTTP response handler.
     */
    public void removeHandler( pHTTPResponseHandler p_handler ) {
    	if (p_handler == null) {
    		return;
    	}
    	// Does nothing if no handler was ever added.
    	if (m_data_response_handlers != null) {
    		m_data_response_handlers.removeElement(p_handler);
    	}
    }
    
    /**
     * Enables or disables the handler.
     */
    public void setEnabled(boolean p_set) {
        setInternalFlag(FLAG_INDEX_ENABLED, p_set);
    }
    
    /**
     * Handler is enabled?
     */
    @Override
    public boolean isEnabled() {
        return getInternalFlag(FLAG_INDEX_ENABLED);
    }

	/**
	 * Executes the response handlers.
	 */
	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
		// Each handler gets the previous handler's output as its response. For example, with
		// handlers A and B, B receives A's result.
		if (m_data_response_handlers != null) {
			final int i_len = m_data_response_handlers.size();
			if (i_len > 0) {
				for (int i = 0; i < i_len; i++) {
					final pHTTPResponseHandler i_handler = m_data_response_handlers.elementAt(i);
					p_response = i_handler.handle(p_request, p_response);
					// A null from any handler stops the chain at once. The later handlers are
					// skipped, and RESPONSE_500 is returned without copyHeaders being applied.
					if (p_response == null) {
						return pHTTPMessage_Response.RESPONSE_500;
					}
				}
			}
		}
		// When no handlers exist, the incoming response is returned after the stored headers are
		// added.
		this.copyHeaders(p_response);
		return p_response;
	}

	@Override
	public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;
	
	public String getName() {
		return this.toString();
	}
	
	/**
	 * Returns true only on the call that creates the view. It registers whatever list object
	 * exists at that time, so a list created later relies on createResponseHandlerTable to
	 * register itself.
	 */
	public boolean createManagerView() {
		if (m_data_manager_view == null) {
			m_data_manager_view = new pDefaultManagerView();
			m_data_manager_view.addRuntimeList(LISTID_RESPONSE_HANDLERS, m_data_response_handlers);
			return true;
		}
		return false;
	}
	
	@Override
	public pManagerView getManagerView() {
		return m_data_manager_view;
	}
	
	private void createResponseHandlerTable() {
		if (m_data_response_handlers == null) {
			pDefaultManagerView.addRuntimeList(
					this.getManagerView(),
					m_data_response_handlers= new pHTTPMessageHandler.pList_pHTTPResponseHandler(
							LISTID_RESPONSE_HANDLERS, 
							"Response Handlers"));
		}
	}
	
	@Override
	public void clearCache() {
		// Delegates to the response handler list, if one has been created.
		if (m_data_response_handlers != null) {
			m_data_response_handlers.clearCache();
		}
	}
	
    @Override
    public void print(
    			String p_tab, 
    			boolean p_title) {
    	// Prints nothing when p_title is false. Otherwise it prints one line: the tab prefix
    	// followed by toString().
    	if (p_title) {
    		System.out.print(p_tab);
    		System.out.println(this.toString());
    	}
    }
	
}
