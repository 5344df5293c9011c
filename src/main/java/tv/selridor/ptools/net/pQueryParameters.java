/*
 * Declares access to query parameters by name, with an optional default, and by position, plus
 * putValue to set or remove one.
 */
package tv.selridor.ptools.net;

import tv.selridor.ptools.data.util.pDataUtil;

public interface pQueryParameters extends pDataUtil.pMutable {

	public String getQueryParameter( final String p_name );

	public String getQueryParameter( final String p_name, final String p_default );

	public int getQueryParameterCount();

	public String getQueryParameterName( final int n );

	public String getQueryParameterValue( final int n );

	public Object putValue( final String p_key, final Object p_value );
}
