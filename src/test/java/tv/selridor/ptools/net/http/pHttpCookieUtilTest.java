/*
 * Parses a Set-Cookie header and turns its Max-Age into an expiry date; only the given character
 * range of the input is read.
 */
package tv.selridor.ptools.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.util.List;

import org.junit.jupiter.api.Test;

public class pHttpCookieUtilTest
{
@Test
public void parsesCookieAndExpiry()
{
	long i_before = System.currentTimeMillis();
	String i_header = "Set-Cookie: id=42; Max-Age=60";
	List<HttpCookie> i_cookies = pHttpCookieUtil.parseCookie(i_header, 0, i_header.length());
	assertEquals("id", i_cookies.get(0).getName());
	long i_expires = pHttpCookieUtil.getExpireDate(i_cookies.get(0)).getTime();
	// Max-Age=60 means an expiry 60000 ms after the parse, so it must fall between the time before
	// the call and the time after it, each plus 60000.
	assertTrue(i_expires >= i_before + 60000 && i_expires <= System.currentTimeMillis() + 60000, Long.toString(i_expires));
	assertNull(pHttpCookieUtil.getExpireDate(new HttpCookie("a", "b")));
	// Without Max-Age the expiry is null, and an empty range gives null rather than an empty list.
	assertNull(pHttpCookieUtil.parseCookie("", 0, 0));
	// only the given range, of any CharSequence
	assertEquals("a", pHttpCookieUtil.parseCookie(new StringBuilder("x=0;a=1"), 4, 7).get(0).getName());
}
}
