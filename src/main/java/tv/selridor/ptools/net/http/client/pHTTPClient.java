/*
 * Sends HTTP requests through HttpURLConnection and returns the response body as a temp file, a
 * UTF-8 string or bytes copied to a caller's OutputStream, with variants that only receive and
 * variants that also send a body from a File or a pDataSource. Every attempt opens a fresh
 * connection and sets it up from the shared settings on this object: the SSL socket factory and
 * hostname verifier, the retry count and delay, and the pHTTPMessageHeader whose entries go into
 * every request. When an attempt fails, generateBasicAuth looks at that failed connection and may
 * return an Authorization value for the next attempt. The methods that return a String wrap the
 * file or stream variants.
 */
package tv.selridor.ptools.net.http.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.data.util.pMD5;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pOutputStreamUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Each request method makes up to 1 + retry count attempts, waiting the retry delay between them.
 * A MalformedURLException is rethrown at once, and the last attempt's IOException is rethrown.
 * The methods that copy the response to an OutputStream rethrow at once an IOException met after
 * the copy has begun, as the stream cannot take back what it already got.
 */
public class pHTTPClient {

	/**
	 * Both SSL fields stay null until set; applySSLConfig uses them only on HTTPS connections, and
	 * a null one leaves that connection's default in place.
	 */
	private SSLSocketFactory m_data_ssl_socket_factory;
	private HostnameVerifier m_data_ssl_hostname_verifier;
	/**
	 * Number of extra attempts after the first, so the default of 0 means a single attempt.
	 */
	private int m_data_retry_count;
	/**
	 * Milliseconds to sleep between a failed attempt and the next one.
	 */
	private int m_data_retry_delay;
	/**
	 * getHeader returns this same object, so callers fill it in place, and every later request
	 * sends its entries.
	 */
	private pHTTPMessageHeader m_data_header;

	public pHTTPClient() {
		super();

		m_data_retry_count = 0;
		m_data_retry_delay = 100;
		m_data_header = new pDefaultHTTPMessageHeader();
	}

	public void setSSLSocketFactory(final SSLSocketFactory p_sf) {
		m_data_ssl_socket_factory = p_sf;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return m_data_ssl_socket_factory;
	}

	public void setSSLHostnameVerifier(final HostnameVerifier p_verifier) {
		m_data_ssl_hostname_verifier = p_verifier;
	}

	public HostnameVerifier getSSLHostnameVerifier() {
		return m_data_ssl_hostname_verifier;
	}

	public int getRetryCount() {
		return m_data_retry_count;
	}

	/**
	 * Negative values are ignored and the previous count is kept.
	 */
	public void setRetryCount(final int p_count) {
		if (p_count >= 0) {
			m_data_retry_count = p_count;
		}
	}

	public int getRetryDelay() {
		return m_data_retry_delay;
	}

	/**
	 * Negative delays are ignored; 0 retries without sleeping.
	 */
	public void setRetryDelay(final int p_delay) {
		if (p_delay >= 0) {
			m_data_retry_delay = p_delay;
		}
	}

	public pHTTPMessageHeader getHeader() {
		return m_data_header;
	}

	private void applySSLConfig(final HttpURLConnection p_c) {
		if (p_c instanceof HttpsURLConnection) {
			SSLSocketFactory i_factory = getSSLSocketFactory();
			if (i_factory != null) {
				((HttpsURLConnection) p_c).setSSLSocketFactory(i_factory);
			}
			HostnameVerifier i_verifier = getSSLHostnameVerifier();
			if (i_verifier != null) {
				((HttpsURLConnection) p_c).setHostnameVerifier(i_verifier);
			}
		}
	}

	/**
	 * Each request method calls this after setting its fixed User-Agent, Content-Length and
	 * Content-Type, and setRequestProperty overwrites earlier values, so a same-named entry in the
	 * shared header replaces them. Entries are walked by index and each value is looked up by
	 * name; values that pString.isValid rejects are not sent.
	 */
	private void applyRequestHeader(final HttpURLConnection p_c) {
		// Get header
		pHTTPMessageHeader i_header = getHeader();
		for (int i = 0; i < i_header.getHeaderCount(); i++) {
			CharSequence i_name = i_header.getHeaderName(i);
			String i_value = i_header.getHeaderValue(i_name);
			if (pString.isValid(i_value)) {
				// Only valid header
				p_c.setRequestProperty(i_name.toString(), i_value);
			}
		}
	}

	/**
	 * If the sleep is interrupted, the interrupt flag is set again and the retry loop goes on at
	 * once; later delays in the same loop also end at once, because Thread.sleep throws
	 * immediately while the flag is set.
	 */
	private void delay(final URL i_url, final int i_delay) {
		if (pStaticTraceImpl.isWarningEnabled()) {
			pStaticTraceImpl.warn("Retrying in ", pString.toString(i_delay), "ms: ", i_url
					.toString());
		}
		try {
			Thread.sleep(i_delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns an Authorization value only when the failed connection answered 401, the URL carries
	 * user info and the WWW-Authenticate challenge names the Basic scheme. In every other case it
	 * returns null, and that clears any value from an earlier attempt. If reading the response
	 * code throws, the result is also null. The value is "Basic " followed by the Base64 of the
	 * URL's user-info part as it stands.
	 */
	private String generateBasicAuth(final URL i_url, final HttpURLConnection i_c) {
		try {
			// Check response code
			if (i_c == null || i_c.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
				return null;
			}
			// Check URL user info and requested scheme
			String i_info = i_url.getUserInfo();
			if (!pString.isValid(i_info)
					|| !pString.equals("Basic", pHTTPMessageHeaderUtil
							.getHeader_WWWAuthenticateScheme(new pDefaultHTTPMessageHeader(i_c)))) {
				return null;
			}
			// Generate basic auth
			return "Basic ".concat(Base64.encodeString(i_info));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The finally block deletes the temp file even if reading it as text fails.
	 */
	public String get(final String p_method, final URL i_url) throws IOException {
		File i_file = getAsFile(p_method, i_url);
		if (i_file != null) {
			try {
				return pUnix.readTextFile(i_file);
			} finally {
				i_file.delete();
			}
		}
		return null;
	}

	public File getAsFile(final String p_method, final URL i_url) throws IOException {
		// setRetryCount rejects negatives, so this is normally at least 1: a count of 2 gives 3
		// attempts and at most 2 delays. A count of Integer.MAX_VALUE wraps to Integer.MIN_VALUE,
		// the loop never runs and null is returned.
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		// Declared outside the loop so that, after a failed attempt, generateBasicAuth can read
		// that attempt's response code and challenge.
		HttpURLConnection i_c = null;
		// Starts as null, so the first attempt goes out without credentials.
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			File i_file = null;
			InputStream i_stream = null;
			try {
				// Each attempt gets a fresh temp file; a failed attempt's is deleted at once, the
				// returned one at JVM exit, so callers must read or move it before then.
				i_file = pFileUtil.createTempFile("http", ".txt");
				i_file.deleteOnExit();
				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setAllowUserInteraction(true);
				i_c.setRequestMethod(p_method);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();
				// For an error status such as 401, HttpURLConnection throws an IOException here,
				// and that is how an auth challenge reaches the retry path below.
				i_stream = i_c.getInputStream();
				// Dump to file
				pUnix.writeFile(i_stream, i_file);

				return i_file;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i_file != null) {
					i_file.delete();
				}
				// Only the last attempt rethrows; earlier failures go on to compute credentials
				// and then wait.
				if (i + 1 >= i_attempts) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				// Runs on success, on retry and on rethrow; i_stream is still null when the
				// failure came before getInputStream.
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			// Reached only after a caught failure that was not the last, because success returns
			// and the last failure throws.
			delay(i_url, i_delay);
		}
		return null;
	}

	/**
	 * Same retry and authentication handling as getAsFile until the copy begins, but the response
	 * body is copied to p_out instead of a temp file.
	 */
	public void get(final String p_method, final URL i_url, final OutputStream p_out)
			throws IOException {
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		HttpURLConnection i_c = null;
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			InputStream i_stream = null;
			// Set just before the copy, so the catch can tell a connection failure, which may be
			// retried, from a failure during the copy, which is rethrown.
			boolean i_copying = false;
			try {
				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setRequestMethod(p_method);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();
				i_stream = i_c.getInputStream();
				// Copy to output stream
				i_copying = true;
				pOutputStreamUtil.copy(i_stream, p_out);

				return;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i + 1 >= i_attempts || i_copying) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			delay(i_url, i_delay);
		}
	}

	/**
	 * The stream variant of get rethrows any failure during the copy, so a partly received body is
	 * never decoded and returned.
	 */
	public String getAsString(final String p_method, final URL i_url) throws IOException {
		// TODO Unsafety on too large buffer
		// Implement character-set support
		ByteArrayOutputStream i_out = new ByteArrayOutputStream();
		get(p_method, i_url, i_out);
		return new String(i_out.toByteArray(), pUseEncoding.CHARSET_UTF_8);
	}

	/**
	 * Reads the text of the temp file from postAsFile and then deletes it, the same way as get.
	 */
	public String post(final String p_method, final URL i_url, final File p_data,
			final String p_content_type) throws IOException, pFileNotFoundException, pIOException {
		File i_file = postAsFile(p_method, i_url, p_data, p_content_type);
		if (i_file != null) {
			try {
				return pUnix.readTextFile(i_file);
			} finally {
				i_file.delete();
			}
		}
		return null;
	}

	public File postAsFile(final String p_method, final URL i_url, final File p_data,
			final String p_content_type) throws IOException, pFileNotFoundException, pIOException {
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		HttpURLConnection i_c = null;
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			File i_file = null;
			InputStream i_stream = null;
			try {
				i_file = pFileUtil.createTempFile("http", ".txt");
				i_file.deleteOnExit();

				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setRequestMethod(p_method);
				// Must be set before connect so that getOutputStream can be used for the request
				// body.
				i_c.setDoOutput(true);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				// The length is read from the file on every attempt, and every retry sends the
				// whole file again from the start.
				i_c.setRequestProperty("Content-Length", pString.toString(p_data.length()));
				i_c.setRequestProperty("Content-Type", p_content_type);
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();
				// Send data
				pUnix.copyFile(p_data, i_c.getOutputStream());
				// Response
				i_stream = i_c.getInputStream();
				// Dump to file
				pUnix.writeFile(i_stream, i_file);

				return i_file;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i_file != null) {
					i_file.delete();
				}
				if (i + 1 >= i_attempts) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			delay(i_url, i_delay);
		}
		return null;
	}

	public String post(final String p_method, final URL i_url, final pDataSource p_data,
			final String p_content_type) throws Exception {
		File i_file = postAsFile(p_method, i_url, p_data, p_content_type);
		if (i_file != null) {
			try {
				return pUnix.readTextFile(i_file);
			} finally {
				i_file.delete();
			}
		}
		return null;
	}

	/**
	 * Unlike the File variant, this one also sends a Content-MD5 header and takes the whole body
	 * into memory before connecting.
	 */
	public File postAsFile(final String p_method, final URL i_url, final pDataSource p_data,
			final String p_content_type) throws Exception {
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		HttpURLConnection i_c = null;
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			File i_file = null;
			InputStream i_stream = null;
			try {
				i_file = pFileUtil.createTempFile("http", ".txt");
				i_file.deleteOnExit();

				// Preload
				byte[] i_data = p_data.getBinaryData();
				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setRequestMethod(p_method);
				i_c.setDoOutput(true);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				// Length and digest come from the same byte array that is written, so both match
				// the body sent; getBinaryData is called again on each attempt.
				i_c.setRequestProperty("Content-Length", pString.toString(i_data.length));
				i_c.setRequestProperty("Content-Type", p_content_type);
				// The value is the Base64 of the raw MD5 digest of the body bytes.
				i_c.setRequestProperty("Content-MD5", Base64.encodeBytes(pMD5.getMD5Hash(i_data)));
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();

				// Send data
				i_c.getOutputStream().write(i_data);
				// Flushed so the whole body reaches the connection before the response is read.
				i_c.getOutputStream().flush();
				// Response
				i_stream = i_c.getInputStream();
				// Dump to file
				pUnix.writeFile(i_stream, i_file);

				return i_file;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i_file != null) {
					i_file.delete();
				}
				if (i + 1 >= i_attempts) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			delay(i_url, i_delay);
		}
		return null;
	}

	/**
	 * Retries and credentials are handled by the stream variant of post called below.
	 */
	public String postAsString(final String p_method, final URL i_url, final File p_data,
			final String p_content_type) throws IOException, pFileNotFoundException, pIOException {
		// TODO Unsafety on too large buffer
		// Implement character-set support
		ByteArrayOutputStream i_out = new ByteArrayOutputStream();
		post(p_method, i_url, p_data, p_content_type, i_out);
		return new String(i_out.toByteArray(), pUseEncoding.CHARSET_UTF_8);
	}

	/**
	 * Same as postAsFile for a File until the copy begins, but the response is copied to p_out.
	 */
	public void post(final String p_method, final URL i_url, final File p_data,
			final String p_content_type, final OutputStream p_out) throws IOException,
			pFileNotFoundException, pIOException {
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		HttpURLConnection i_c = null;
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			InputStream i_stream = null;
			// As in the stream variant of get, only failures before the response copy are retried,
			// and each retry sends the whole request body again.
			boolean i_copying = false;
			try {
				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setRequestMethod(p_method);
				i_c.setDoOutput(true);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				i_c.setRequestProperty("Content-Length", pString.toString(p_data.length()));
				i_c.setRequestProperty("Content-Type", p_content_type);
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();
				// Send data
				pUnix.copyFile(p_data, i_c.getOutputStream());
				// Response
				i_stream = i_c.getInputStream();
				// Copy to output stream
				i_copying = true;
				pOutputStreamUtil.copy(i_stream, p_out);

				return;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i + 1 >= i_attempts || i_copying) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			delay(i_url, i_delay);
		}
	}

	/**
	 * Retries and credentials are handled by the pDataSource stream variant of post.
	 */
	public String postAsString(final String p_method, final URL i_url, final pDataSource p_data,
			final String p_content_type) throws Exception {
		// TODO Unsafety on too large buffer
		// Implement character-set support
		ByteArrayOutputStream i_out = new ByteArrayOutputStream();
		post(p_method, i_url, p_data, p_content_type, i_out);
		return new String(i_out.toByteArray(), pUseEncoding.CHARSET_UTF_8);
	}

	/**
	 * Same as postAsFile for a pDataSource until the copy begins, but the response is copied to
	 * p_out.
	 */
	public void post(final String p_method, final URL i_url, final pDataSource p_data,
			final String p_content_type, final OutputStream p_out) throws Exception {
		int i_attempts = 1 + getRetryCount();
		int i_delay = getRetryDelay();
		HttpURLConnection i_c = null;
		String i_basic_auth = null;
		for (int i = 0; i < i_attempts; i++) {
			InputStream i_stream = null;
			boolean i_copying = false;
			try {
				// Fetched inside the try on each attempt, so an IOException from getBinaryData
				// counts as a failed attempt and may be retried, while any other exception leaves
				// the method at once.
				byte[] i_data = p_data.getBinaryData();
				// Connection
				i_c = (HttpURLConnection) i_url.openConnection();
				applySSLConfig(i_c);
				i_c.setRequestMethod(p_method);
				i_c.setDoOutput(true);
				i_c
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				i_c.setRequestProperty("Content-Length", pString.toString(i_data.length));
				i_c.setRequestProperty("Content-Type", p_content_type);
				i_c.setRequestProperty("Content-MD5", Base64.encodeBytes(pMD5.getMD5Hash(i_data)));
				applyRequestHeader(i_c);
				if (i_basic_auth != null) {
					i_c.setRequestProperty("Authorization", i_basic_auth);
				}
				i_c.connect();

				// Send data
				i_c.getOutputStream().write(i_data);
				i_c.getOutputStream().flush();
				// Response
				i_stream = i_c.getInputStream();
				// Copy to output stream
				i_copying = true;
				pOutputStreamUtil.copy(i_stream, p_out);

				return;
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
				}
				throw ex;
			} catch (IOException ex) {
				if (i + 1 >= i_attempts || i_copying) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("Failed to get url: ", i_url.toString(), ex);
					}
					throw ex;
				}
				i_basic_auth = generateBasicAuth(i_url, i_c);
			} finally {
				pCloseableUtil.close(i_stream, "HTTP connection stream");
			}
			delay(i_url, i_delay);
		}
	}
}
