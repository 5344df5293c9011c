/*
 * Loads the product name and version from this class's component properties when the class loads,
 * and main prints them as the product, a space, then the version.
 */
package tv.selridor.ptools.net;

import tv.selridor.ptools.config.util.pConfigUtil;

public class pVersion {

	/**
	 * Must stay above the constants: static initializers run in text order, and the constants read
	 * from this object.
	 */
	private static pConfigUtil.pComponentProperties m_properties_component_default = pConfigUtil.getDefaultComponentProperties( pVersion.class );

	private static final String VERSION = m_properties_component_default.getProperty( "tool.(tool).version" );
	private static final String PRODUCT = m_properties_component_default.getProperty( "tool.(tool).product.name" );

	private pVersion() {
	}

	public final static String getVersion() {
		return VERSION;
	}

	public final static String getProduct() {
		return PRODUCT;
	}

	public static void main( final String[] p_args ) {

		System.out.print( getProduct() );
		System.out.print( " " );
		System.out.println( getVersion() );
	}
}
