package tv.selridor.ptools.net;

import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * path - is non-skipped path part
 */
public class pURIAndQueryParameters extends pDefaultQueryParameters {

	private final String m_data_uri_org;
	private final String m_data_uri_path_decoded;

	public pURIAndQueryParameters( final String p_uri ) {

		this.m_data_uri_org = p_uri;

		int i_uri_start = 0;

		if( p_uri.startsWith( "http://" ) ) {
			int i_pos = p_uri.indexOf( '/', "http://".length() );
			if( i_pos <= 0 ) {
				this.m_data_uri_path_decoded = null;
				return;
			}

			i_uri_start = i_pos;

		} else if( p_uri.startsWith( "https://" ) ) {
			int i_pos = p_uri.indexOf( '/', "https://".length() );
			if( i_pos <= 0 ) {
				this.m_data_uri_path_decoded = null;
				return;
			}

			i_uri_start = i_pos;
		}

		int i_pos;
		switch( i_pos = p_uri.indexOf( '?', i_uri_start ) ) {
		case -1:
			this.m_data_uri_path_decoded = pURLDecoder.decode( p_uri, i_uri_start, p_uri.length(), pUseEncoding.CHARSET_UTF_8 );
			pURLUtil.checkNullBytes( this.m_data_uri_path_decoded );
			return;

		// Index 0 is reachable only without a scheme, when the string starts with '?'.
		case 0:
			this.m_data_uri_path_decoded = null;
			throw new IllegalArgumentException( "Incorrect URL: " + m_data_uri_org );

		default:
			this.m_data_uri_path_decoded = pURLDecoder.decode( p_uri, i_uri_start, i_pos, pUseEncoding.CHARSET_UTF_8 );
			pURLUtil.checkNullBytes( this.m_data_uri_path_decoded );

			// The query starts after '?' and is parsed on first read.
			this.init( p_uri, i_pos + 1, p_uri.length() );
		}
	}

	public String getURI() {
		return m_data_uri_org;
	}

	/**
	 * @return may be null, if URI was invalid
	 */
	public String getPath() {
		return m_data_uri_path_decoded;
	}

	/**
	 * Returns the URI as given, so putValue changes are not reflected here.
	 */
	@Override
	public String toString() {

		return getURI();
	}
}
