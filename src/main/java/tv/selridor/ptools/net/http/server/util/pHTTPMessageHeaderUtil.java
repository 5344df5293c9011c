/*
 * Static helpers that read and write HTTP message headers: Content-Type and its charset, the
 * Content-Disposition filename, expiry from Expires and Cache-Control, dates, Content-Length, the
 * WWW-Authenticate scheme, conditional If-Modified-Since and If-Unmodified-Since handling, and
 * Content-Range values. Several readers first ask a pDefaultHTTPMessage_Request for its raw header
 * object and fall back to getHeaderValue when that is not valid. Parsed pContentType objects are
 * cached in two places: a static map preloaded with the known MIME types, and, on headers that
 * implement pHasValues, a per-header value under "Content-Type" that clear() drops. The
 * handleLastModified overload that takes a target computes the time with lastModified and then
 * delegates to the overload that takes a number.
 */
package tv.selridor.ptools.net.http.server.util;

import java.util.Date;

import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.util.pDateUtil;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;

public class pHTTPMessageHeaderUtil
{
	private pHTTPMessageHeaderUtil()
	{
	}

	/**
	 * Returns the charset parameter of Content-Type, or null for a null header.
	 */
	public static String getContentType_Charset(pHTTPMessageHeader p_header)
	{
		if (p_header == null) {
			return null;
		}

		// The request's raw header object is tried first; if it is not valid, the generic string
		// lookup below is used instead.
		if (p_header instanceof pDefaultHTTPMessage_Request) {
			CharSequence i_value = ((pDefaultHTTPMessage_Request) p_header).getHeaderObject(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE);
			if (pString.isValid(i_value)) {
				return pContentTypeString.getParameter(i_value, "charset");
			}
		}

		return pContentTypeString.getParameter(p_header.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE), "charset");
	}

	/**
	 * Test if header has valid filename in Content-Disposition header like "inline; filename="file.txt"".
	 *
	 * @param p_safe True if filename must be safe. Filename is checked and only sort basename without any control code or filesystem code is returned.
	 *
	 * @return Return non-empty filename or null.
	 *
	 */

	public static String getContentDisposition_Filename(pHTTPMessageHeader p_header, boolean p_safe)
	{
		if (p_header == null) {
			return null;
		}

		// A missing header, a missing filename parameter and an invalid filename all end at the
		// final null.
		String i_header = p_header.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION);
		if (pString.isValid(i_header)) {
			String i_value = pContentTypeString.getParameter(i_header, "filename");
			if (pString.isValid(i_value)) {
				if (p_safe) {
					// In safe mode the filename is trimmed, its start is moved with
					// pFilenameUtil.indexOfBasename, and the remaining range is rebuilt with
					// pFilenameUtil.toFilename.
					int i_start = pStringUtil.trimStart(i_value);
					int i_end = pStringUtil.trimEnd(i_value);
					i_start = pFilenameUtil.indexOfBasename(i_value, i_start, i_end);
					String i_result = pFilenameUtil.toFilename(i_value, i_start, i_end, ' ');

					// Any difference from the raw parameter, even one that only comes from
					// trimming, logs a warning, but the safe value is still returned.
					if (!i_result.equals(i_value)) {
						if (pStaticTraceImpl.isWarningEnabled()) {
							pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid or unsafe Content-Disposition value: ", i_header, ", safe value: ", i_result);
						}
					}

					// If nothing valid is left after making the name safe, the method falls
					// through to null.
					if (pString.isValid(i_result)) {
						return i_result;
					}
				} else {
					return i_value;
				}
			}
		}

		return null;
	}

	/**
	 *
	 * Header Cache-Control can contain:
	 *
	 *     max-age=#
	 *     no-cache
	 *     no-store
	 *     must-revalidate
	 *
	 */

	public static boolean hasExpired(pHTTPMessageHeader p_header, long p_downloaded_time)
	{
		// A null header is treated as not expired.
		if (p_header == null) {
			return false;
		}

		// An Expires value that cannot be parsed comes back as the epoch, so it counts as expired.
		Date i_expires = getHeaderDateValue(p_header, "Expires");
		if (i_expires != null) {
			// Both times are truncated to whole seconds and expiry needs strictly less. For
			// example, an expiry at 10:00:00.900 and a current time of 10:00:00.100 both become
			// 10:00:00.000, so the header has not expired yet.
			long i_expired = (i_expires.getTime() / 1000L) * 1000L;
			long i_now = (System.currentTimeMillis() / 1000L) * 1000L;

			if (i_expired < i_now) {
				return true;
			}
		}

		String i_ccontrol = p_header.getHeaderValue("cache-control");
		if (pString.isValid(i_ccontrol)) {
			boolean i_no = false;

			int i_pos;
			// The tokenizer fills this array while it splits on commas; indexes 1 and 2 hold the
			// start and end of the current token.
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(i_ccontrol, ',', i_data)) {
				// The '=' must come after at least one character, so a token such as "=5" is not
				// taken as max-age.
				i_pos = pCharSequenceUtil.indexOf(i_ccontrol, i_data[1], i_data[2], '=');
				if (i_pos > 0 && pCharSequenceUtil_NoRangeCheck.equals(i_ccontrol, i_data[1], i_pos, "max-age")) {
					// The text after '=' is parsed as decimal seconds; -1 is returned when parsing
					// fails, and that value, like zero, skips the age test.
					i_pos = pIntegerUtil.parseIntTrim(i_ccontrol, i_pos + 1, i_data[2], 10, -1);

					// For example, with max-age=60 the message is expired once the current time
					// passes p_downloaded_time plus 60000 ms. This check returns at once, while
					// the flag directives below are only acted on after every token has been read.
					if (i_pos > 0 && p_downloaded_time + (i_pos * 1000L) < System.currentTimeMillis()) {
						return true;
					}

					continue;
				}

				if (pCharSequenceUtil_NoRangeCheck.equals(i_ccontrol, i_data[1], i_data[2], "no-cache")) {
					i_no = true;
					continue;
				}

				if (pCharSequenceUtil_NoRangeCheck.equals(i_ccontrol, i_data[1], i_data[2], "no-store")) {
					i_no = true;
					continue;
				}

				if (pCharSequenceUtil_NoRangeCheck.equals(i_ccontrol, i_data[1], i_data[2], "must-revalidate")) {
					i_no = true;
					continue;
				}
			}

			// Any no-cache, no-store or must-revalidate token marks the message expired even when
			// max-age has not run out; other tokens are ignored.
			if (i_no) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return header value formated as date. If value cannot be parsed, date is set to epoch for header Expires.
	 * Otherwise warning trace is printed and null is returned.
	 *
	 */

	public static Date getHeaderDateValue(pHTTPMessageHeader p_header, CharSequence p_name)
	{
		// p_header must not be null because it is dereferenced here. An invalid value returns null
		// without a warning.
		String i_value = p_header.getHeaderValue(p_name);
		if (pString.isValid(i_value)) {
			try {
				return pDateUtil.parseDate(i_value);
			} catch (Exception ex) {
				// Expires is first matched exactly and then case-insensitively through toString(),
				// which also covers non-String names. Returning the epoch makes hasExpired treat
				// an unparsable Expires as already expired.
				if (p_name.equals("Expires")) {
					return new Date(0);
				}

				if (p_name.toString().equalsIgnoreCase("Expires")) {
					return new Date(0);
				}

				if (pStaticTraceImpl.isWarningEnabled()) {
					pStaticTraceImpl.warn("HTTPMessage", "Header value is not a valid date: ", p_name.toString(), ": ", i_value);
				}
			}
		}

		return null;
	}

	/**
	 * Sources are tried in order: the request's raw header object, the generic header value, the
	 * response's own content length, and finally -1. p_header must not be null.
	 */
	public static long getHeader_ContentLength(pHTTPMessageHeader p_header)
	{
		if (p_header instanceof pDefaultHTTPMessage_Request) {
			CharSequence i_value = ((pDefaultHTTPMessage_Request) p_header).getHeaderObject(pHTTPMessageHeader.LHEADER_NAME_CONTENT_LENGTH);
			if (pString.isValid(i_value)) {
				// Parse failure yields -1, and Math.max clamps any negative result to -1, so "-5"
				// also gives -1.
				return Math.max(-1, pLongUtil.parseLongTrim(i_value, 0, i_value.length(), 10, -1));
			}
		}

		String i_value = p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_LENGTH);
		if (pString.isValid(i_value)) {
			return Math.max(-1, pLongUtil.parseLongTrim(i_value, 0, i_value.length(), 10, -1));
		}

		// The response's own length is used only when no Content-Length header value is present.
		if (p_header instanceof pHTTPMessage_Response) {
			return ((pHTTPMessage_Response) p_header).getContentLength();
		}

		return -1;
	}

	/**
	 * The trimmed value is split on spaces and its first token becomes the scheme, for example
	 * "Basic" from "Basic realm=x". A value with no valid scheme gives null.
	 */
	public static pWWWAuthenticate getHeader_WWWAuthenticate(pHTTPMessageHeader p_header)
	{
		String i_value = p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_WWW_AUTHENTICATE);
		if (pString.isValid(i_value)) {
			pWWWAuthenticate i_result = new pWWWAuthenticate(i_value.trim());
			if (pString.isValid(i_result.getScheme())) {
				return i_result;
			} else {
				return null;
			}
		}

		return null;
	}

	public static String getHeader_WWWAuthenticateScheme(pHTTPMessageHeader p_header)
	{
		pWWWAuthenticate i_type = getHeader_WWWAuthenticate(p_header);
		return i_type != null ? i_type.getScheme() : null;
	}

	/**
	 * Lookup order is the cached pContentType on a pHasValues header, then the request's raw
	 * header object, then the generic header string. A successful parse is stored back on
	 * pHasValues headers, so later calls skip parsing until clear() runs.
	 */
	public static pContentType getHeader_ContentType(pHTTPMessageHeader p_header)
	{
		if (p_header instanceof pHasValues) {
			Object i_obj = ((pHasValues) p_header).getValue("Content-Type");
			if (i_obj instanceof pContentType) {
				return (pContentType) i_obj;
			}
		}

		if (p_header instanceof pDefaultHTTPMessage_Request) {
			CharSequence i_content_type = ((pDefaultHTTPMessage_Request) p_header).getHeaderObject(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE);
			if (pString.isValid(i_content_type)) {
				pContentType i_result = pContentType.getInstance(i_content_type, 0, i_content_type.length());
				// A value whose parsed MIME type is not valid returns null and is not cached, so
				// every call parses it again.
				if (pString.isValid(i_result.getMIMEType())) {
					if (p_header instanceof pHasValues) {
						((pHasValues) p_header).putValue("Content-Type", i_result);
					}
					return i_result;
				} else {
					return null;
				}
			}
		}

		String i_content_type = p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE);
		if (pString.isValid(i_content_type)) {
			pContentType i_result = pContentType.getInstance(i_content_type, 0, i_content_type.length());
			if (pString.isValid(i_result.getMIMEType())) {
				if (p_header instanceof pHasValues) {
					((pHasValues) p_header).putValue("Content-Type", i_result);
				}
				return i_result;
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Uses getHeader_ContentType, so it shares that method's per-header cache.
	 */
	public static String getHeader_MIMEType(pHTTPMessageHeader p_header)
	{
		pContentType i_type = getHeader_ContentType(p_header);
		return i_type != null ? i_type.getMIMEType() : null;
	}

	public static String getHeader_Encoding(pHTTPMessageHeader p_header)
	{
		pContentType i_type = getHeader_ContentType(p_header);
		return i_type != null ? i_type.getEncoding() : null;
	}

	/**
	 * Drops the cached pContentType, so the next getHeader_ContentType call parses the current
	 * Content-Type header again. This must follow any change to that header on a pHasValues
	 * message.
	 */
	public static void clear(pHTTPMessageHeader p_header)
	{
		if (p_header instanceof pHasValues) {
			((pHasValues) p_header).putValue("Content-Type", null);
		}
	}

	/**
	 * Case-sensitive comparison. A missing or invalid header value always gives false, whatever
	 * p_value is.
	 */
	public static boolean headerValueEquals(pHTTPMessageHeader p_header, String p_name, String p_value)
	{
		if (p_header instanceof pDefaultHTTPMessage_Request) {
			CharSequence i_value = ((pDefaultHTTPMessage_Request) p_header).getHeaderObject(p_name);
			if (pString.isValid(i_value)) {
				return i_value.equals(p_value);
			}
		}

		String i_value = p_header.getHeaderValue(p_name);
		if (pString.isValid(i_value)) {
			return i_value.equals(p_value);
		}

		return false;
	}

	/**
	 * Same lookup order as headerValueEquals, but the comparison ignores case.
	 */
	public static boolean headerValueEqualsIgnoreCase(pHTTPMessageHeader p_header, CharSequence p_name, String p_value)
	{
		if (p_header instanceof pDefaultHTTPMessage_Request) {
			CharSequence i_value = ((pDefaultHTTPMessage_Request) p_header).getHeaderObject(p_name);
			if (pString.isValid(i_value)) {
				return pString.equalsIgnoreCase(i_value, 0, i_value.length(), p_value);
			}
		}

		String i_value = p_header.getHeaderValue(p_name);
		if (pString.isValid(i_value)) {
			return i_value.equalsIgnoreCase(p_value);
		}

		return false;
	}

	/**
	 * The result is "not modified" only when the resource time is at or before the client date and
	 * that date is in the past. For example, with since=1000, last=900 and now=2000 the result is
	 * false; a client date in the future always counts as modified.
	 */
	public static boolean modifiedSince(Date p_if_modified_since, long p_last_modified)
	{
		long i_since = p_if_modified_since.getTime();

		if (p_last_modified <= i_since && i_since < System.currentTimeMillis()) {
			return false;
		}

		return true;
	}

	/**
	 * Takes the later of the target's time and the server start time, truncated to whole seconds
	 * to match HTTP date resolution. For example, file=1500 and server=2700 give 2000, so a
	 * resource never looks older than the server start.
	 */
	public static long lastModified(pHTTPMessage_Request p_request, pHasLastModified p_target)
	{
		long i_file = p_target.lastModified();

		long i_server = p_request.getHTTPServerConnection().getHTTPServer().getDateStarted();
		if (i_server >= i_file) {
			return (i_server / 1000) * 1000;
		} else {
			return (i_file / 1000) * 1000;
		}
	}

	/**
	 * Checks response header values for "If-Modified-Since" and "If-Unmodified-Since".
	 * If "If-Modified-Since" not modified response is generated. Returns RESPONSE_NOT_MODIFIED.
	 * If "If-Unmodified-Since" response is generated, return RESPONSE_PRECONDITION_FAILED.
	 *
	 */

	public static pHTTPMessage_Response handleLastModified(pHTTPMessage_Request p_request, pHasLastModified p_target, String p_mime_type)
	{
		return handleLastModified(p_request, lastModified(p_request, p_target), p_mime_type);
	}

	/**
	 * If-Modified-Since is checked before If-Unmodified-Since, and both checks need a positive
	 * i_last_modified. A null result means neither precondition stopped the request.
	 */
	public static pHTTPMessage_Response handleLastModified(pHTTPMessage_Request p_request, long i_last_modified, String p_mime_type)
	{
		Date i_if_modified_since = getHeaderDateValue(p_request, pHTTPMessage.LHEADER_NAME_IF_MODIFIED_SINCE);
		if (i_if_modified_since != null && i_last_modified > 0 && (!modifiedSince(i_if_modified_since, i_last_modified))) {
			// Returns the shared not-modified constant instead of a new response.
			return pHTTPMessage_Response.RESPONSE_NOT_MODIFIED;
		}

		Date i_if_unmodified_since = getHeaderDateValue(p_request, pHTTPMessage.LHEADER_NAME_IF_UNMODIFIED_SINCE);
		if (i_if_unmodified_since != null && i_last_modified > 0 && i_last_modified > i_if_unmodified_since.getTime()) {
			// The precondition-failed response carries the resource's Last-Modified, formatted by
			// the connection.
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_PRECONDITION_FAILED);
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(i_last_modified));
			return i_response;
		}

		return null;
	}

	/**
	 * If p_text is true and p_type is a known text type, set charset to UTF-8.
	 * "Content-Type: text/html" -> "Content-Type: text/html; charset="UTF-8"".
	 *
	 */

	public static void setContentType(pHTTPMessageHeader p_message, String p_type, boolean p_text)
	{
		// p_type must not be null, because a switch on a null String throws. When p_text is false
		// each case falls through the next ones, whose checks also fail, and reaches the plain
		// assignment after the switch.
		switch (p_type) {
			case "text/plain":
				if (p_text) {
					p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/plain; charset=\"UTF-8\"");
					return;
				}
			case "text/html":
				if (p_text) {
					p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/html; charset=\"UTF-8\"");
					return;
				}
			case "text/css":
				if (p_text) {
					p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/css; charset=\"UTF-8\"");
					return;
				}
			case "application/javascript":
				if (p_text) {
					p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "application/javascript; charset=\"UTF-8\"");
					return;
				}
			case "application/json":
				if (p_text) {
					p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
					return;
				}
		}

		p_message.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, p_type);
	}

	/**
	 * Build Content-Range header for some range and total size.
	 *
	 * @param first first byte position
	 * @param last last byte position
	 * @param length total data size
	 *
	 * @return Content-Range value, like "bytes 0-1023/10240".
	 *
	 */

	public static String buildContentRangeValue(long first, long last, long length)
	{
		// The buffer holds "bytes ", three digit runs, '-' and '/', which is where the +2 comes
		// from. For first=0, last=1023 and length=10240 the lengths are 6+1+4+5+2=18, giving
		// "bytes 0-1023/10240".
		int i_lena = "bytes ".length(); // MUST be ending by space char!
		// Values under 10 count as one digit; larger values are sized with pLongUtil.stringSize.
		int i_lenb = (first < 10 ? 1 : pLongUtil.stringSize(first));
		int i_lenc = (last < 10 ? 1 : pLongUtil.stringSize(last));
		int i_lend = (length < 10 ? 1 : pLongUtil.stringSize(length));
		char[] i_buf = new char[i_lena + i_lenb + i_lenc + i_lend + 2];

		"bytes ".getChars(0, i_lena, i_buf, 0);

		// The third argument is the end index, so the digits are written to end just before it.
		// Here first ends at index 7, the position of '-', and length ends at the end of the
		// buffer.
		pLongUtil.getChars(first, i_buf, i_lena + i_lenb);
		i_buf[i_lena + i_lenb] = '-';
		pLongUtil.getChars(last, i_buf, i_lena + i_lenb + 1 + i_lenc);
		i_buf[i_lena + i_lenb + 1 + i_lenc] = '/';
		pLongUtil.getChars(length, i_buf, i_buf.length);

		return new String(i_buf);
	}

	/**
	 * Parsed Content-Type value with a MIME type found at construction and charset and boundary
	 * parameters parsed on first request and then kept.
	 */
	public static class pContentType
	{
		/**
		 * Keyed by CharSequence, so a range of a larger sequence can be looked up without first
		 * making a substring.
		 */
		private static final pHashMapUtil.pHashMap_CharSequence<pContentType> m_cache = new pHashMapUtil.pHashMap_CharSequence<>();

		static {
			// This block calls getInstance, which reads m_cache, so the map field must be declared
			// above it. Each call misses the cache and builds a new instance.
			for (String i_value : pMimeTypeUtil.MIME_TYPES) {
				m_cache.put(i_value, getInstance(i_value, 0, i_value.length()));
			}
		}

		private CharSequence m_data_value;
		private String m_data_mime;
		private String m_data_encoding;
		private String m_data_multipart_boundary;

		private pContentType(CharSequence p_value)
		{
			m_data_value = p_value;
			// The MIME type comes from pContentTypeString.getValue, which is passed the
			// pMimeTypeUtil.MIME_TYPES list.
			m_data_mime = pContentTypeString.getValue(p_value, pMimeTypeUtil.MIME_TYPES);
		}

		public String getMIMEType()
		{
			return m_data_mime;
		}

		public String getEncoding()
		{
			if (m_data_encoding == null) {
				m_data_encoding = pString.selectValid(pContentTypeString.getParameter(m_data_value, "charset"));
			}

			return m_data_encoding;
		}

		public String getMultipartBoundary()
		{
			if (m_data_multipart_boundary == null) {
				m_data_multipart_boundary = pString.selectValid(pContentTypeString.getParameter(m_data_value, "boundary"));
			}

			return m_data_multipart_boundary;
		}

		/**
		 * Checks the range, trims it, and returns null if nothing valid remains. Only an exact
		 * trimmed match with a known type hits the cache, so "text/html; charset=UTF-8" builds a
		 * new instance, and new instances are never added to the cache.
		 */
		public static pContentType getInstance(CharSequence p_str, int p_start, int p_end)
		{
			pCharSequenceUtil.checkRange(p_str, p_start, p_end);

			p_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_str, p_start, p_end);
			p_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_str, p_start, p_end);

			if (!pString.isValid(p_str, p_start, p_end)) {
				return null;
			}

			pContentType i_cached = m_cache.get(p_str, p_start, p_end);
			if (i_cached != null) {
				return i_cached;
			}

			return new pContentType(pCharSequenceUtil.substring(p_str, p_start, p_end));
		}
	}

	public static class pWWWAuthenticate
	{
		private String m_data_scheme;

		public pWWWAuthenticate(String p_value)
		{
			m_data_scheme = pStringTrimTokenizer.firstToken(p_value, ' ');
		}

		public String getScheme()
		{
			return m_data_scheme;
		}
	}

	/**
	 * Prefix used by the Content-Disposition warning; getHeaderDateValue uses its own literal
	 * instead.
	 */
	public static final String TRACE_PREFIX = "HTTPMessageHeader";
}
