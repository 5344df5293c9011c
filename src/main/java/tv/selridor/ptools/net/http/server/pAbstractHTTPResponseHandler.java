/*
 * Serves as the base for response handlers. It holds an enabled flag and extra headers grouped by
 * response code, and subclasses implement handle. Unlike the request handler base, copyHeaders
 * only applies the entry matching the response's exact code; there is no shared entry under code
 * 0.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.data.pDefaultHasFlags;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSmallShortMap;

public abstract class pAbstractHTTPResponseHandler extends pDefaultHasFlags implements pHTTPResponseHandler {
    private static final int FLAG_INDEX_ENABLED = reserveInternalFlagIndex();
	
	/**
	 * Lazily created map from a short-narrowed response code to the headers added for that code.
	 */
	private pSmallShortMap<pDefaultHTTPMessageHeader> m_data_headers;
	
	public void setHeaderValue(int p_code, String p_name, String p_value) {
		// Keys are shorts, so codes outside the short range are rejected rather than wrapped onto
		// another key.
		if (p_code < Short.MIN_VALUE || p_code > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Incorrect HTTP response code: " + pString.toString(p_code));
		}
		if (m_data_headers == null) {
			m_data_headers = new pSmallShortMap<pDefaultHTTPMessageHeader>();
		}
		pDefaultHTTPMessageHeader i_headers = m_data_headers.get((short) p_code);
		if (i_headers == null) {
			m_data_headers.put((short) p_code, i_headers = new pDefaultHTTPMessageHeader());
		}
		i_headers.setHeaderValue(p_name, p_value);
	}
	
	public void copyHeaders(pHTTPMessage_Response p_message) {
		if (m_data_headers == null) {
			return;
		}
		pDefaultHTTPMessageHeader i_headers = m_data_headers.get((short) p_message.getCode());
		// Leaves the message unchanged when nothing was stored for its code.
		if (i_headers == null) {
			return;
		}
		int len = i_headers.getHeaderCount();
		for ( int h = 0; h < len; h++ ) {
			p_message.setHeaderValue(
					i_headers.getHeaderName(h),
					i_headers.getHeaderValue(h));
		}
	}
	
    public void setEnabled(boolean p_set) {
        setInternalFlag(FLAG_INDEX_ENABLED, p_set);
    }
    
    @Override
    public boolean isEnabled() {
        return getInternalFlag(FLAG_INDEX_ENABLED);
    }

	@Override
	public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response);
	
}
