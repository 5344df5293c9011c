/*
 * Gives lazy, offset-based access to the name/value pairs of a query string held as a [start, end)
 * range of a larger string. The first lookup scans the range once. Without '%' or '+' it records
 * offsets straight into the original string; otherwise it URL-decodes every part as UTF-8 into one
 * buffer and records offsets into that buffer. Each parameter takes two slots of m_params, its
 * name start and name end, and its value bounds are derived from these and the next pair. putValue
 * never edits in place: it builds a new encoded query and calls init, which drops the offsets so
 * the next read parses again.
 */
package tv.selridor.ptools.net;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pUseEncoding;

public class pDefaultQueryParameters implements pQueryParameters {

	/**
	 * Submission of {@code FORMS} data in the "application/x-www-form-urlencoded" format involves encoding the name-value
	 * pairs in the same way as you would encode a query string in an {@code HTTP GET} request. In particular, spaces are
	 * encoded as + signs.
	 */

	private static final int[] NOPARAM = new int[0];

	/**
	 * Query text, with the range of it that holds the parameters; start and end stay -1 until init
	 * runs.
	 */
	private String m_data_uri_query;
	private int m_data_uri_start = -1;
	private int m_data_uri_end = -1;

	/**
	 * Decoded copy of the whole range, with '=' and '&' kept as separators; null when the range
	 * needed no decoding, and then every offset in m_params points into m_data_uri_query.
	 */
	private pBaseStringBuilder m_decoded;

	/**
	 * Contains query parameters tag, in pairs, with relative pairs indexes/offsets are in the same string, or in
	 * {@linkplain #m_decoded}
	 */
	private int[] m_params;

	/**
	 * Used for subclasses
	 * @see #init(String, int, int)
	 */
	protected pDefaultQueryParameters() {
	}

	public pDefaultQueryParameters( final String p_query ) {
		init( p_query, 0, p_query.length() );
	}

	public pDefaultQueryParameters( final String p_query, final int p_start, final int p_end ) {
		init( p_query, p_start, p_end );
	}

	/**
	 * Clearing m_params and m_decoded is what makes the next read re-parse the new range;
	 * subclasses and putValue rely on this.
	 */
	protected void init( final String p_query, final int p_start, final int p_end ) {
		this.m_data_uri_query = p_query;
		this.m_data_uri_start = p_start;
		this.m_data_uri_end = p_end;
		m_params = null;
		m_decoded = null;
	}

	/**
	 * Parses at most once per init: a null m_params means not parsed yet, and the shared empty
	 * NOPARAM marks a parsed range with no parameters.
	 */
	private void initImpl() {

		if( m_params != null ) {
			return;
		}

		// Set before the validity check, so an invalid or empty range still counts as parsed and
		// is not scanned again.
		m_params = NOPARAM;

		if( pString.isValid( m_data_uri_query, m_data_uri_start, m_data_uri_end ) == false ) {
			return; // ---> m_params = NOPARAM
		}

		boolean i_needs_decoding = false;
		int n = 0;

		// The first pass only counts '&' separators and spots encoded characters; k separators
		// give k+1 parameters, hence 2 + 2k slots.
		for( int i = m_data_uri_start ; i < m_data_uri_end ; i++ ) {

			switch( m_data_uri_query.charAt( i ) ) {
			case '%':
			case '+':
				i_needs_decoding = true;
				break;

			case '&':
				n++;
				break;

			default:
				break;
			}
		}

		m_params = new int[2 + n * 2];
		// Slot 0 already holds the first name's start, so filling resumes at slot 1.
		n = 1;

		if( i_needs_decoding ) {
			m_decoded = new pBaseStringBuilder( m_data_uri_end - m_data_uri_start );

			m_params[ 0 ] = 0;
			boolean eq = false;
			// Start of the encoded piece not yet copied into m_decoded.
			int i_prev = m_data_uri_start;

			for( int i = m_data_uri_start ; i < m_data_uri_end ; i++ ) {

				switch( m_data_uri_query.charAt( i ) ) {
				// An '&' closes a parameter: if no '=' was seen, the decoded name's end is
				// recorded first, then the next name's start.
				case '&':
					if( eq == false ) {
						pURLDecoder.append( m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8 );
						i_prev = i + 1;
						m_params[ n ] = m_decoded.length();
						n++;
					} else {
						pURLDecoder.append( m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8 );
					}

					i_prev = i + 1;
					m_params[ n ] = m_decoded.length() + 1; // +1 - skips the '&' appended below
					n++;
					eq = false;
					m_decoded.append( '&' );
					break;

				// Only the first '=' of a parameter separates name from value; later ones stay
				// inside the encoded value and are decoded with it.
				case '=':
					if( eq == false ) {
						pURLDecoder.append( m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8 );
						i_prev = i + 1;
						m_params[ n ] = m_decoded.length();
						n++;
						eq = true;
						m_decoded.append( '=' );
					}
					break;

				default:
					break;
				}
			}

			// Last parameter without '=': its name is the rest of the query
			if( n == m_params.length - 1 ) {
				// For 'x+y' there is no '&', so m_params has two slots and n is still 1 here; the
				// decoded name's end goes into slot 1.
				pURLDecoder.append( m_decoded, m_data_uri_query, i_prev, m_data_uri_end, pUseEncoding.CHARSET_UTF_8 );
				m_params[ n ] = m_decoded.length();
			}
			// Last parameter with '=': its value is the rest of the query
			if( n == m_params.length ) {
				// Every slot is filled at this point, and only the trailing value text is still
				// undecoded.
				pURLDecoder.append( m_decoded, m_data_uri_query, i_prev, m_data_uri_end, pUseEncoding.CHARSET_UTF_8 );
			}
		} else {
			// Raw offsets are absolute positions in m_data_uri_query, so they start at
			// m_data_uri_start rather than 0.
			m_params[ 0 ] = m_data_uri_start;
			boolean eq = false;

			// For 'a=1&b&c=3' with start 0 this fills m_params with 0,1, 4,5, 6,7; a name without
			// '=' ends at its '&'.
			for( int i = m_data_uri_start ; i < m_data_uri_end ; i++ ) {

				switch( m_data_uri_query.charAt( i ) ) {
				case '&':
					if( eq == false ) {
						m_params[ n ] = i;
						n++;
					}

					m_params[ n ] = i + 1;
					n++;

					eq = false;
					break;

				case '=':
					if( eq == false ) {
						m_params[ n ] = i;
						n++;
						eq = true;
					}
					break;

				default:
					break;
				}
			}

			// A last parameter without '=' still lacks its name end, which is the range end; a
			// last parameter with '=' has already filled every slot.
			if( n == m_params.length - 1 ) {
				m_params[ n ] = m_data_uri_end;
			}
		}
	}

	/**
	 * When the range is only part of m_data_uri_query, the stored string is replaced by that
	 * substring and the range is rebased to start at 0.
	 */
	public String getQuery() {
		if( m_data_uri_query == null ) {
			return null;
		}
		if( m_data_uri_start == 0 && m_data_uri_end == m_data_uri_query.length() ) {
			return m_data_uri_query;
		}

		// Rebasing the query and the parameter offsets onto the extracted substring
		final String i_query = pCharSequenceUtil.substring( m_data_uri_query, m_data_uri_start, m_data_uri_end );
		this.m_data_uri_query = i_query;
		m_data_uri_start = 0;
		m_data_uri_end = i_query.length();

		// Raw offsets must move with the text: m_params[0] equals the old range start, so
		// subtracting it from every slot keeps them valid. Decoded offsets point into m_decoded
		// and need no change.
		if( m_decoded == null && m_params != null && m_params.length > 0 ) {
			final int i_len = m_params.length;
			final int i_offset = m_params[ 0 ];

			for( int i = 0 ; i < i_len ; i++ ) {
				m_params[ i ] -= i_offset;
			}
		}

		return m_data_uri_query;
	}

	public int getQueryLength() {

		return m_data_uri_end - m_data_uri_start;
	}

	@Override
	public String getQueryParameter( final String p_name ) {
		return getQueryParameter( p_name, (String) null );
	}

	/**
	 * Returns p_default only when no name matches; a parameter written without '=' yields its
	 * empty value range instead.
	 */
	@Override
	public String getQueryParameter( final String p_name, final String p_default ) {
		initImpl();

		int i = getNameIndex( p_name );

		if( i < 0 ) {
			return p_default;
		}
		// i is the even slot of the name, so i / 2 is the parameter number that valueStart and
		// valueEnd expect.
		if( m_decoded != null ) {
			return pCharSequenceUtil.substring( m_decoded, valueStart( i / 2 ), valueEnd( i / 2 ) );
		}
		return pCharSequenceUtil.substring( m_data_uri_query, valueStart( i / 2 ), valueEnd( i / 2 ) );
	}

	/**
	 * Points p_value at the value's range in the backing text instead of building a String;
	 * returns false and leaves p_value untouched when the name is absent.
	 */
	public boolean getQueryParameter( final String p_name, final pSubString p_value ) {
		initImpl();

		int i = getNameIndex( p_name );

		if( i < 0 ) {
			return false;
		}
		if( m_decoded != null ) {
			p_value.init( m_decoded, valueStart( i / 2 ), valueEnd( i / 2 ) );
		} else {
			p_value.init( m_data_uri_query, valueStart( i / 2 ), valueEnd( i / 2 ) );
		}

		return true;
	}

	/**
	 * Linear scan over the name pairs in whichever text holds the offsets; it returns the even
	 * slot of the first match, or -1. m_params must already be set by initImpl.
	 */
	private int getNameIndex( final String p_name ) {
		final int i_len = m_params.length;

		for( int i = 0 ; i < i_len ; i += 2 ) {
			if( m_decoded != null ) {
				if( pCharSequenceUtil_NoRangeCheck.equals( m_decoded, m_params[ i ], m_params[ i + 1 ], p_name ) ) {
					return i;
				}
			} else if( pCharSequenceUtil_NoRangeCheck.equals( m_data_uri_query, m_params[ i ], m_params[ i + 1 ], p_name ) ) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * When the name is absent, p_default is compared with p_b instead, so a default can make a
	 * missing parameter match.
	 */
	public boolean queryParameterEquals( final String p_name, final String p_default, final String p_b ) {
		initImpl();

		int i = getNameIndex( p_name );

		if( i < 0 ) {
			return pString.equals( p_default, p_b );
		}

		if( m_decoded != null ) {
			return pCharSequenceUtil_NoRangeCheck.equals( m_decoded, valueStart( i / 2 ), valueEnd( i / 2 ), p_b );
		}
		return pCharSequenceUtil_NoRangeCheck.equals( m_data_uri_query, valueStart( i / 2 ), valueEnd( i / 2 ), p_b );
	}

	public boolean queryParameterEquals( final String p_name, final String p_default, final String[] p_b ) {
		initImpl();

		int i = getNameIndex( p_name );

		if( i < 0 ) {
			return pString.equals( p_default, p_b );
		}

		if( m_decoded != null ) {
			return pCharSequenceUtil_NoRangeCheck.equals( m_decoded, valueStart( i / 2 ), valueEnd( i / 2 ), p_b );
		}
		return pCharSequenceUtil_NoRangeCheck.equals( m_data_uri_query, valueStart( i / 2 ), valueEnd( i / 2 ), p_b );
	}

	/**
	 * Resolves the n-th name, then looks that name up again; returns null when n is out of range.
	 */
	public String getQueryParameter( final int n ) {
		String i_name = getQueryParameterName( n );

		if( i_name != null ) {
			return getQueryParameter( i_name );
		}

		return null;
	}

	@Override
	public String getQueryParameterName( final int n ) {
		initImpl();

		if( n < 0 || n >= getQueryParameterCount() ) {
			return null;
		}

		if( m_decoded != null ) {
			return m_decoded.substring( m_params[ n * 2 ], m_params[ n * 2 + 1 ] );
		}
		return m_data_uri_query.substring( m_params[ n * 2 ], m_params[ n * 2 + 1 ] );
	}

	public Object getValue( final CharSequence p_key ) {

		return getQueryParameter( p_key.toString(), (String) null );
	}

	/**
	 * Rewrites the query on every change. A null value removes the first parameter named p_key. A
	 * name that is not present is appended. An existing name is removed and appended again at the
	 * end with its new value. Returns the previous value only when a value is replaced, and null
	 * otherwise.
	 */
	@Override
	public Object putValue( final String p_key, final Object p_value ) {
		initImpl();
		final String i_value = pString.valueOf( p_value, null );

		if( p_value == null ) {
			if( getQueryParameterCount() < 1 ) {
				return null;
			}

			int i = getNameIndex( p_key );

			if( i < 0 ) {
				return null;
			}
			// Removing the only parameter leaves an empty query, without going through
			// toStringWithout.
			if( getQueryParameterCount() == 1 ) {
				init( "", 0, 0 );
			} else {
				final pBaseStringBuilder i_query_new = toStringWithout( i );
				init( i_query_new.toString(), 0, i_query_new.length() );
			}

			return null;
		}
		// An empty query has nothing to keep, so the new pair becomes the whole query.
		if( getQueryParameterCount() < 1 ) {
			initWithSingleParam( p_key, i_value );
			return null;
		}
		int i = getNameIndex( p_key );

		if( i < 0 ) {
			// -1 keeps every parameter. Key and value are URL-encoded as UTF-8, and the '=' and
			// value are left out when pString.isValid rejects the value.
			pBaseStringBuilder i_query_new = toStringWithout( -1 );
			i_query_new.append( '&' );
			pURLEncoder.append( i_query_new, p_key, pUseEncoding.CHARSET_UTF_8 );
			if( pString.isValid( i_value ) ) {
				i_query_new.append( '=' );
				pURLEncoder.append( i_query_new, i_value, pUseEncoding.CHARSET_UTF_8 );
			}
			init( i_query_new.toString(), 0, i_query_new.length() );

			return null;
		}
		// Reaching this point with one parameter means that parameter is p_key, so the new pair
		// replaces the whole query.
		if( getQueryParameterCount() == 1 ) {
			Object i_old = getQueryParameter( 0 );
			initWithSingleParam( p_key, i_value );
			return i_old;
		}

		// The old value must be read before init discards the offsets. The updated pair moves to
		// the end: 'a=1&b=2' with a set to 3 becomes 'b=2&a=3'.
		Object i_old = getQueryParameter( p_key );
		pBaseStringBuilder i_query_new = toStringWithout( i );
		i_query_new.append( '&' );
		pURLEncoder.append( i_query_new, p_key, pUseEncoding.CHARSET_UTF_8 );
		if( pString.isValid( i_value ) ) {
			i_query_new.append( '=' );
			pURLEncoder.append( i_query_new, i_value, pUseEncoding.CHARSET_UTF_8 );
		}
		init( i_query_new.toString(), 0, i_query_new.length() );

		return i_old;
	}

	/**
	 * Rebuilds the query without the pair at even slot n, or with all pairs when n is negative.
	 * Raw text is copied as is and decoded text is URL-encoded again. A pair whose value range is
	 * empty is written as its name alone, so 'a=&b' comes back as 'a&b'.
	 */
	private pBaseStringBuilder toStringWithout( final int n ) {
		pBaseStringBuilder i_result = new pStringBuilder();

		// Nothing to drop and no decoding, so the raw range is copied in one piece.
		if( m_decoded == null && n < 0 ) {
			i_result.append( m_data_uri_query, m_data_uri_start, m_data_uri_end );
			return i_result;
		}

		final int i_len = m_params.length;

		for( int i = 0 ; i < i_len ; i += 2 ) {
			if( i == n ) {
				continue;
			}

			// Separators are written only between pairs, so skipping the first pair leaves no
			// leading '&'.
			if( i_result.length() > 0 ) {
				i_result.append( '&' );
			}

			if( m_decoded != null ) {
				pURLEncoder.append( i_result, m_decoded, m_params[ i ], m_params[ i + 1 ], pUseEncoding.CHARSET_UTF_8 );
			} else {
				i_result.append( m_data_uri_query, m_params[ i ], m_params[ i + 1 ] );
			}

			int as = valueStart( i / 2 );
			int ae = valueEnd( i / 2 );

			if( as == ae ) {
				continue;
			}

			if( m_decoded != null ) {
				i_result.append( '=' );
				pURLEncoder.append( i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8 );
			} else {
				i_result.append( '=' );
				i_result.append( m_data_uri_query, as, ae );
			}
		}

		return i_result;
	}

	/**
	 * A value that pString.isValid rejects gives just the encoded name; otherwise the result is
	 * 'name=value', both encoded.
	 */
	private void initWithSingleParam( final String p_key, final String p_value ) {
		if( pString.isValid( p_value ) ) {
			pBaseStringBuilder i_query_new = new pBaseStringBuilder( Math.max( 16, p_key.length() + p_value.length() + 1 ) );
			pURLEncoder.append( i_query_new, p_key, pUseEncoding.CHARSET_UTF_8 );
			i_query_new.append( '=' );
			pURLEncoder.append( i_query_new, p_value, pUseEncoding.CHARSET_UTF_8 );
			init( i_query_new.toString(), 0, i_query_new.length() );
		} else {
			String i_query = pURLEncoder.encode( p_key, pUseEncoding.CHARSET_UTF_8 );
			init( i_query, 0, i_query.length() );
		}

	}

	@Override
	public String toString() {
		return getQuery();
	}

	/**
	 * Each parameter occupies two slots, so the count is half the array length.
	 */
	@Override
	public int getQueryParameterCount() {
		initImpl();
		return m_params.length / 2;
	}

	/**
	 * The slot after a name's start holds its end. If that end is the text end or sits on '&', the
	 * parameter had no '=' and the value is the empty range at valueEnd; otherwise the value
	 * starts one past the '='. For 'a=1&b', b's name ends at 5, the range end, so its value is
	 * empty.
	 */
	private int valueStart( final int n ) {
		if( m_decoded != null ) {
			return m_params[ n * 2 + 1 ] != m_decoded.length() && m_decoded.charAt( m_params[ n * 2 + 1 ] ) != '&'
					? m_params[ n * 2 + 1 ] + 1
					: valueEnd( n );
		}
		return m_params[ n * 2 + 1 ] != m_data_uri_end && m_data_uri_query.charAt( m_params[ n * 2 + 1 ] ) != '&'
				? m_params[ n * 2 + 1 ] + 1
				: valueEnd( n );
	}

	/**
	 * A value ends one before the next name's start, which skips the '&' between them; the last
	 * value ends at the end of the text.
	 */
	private int valueEnd( final int n ) {

		if( m_decoded != null ) {
			return n * 2 + 2 < m_params.length
					? m_params[ n * 2 + 2 ] - 1
					: m_decoded.length();
		}

		return n * 2 + 2 < m_params.length
				? m_params[ n * 2 + 2 ] - 1
				: m_data_uri_end;
	}

	/**
	 * Returns the text the offsets point into: the decoded buffer, or the raw query after rebasing
	 * through getQuery.
	 */
	public CharSequence decoded() {
		initImpl();
		return m_decoded != null
				? m_decoded
				: getQuery();
	}

	/**
	 * Reads the n-th pair's own value by position rather than looking its name up again.
	 */
	@Override
	public String getQueryParameterValue( final int n ) {
		initImpl();

		if( n < 0 || n >= getQueryParameterCount() ) {
			return null;
		}

		if( m_decoded != null ) {
			return m_decoded.substring( valueStart( n ), valueEnd( n ) );
		}

		return m_data_uri_query.substring( valueStart( n ), valueEnd( n ) );
	}
}
