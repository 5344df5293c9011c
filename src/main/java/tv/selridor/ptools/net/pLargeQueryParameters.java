/*
 * Parses a whole query string eagerly into a small hash map from names to values, which then
 * answers every lookup and index access. A single pass splits the text at each '&' and at the
 * first '=' of each parameter. A name or value is URL-decoded as UTF-8 only after a '%' or '+' has
 * been seen on that side of an '='; other parts are copied as plain substrings. Parameters without
 * '=' get an empty value, and empty segments such as those from '&&' are skipped.
 */
package tv.selridor.ptools.net;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;
import tv.selridor.ptools.util.pUseEncoding;

public class pLargeQueryParameters implements pQueryParameters {

	/**
	 * Always is {@link pSmallHashMap_WithHashIndex}
	 */
	public pSmallHashMap_WithHashIndex<String, String> m_map = new pSmallHashMap_WithHashIndex<String, String>();

	public pLargeQueryParameters( final String p_query ) {
		boolean n_decoding = false;
		boolean v_decoding = false;
		boolean param_end = false;
		int eq = -1;

		pBaseStringBuilder i_sb = null;

		final int i_len = p_query.length();
		int i_param_start = 0;

		for( int i = 0 ; i < i_len ; i++ ) {
			param_end = false;

			switch( p_query.charAt( i ) ) {
			case '%':
			case '+':
				// eq holds the index of the current parameter's first '=', or -1 before it, and so
				// tells whether this character lies in the name or the value.
				if( eq >= 0 ) {
					v_decoding = true;
				} else {
					n_decoding = true;
				}
				break;

			case '&':
				param_end = true;
				break;

			case '=':
				if( eq < 0 ) {
					eq = i;
				}
				break;
			}

			if( param_end || i == i_len - 1 ) {
				// The last parameter runs to the end of the query, unless it is closed by a trailing '&'
				if( i == i_len - 1 && param_end == false ) {
					// Advancing i makes it the exclusive end of the last segment; it also ends the
					// loop.
					i++;
				}

				// In 'a=1&b', the '&' at 3 closes a segment with eq 1, giving name 'a' and value
				// '1'. The end of input then closes 'b', which has no '=' and is stored with an
				// empty value.
				if( i - i_param_start > 0 ) {
					final String i_name;
					final String i_value;

					if( eq >= 0 ) {
						if( n_decoding ) {
							if( i_sb == null ) {
								// One builder is reused for all decoding; its first capacity
								// covers the longer part that needs decoding.
								i_sb = new pBaseStringBuilder( v_decoding ? Math.max( i - eq, eq - i_param_start ) : i - i_param_start );
							} else {
								i_sb.setLength( 0 );
							}

							pURLDecoder.append( i_sb, p_query, i_param_start, eq, pUseEncoding.CHARSET_UTF_8 );

							if( v_decoding ) {
								i_name = i_sb.toString();
								i_sb.setLength( 0 );
								pURLDecoder.append( i_sb, p_query, eq + 1, i, pUseEncoding.CHARSET_UTF_8 );
								i_value = i_sb.toString();

								m_map.put( i_name, i_value );
							} else {
								m_map.put( i_sb.toString(), pCharSequenceUtil_NoRangeCheck.substring( p_query, eq + 1, i ) );
							}
						} else if( v_decoding ) {
							if( i_sb == null ) {
								i_sb = new pBaseStringBuilder( i - i_param_start );
							} else {
								i_sb.setLength( 0 );
							}

							pURLDecoder.append( i_sb, p_query, eq + 1, i, pUseEncoding.CHARSET_UTF_8 );
							i_value = i_sb.toString();

							m_map.put( pCharSequenceUtil_NoRangeCheck.substring( p_query, i_param_start, eq ), i_value );
						} else {
							m_map.put( pCharSequenceUtil_NoRangeCheck.substring( p_query, i_param_start, eq ),
									pCharSequenceUtil_NoRangeCheck.substring( p_query, eq + 1, i ) );
						}
					} else {
						if( n_decoding ) {
							if( i_sb == null ) {
								i_sb = new pBaseStringBuilder( i - i_param_start );
							} else {
								i_sb.setLength( 0 );
							}

							pURLDecoder.append( i_sb, p_query, i_param_start, i, pUseEncoding.CHARSET_UTF_8 );
							i_name = i_sb.toString();

							m_map.put( i_name, "" );
						} else {
							m_map.put( pCharSequenceUtil_NoRangeCheck.substring( p_query, i_param_start, i ), "" );
						}
					}
				}
				// The next parameter starts after the separator, and the search for its '=' starts
				// over.
				i_param_start = i + 1;
				eq = -1;
			}
		}
	}

	@Override
	public String getQueryParameter( final String p_name ) {
		return m_map.get( p_name );
	}

	@Override
	public String getQueryParameter( final String p_name, final String p_default ) {
		final String v = m_map.get( p_name );
		return v != null ? v : p_default;
	}

	@Override
	public int getQueryParameterCount() {
		return m_map.size();
	}

	@Override
	public String getQueryParameterName( final int n ) {
		return m_map.getKey( n );
	}

	@Override
	public String getQueryParameterValue( final int n ) {
		return m_map.getValue( n );
	}

	/**
	 * A null value removes the name; otherwise the value's toString is stored.
	 */
	@Override
	public Object putValue( final String p_key, final Object p_value ) {
		if( p_value == null ) {
			return m_map.remove( p_key );
		}
		return m_map.put( p_key, p_value.toString() );
	}
}
