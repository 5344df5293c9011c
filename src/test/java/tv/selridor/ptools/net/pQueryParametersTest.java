package tv.selridor.ptools.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The query parsers read names and values alike, whichever class holds them.
 */
public class pQueryParametersTest
{
	private static final String QUERY = "a=1&b=x%20y+z&a=2&c=%E2%82%AC&d=50%zz";

@Test
public void parsesEveryForm()
{
	pQueryParameters[] i_all = {
		new pDefaultQueryParameters(QUERY),
		new pComplexQueryParameters(QUERY),
		new pLargeQueryParameters(QUERY),
		new pURIAndQueryParameters("/p?" + QUERY),
		new pComplexURIAndQueryParameters("http://host/p?" + QUERY),
	};
	for (pQueryParameters i_params: i_all) {
		String i_name = i_params.getClass().getSimpleName();
		assertEquals("x y z", i_params.getQueryParameter("b"), i_name);
		assertEquals("\u20ac", i_params.getQueryParameter("c"), i_name);
		assertEquals("50%zz", i_params.getQueryParameter("d"), i_name);
		assertEquals("none", i_params.getQueryParameter("e", "none"), i_name);
		assertEquals("b", i_params.getQueryParameterName(1), i_name);
		assertEquals("x y z", i_params.getQueryParameterValue(1), i_name);
	}
	// the small parsers keep both "a" in order; the hash map keeps the last
	assertEquals(5, new pDefaultQueryParameters(QUERY).getQueryParameterCount());
	assertEquals("1", new pDefaultQueryParameters(QUERY).getQueryParameter("a"));
	assertEquals("2", new pDefaultQueryParameters(QUERY).getQueryParameterValue(2));
	assertEquals(4, new pLargeQueryParameters(QUERY).getQueryParameterCount());
}

@Test
public void canonicalFormAndPath()
{
	assertEquals("a=1&b=2&c=3", new pComplexQueryParameters("c=3&b=2&a=1").canonicalize());
	assertEquals(new pComplexQueryParameters("b=2&a=1"), new pComplexQueryParameters("a=1&b=2"));
	assertEquals(new pComplexQueryParameters("b=2&a=1").hashCode(), new pComplexQueryParameters("a=1&b=2").hashCode());
	assertEquals("http://host/p?a=%2B&b=2", new pComplexURIAndQueryParameters("http://host/p?b=2&a=%2b").canonicalize());
	assertEquals("http://host/p?a=1&b=2", pComplexURIAndQueryParameters.canonicalize("http://host/p?b=2&a=1"));
	
	assertEquals("/a b", new pURIAndQueryParameters("/a%20b?x=1").getPath());
	assertThrows(IllegalArgumentException.class, () -> new pURIAndQueryParameters("/a%00b"));
}
}
