/*
 * Stores HTTP headers in a flat list as alternating lowercase-name/value entries, compared by hash
 * code first and then by equals. Repeated Set-Cookie headers go into a second list. The first
 * cookie stays in the main list, so the count and indexed access run over the main pairs first and
 * then the extra pairs. Setters reject CR or LF in names and values. A value that pString.isValid
 * rejects removes the header instead of storing it. Flags are kept as bits of an int.
 */
package tv.selridor.ptools.net.http.server;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pArrayListUtil;

public class pDefaultHTTPMessageHeader extends pArrayListUtil.pObjectList_Protected implements pHTTPMessageHeader {
	/**
	 * Shared by all instances: preset value arrays keyed by the string form of several header-name
	 * constants.
	 */
	private static final HashMap<String, String[]> m_data_value_cache = new HashMap<String, String[]>();
	static {
		m_data_value_cache.put(LHEADER_NAME_ACCEPT.toString(), pAcceptSet.HEADER_VALUES_ACCEPT);
		m_data_value_cache.put(LHEADER_NAME_ACCEPT_ENCODING.toString(), pAcceptSet.HEADER_VALUES_ACCEPT_ENCODING);
		m_data_value_cache.put(LHEADER_NAME_ACCEPT_LANGUAGE.toString(), pAcceptSet.HEADER_VALUES_ACCEPT_LANGUAGE);
		m_data_value_cache.put(LHEADER_NAME_TRANSFER_ENCODING.toString(), HEADER_VALUES_TRANSFER_ENCODING);
	}
	
	/**
	 * Bit set for internal flags. Starting at 0 means every flag reads false until set.
	 */
	private int m_data_flags = 0;
	/**
	 * Static counter handed out by reserveInternalFlagIndex, shared across every instance and
	 * subclass.
	 */
	private static int m_flags_index;
		
	// Headers are stored as alternating name/value entries in the backing list
	private CharSequence get( CharSequence p_key ) {
		if (p_key == null) {
			return null;
		}
		// Names sit at even indexes and their values at the following odd index. Hash codes are
		// compared before equals to skip most mismatches cheaply.
		int h = p_key.hashCode();
		int len = this.list_size();
		for ( int i = 0; i < len; i += 2 ) {
			final CharSequence n = (CharSequence) this.list_get(i);
			if (n.hashCode() == h) {
				if (p_key.equals(n)) {
					return (CharSequence) this.list_get(i + 1);
				}
			}
		}
		return null;
	}
	
	private CharSequence put( CharSequence p_key, CharSequence p_value ) {
		// repeated Set-Cookie headers are kept in addition instead of being replaced
		if (pCharSequenceUtil.equals(p_key, pHTTPMessage.LHEADER_NAME_SET_COOKIE)) {
			// Only a second or later Set-Cookie goes to the extra list. The first is stored as a
			// normal pair, so none replaces another.
			if (this.get(p_key) != null) {
				if (m_additional_headers == null) {
					m_additional_headers = new ArrayList<CharSequence>(2);
				}
				m_additional_headers.add(p_key);
				m_additional_headers.add(p_value);
				return null;
			}
		}
		int h = p_key.hashCode();
		int len = this.list_size();
		for ( int i = 0; i < len; i += 2 ) {
			final CharSequence n = (CharSequence) this.list_get(i);
			if (n.hashCode() == h) {
				// An existing name has its value replaced in place and the old value returned, so
				// each name occupies one pair.
				if (p_key.equals(n)) {
					final CharSequence old = (CharSequence) this.list_get(i + 1);
					this.list_set(i+1, p_value);
					return old;
				}
			}
		}
		this.list_add(p_key);
		this.list_add(p_value);
		return null;
	}
	
	private CharSequence remove( CharSequence p_key ) {
		int h = p_key.hashCode();
		int len = this.list_size();
		for ( int i = 0; i < len; i += 2 ) {
			final CharSequence n = (CharSequence) this.list_get(i);
			if (n.hashCode() == h) {
				if (p_key.equals(n)) {
					final CharSequence old = (CharSequence) this.list_get(i + 1);
					// The first removal drops the name. The value then moves down to index i, and
					// the second removal drops it. The extra Set-Cookie list is not touched.
					this.list_remove(i);
					this.list_remove(i);
					return old;
				}
			}
		}
		return null;
	}
	
	private int size() {
		// Counts pairs. For example, 6 main entries and 4 extra entries give 3 + 2 = 5 headers.
		return this.list_size() / 2 + (m_additional_headers != null ? m_additional_headers.size() / 2 : 0);
	}
	
	public void clear() {
		this.list_clear();
		if (m_additional_headers != null) {
			m_additional_headers.clear();
		}
	}
		
	private CharSequence getKey(int i) {
		if (i >= 0) {
			// Indexes below the main pair count read the main list. Higher ones continue into the
			// extra list. For example, with 3 main pairs, index 4 reads extra entry (4-3)*2 = 2.
			final int i_len = this.list_size() / 2;
			if (i < i_len) {
				return (CharSequence) this.list_get(i * 2);
			} else {
				if (m_additional_headers != null) {
					if ((i - i_len) * 2 < m_additional_headers.size()) {
						return m_additional_headers.get((i - i_len) * 2);
					}
				}
			}
		}
		return null;
	}
	
	private ArrayList<CharSequence> m_additional_headers;
	
	public pDefaultHTTPMessageHeader() {
		// Initial capacity of 24 list slots, room for 12 name/value pairs before growing.
		super(24);
	}
	
	public pDefaultHTTPMessageHeader(pDefaultHTTPMessageHeader p_tocopy) {
		super(p_tocopy);
	}
	
	public pDefaultHTTPMessageHeader(final URLConnection p_c) {
		this();
		
		final Map< String, List< String > > i_headers = p_c.getHeaderFields();
		for ( final String i_header : i_headers.keySet() ) {
			for ( final String i_value : i_headers.get(i_header)) {
				// getHeaderFields maps the status line under a null key, which this check skips. A
				// repeated name other than Set-Cookie keeps only its last value, because put
				// replaces it.
				if (i_header != null) {
					this.setHeaderValue( i_header, i_value ); 
				}
			}
		}
	}
	
	@Override
	public String getHeaderValue(final CharSequence p_name) {
		final Object v = getHeaderObject(p_name);
		return v != null ? v.toString() : null;
	}
	
	public CharSequence getHeaderObject(final CharSequence p_name) {
		// Lowercases the lookup name to match how setHeaderValue stores names, so lookups ignore
		// case.
		return this.get(pLowerCaseString.toLowerCaseCharSequence(p_name));
	}
	
	private void checkSplitAttack(final CharSequence p_value, final int p_value_begin, final int p_value_end) {
		if (p_value != null && p_value_end - p_value_begin > 0) {
			// Any CR or LF in the range throws IllegalArgumentException, so a stored name or value
			// never spans more than one header line.
			for (int i = p_value_begin; i < p_value_end; i++) {
				switch(p_value.charAt(i)) {
				case '\n':
				case '\r':
					throw new IllegalArgumentException(pStringUtil.concat("HTTP Request Split attack: ", p_value, p_value_begin, p_value_end, "..."));
				}
			}
		}
	}
	
	@Override
	public void setHeaderValue(final CharSequence p_name, final String p_value) {
		checkSplitAttack(p_name, 0, p_name.length());
		checkSplitAttack(p_value, 0, p_value != null ? p_value.length() : 0);
		final CharSequence i_lname = pLowerCaseString.toLowerCaseCharSequence(p_name);
		// Passing a value that pString.isValid rejects, such as null, deletes the header.
		if (!pString.isValid(p_value)) {
			this.remove(i_lname);
		} else {
			this.put(i_lname, p_value);
		}
		pHTTPMessageHeaderUtil.clear(this);
	}
	
	public void setHeaderValue(final String p_name, final String p_value, final int p_value_begin, final int p_value_end) {
		checkSplitAttack(p_name, 0, p_name.length());
		checkSplitAttack(p_value, p_value_begin, p_value_end);
		// Lowercased with String.toLowerCase here, while the CharSequence overload uses
		// pLowerCaseString.
		final String i_lname = p_name.toLowerCase();
		if (!pString.isValid(p_value, p_value_begin, p_value_end)) {
			this.remove(i_lname);
		} else {
			// An empty range that still passes the validity check is stored as an empty string.
			if (p_value_end - p_value_begin < 1) {
				this.put(i_lname, "" );
			} else {
				// The whole string is stored when the range covers all of it. Otherwise only the
				// range is kept, wrapped in a pSubString.
				if (p_value_begin == 0 && p_value_end == p_value.length()) {
					this.put(i_lname, p_value);
				} else {
					this.put(i_lname, new pSubString(p_value, p_value_begin, p_value_end));
				}
			}
		}
		pHTTPMessageHeaderUtil.clear(this);
	}
	
	@Override
	public CharSequence getHeaderName( final int n ) {
		return this.getKey(n);
	}
		
	@Override
	public String getHeaderValue( final int n ) {
		if (n >= 0) {
			final int i_len = this.list_size() / 2;
			if (n < i_len) {
				// Uses the same index split as getKey, offset by one to reach the value slot of
				// the pair.
				return this.list_get( n * 2 + 1 ).toString();
			} else {
				if (m_additional_headers != null) {
					if ((n - i_len) * 2 + 1 < m_additional_headers.size()) {
						return m_additional_headers.get((n - i_len) * 2 + 1).toString();
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public int getHeaderCount() {
		return this.size();
	}
	
	@Override
	public String getHeaderValue( final CharSequence p_name, final String p_default ) {
		final String i_value = this.getHeaderValue(p_name);
		if (i_value != null) {
			return i_value;
		}
		return p_default;
	}
	
	/**
	 * Sets an internal flag, stored as a bit in {@link #m_data_flags}.
	 * @param p_index index of the flag's bit
	 * @param v flag's value
	 */
	protected void setInternalFlag( int p_index, boolean v ) {
		if (v) {
			// Java masks the shift count to its low five bits, so index 32 addresses the same bit
			// as index 0.
			m_data_flags |= (1 << p_index);
		} else {
			m_data_flags &= ~(1 << p_index);
		}
	}
	
	/**
	 * @see #setInternalFlag(int, boolean)
	 */
	protected boolean getInternalFlag( int p_index ) {
		return (m_data_flags & (1 << p_index)) != 0 ? true : false;
	}
	
	/**
	 * Gets the next free bit/flag index.
	 * @see #setInternalFlag(int, boolean)
	 * @see #getInternalFlag(int)
	 */
	protected static int reserveInternalFlagIndex() {
		// Returns the current count and then advances it, so the first call gives 0 and the next
		// gives 1.
		int i_index = m_flags_index;
		m_flags_index++;
		return i_index;
	}
	
}
