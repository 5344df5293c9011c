/*
 * Checks that five query-parameter classes, from bare query strings to full URIs, decode one query
 * string alike, and that the complex forms produce a canonical text in which pairs are sorted by
 * name. Equality and hash code of the complex parser follow that canonical form, so pair order
 * does not matter to them. Paths are decoded too, and a NUL escape in a path is rejected in the
 * constructor.
 */
package tv.selridor.ptools.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * The query parsers read names and values alike, whichever class holds them.
 */
public class pQueryParametersTest
{
	/**
	 * Six pairs: "a" twice, a '+' and an escaped space, a three-byte escape, an escape with
	 * non-hex digits, and a value that itself holds '='.
	 */
	private static final String QUERY = "a=1&b=x%20y+z&a=2&c=%E2%82%AC&d=50%zz&e=v=w";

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
		// The malformed escape "%zz" is kept as written rather than rejected.
		assertEquals("50%zz", i_params.getQueryParameter("d"), i_name);
		// Only the first '=' splits name from value.
		assertEquals("v=w", i_params.getQueryParameter("e"), i_name);
		assertEquals("none", i_params.getQueryParameter("f", "none"), i_name);
		// Index 1 is the second pair, "b", in every parser, including the one that merges the
		// repeated "a".
		assertEquals("b", i_params.getQueryParameterName(1), i_name);
		assertEquals("x y z", i_params.getQueryParameterValue(1), i_name);
	}
	// the small parsers keep both "a" in order; the hash map keeps the last
	assertEquals(6, new pDefaultQueryParameters(QUERY).getQueryParameterCount());
	// Lookup by name returns the first "a", while index 2 reaches the second one.
	assertEquals("1", new pDefaultQueryParameters(QUERY).getQueryParameter("a"));
	assertEquals("2", new pDefaultQueryParameters(QUERY).getQueryParameterValue(2));
	assertEquals(5, new pLargeQueryParameters(QUERY).getQueryParameterCount());
}

@Test
public void canonicalFormAndPath()
{
	assertEquals("a=1&b=2&c=3", new pComplexQueryParameters("c=3&b=2&a=1").canonicalize());
	assertEquals(new pComplexQueryParameters("b=2&a=1"), new pComplexQueryParameters("a=1&b=2"));
	assertEquals(new pComplexQueryParameters("b=2&a=1").hashCode(), new pComplexQueryParameters("a=1&b=2").hashCode());
	// The escape "%2b" comes back upper-case as "%2B", with pairs sorted by name.
	assertEquals("http://host/p?a=%2B&b=2", new pComplexURIAndQueryParameters("http://host/p?b=2&a=%2b").canonicalize());
	assertEquals("http://host/p?a=1&b=2", pComplexURIAndQueryParameters.canonicalize("http://host/p?b=2&a=1"));
	// '=' only where a value is there, each repeated name with its own value; a host without a path
	String[][] i_cases = { { "b&a=1", "a=1&b" }, { "a=&b", "a&b" }, { "a&b+c", "a&b%20c" }, { "a=2&b=1&a=1", "a=2&a=1&b=1" } };
	for (String[] i_case: i_cases) {
		assertEquals(i_case[1], new pComplexQueryParameters(i_case[0]).canonicalize(), i_case[0]);
		assertEquals("http://h/?" + i_case[1], pComplexURIAndQueryParameters.canonicalize("http://h?" + i_case[0]), i_case[0]);
	}
	assertEquals("http://h/?a=1&b=2", new pComplexURIAndQueryParameters("http://h?b=2&a=1").canonicalize());
	// a range whose path ends before the string's next '?'
	pBaseStringBuilder i_sb = new pBaseStringBuilder();
	pComplexURIAndQueryParameters.canonicalize(i_sb, "http://h/p http://g/q?b=2&a=1", 0, 10);
	assertEquals("http://h/p", i_sb.toString());
	
	assertEquals("/a b", new pURIAndQueryParameters("/a%20b?x=1").getPath());
	// An escaped NUL in the path makes the constructor throw.
	assertThrows(IllegalArgumentException.class, () -> new pURIAndQueryParameters("/a%00b"));
}
}
