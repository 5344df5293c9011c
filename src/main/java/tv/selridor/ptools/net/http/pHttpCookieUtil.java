package tv.selridor.ptools.net.http;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.util.Date;
import java.util.List;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Static helpers for java.net.HttpCookie; the private constructor keeps the class from being
 * instantiated.
 */
public class pHttpCookieUtil implements Serializable {

	private static final long serialVersionUID = 5907875408636144806L;
	public static final String TRACE_PREFIX = "Cookies";

	/**
	 * Reflective handle to HttpCookie's private creation timestamp. It stays null if the lookup in
	 * the static block fails, and then getExpireDate always returns null.
	 */
	private static Field m_field_whenCreated;

	static {
		try {
			m_field_whenCreated = HttpCookie.class.getDeclaredField("whenCreated");
			m_field_whenCreated.setAccessible(true);
		} catch (Exception ex) {
			m_field_whenCreated = null;
			if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to get whenCreated class member: ", ex
						.toString());
			}
		}
	}

	private pHttpCookieUtil() {
		super();
	}

	/**
	 * Expiry is the creation time plus max-age. A null cookie, an unreadable creation time or a
	 * negative max-age gives null.
	 * Example: created at 1000 ms with max-age 60 gives 61000 ms.
	 */
	public static Date getExpireDate(final HttpCookie p_cookie) {
		if (p_cookie == null || m_field_whenCreated == null) {
			return null;
		}
		long i_created = -1;
		try {
			i_created = m_field_whenCreated.getLong(p_cookie);
		} catch (Exception ex) {
			if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to get whenCreated object member: ", ex
						.toString());
			}
			return null;
		}
		long i_maxage = p_cookie.getMaxAge();
		if (i_maxage >= 0) {
			// Creation time is in milliseconds, max-age in seconds
			return new Date(i_created + i_maxage * 1000L);
		}
		return null;
	}

	public static List<HttpCookie> parseCookie(final CharSequence p_header,
			final int p_begin, final int p_end) {
		if (!pString.isValid(p_header, p_begin, p_end)) {
			return null;
		}
		return HttpCookie.parse(p_header.subSequence(p_begin, p_end).toString());
	}
}
