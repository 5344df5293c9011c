package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * HTTP response handler serving configurable pages (e.g. error pages) given a response code. The file content will be read only once.
 *
 */
public class pHTTPResponseHandler_TextFileResponse extends pAbstractHTTPResponseHandler
{
	/**
	 * Common trace identifier.
	 */
	public final static String TRACE_PREFIX = "HTTPText";

	/**
	 * Creates HTTP response handler serving configurable pages (e.g. error pages) given a response code.
	 * The file content will be read only once.
	 *
	 * @param p_code Matching response code.
	 * @param p_file Reference to configuration file.
	 */
	public pHTTPResponseHandler_TextFileResponse(final int p_code, final File p_file)
	{
		m_code = p_code;
		m_data_file = p_file;
	}

	/**
	 * Replaces the response with configured content depending on response code.<BR>
	 *
	 * @param p_request Request message.
	 * @param p_response Response message.
	 *
	 * @return The same or modified response message.
	 */
	@Override
	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
	{
		// Responses with any other status code pass through untouched.
		if(p_response.getCode() != m_code) return p_response;

		synchronized(m_data_cache)
		{
			// The lock is created lazily under the cache's monitor, so all threads of this handler
			// share one lock.
			if(m_lock_cache == null)
				m_lock_cache = new ReentrantReadWriteLock();
		}

		Object i_content = null;
		m_lock_cache.readLock().lock();
		try
		{
			i_content = m_data_cache.get(m_data_file);
		}
		finally
		{
			m_lock_cache.readLock().unlock();
		}

		// On a miss the file is read outside any lock. Concurrent misses may each read it, and the
		// later put replaces the earlier value.
		if(i_content == null)
		{ // read file
			try
			{
				i_content = pUnix.readTextFile(m_data_file);
				m_lock_cache.writeLock().lock();
				try
				{
					m_data_cache.put(m_data_file, i_content);
				}
				finally
				{
					m_lock_cache.writeLock().unlock();
				}
			}
			catch(Exception ex)
			{
				// A failed read leaves the content null. The response then keeps its own body, and
				// the file is tried again on the next matching response.
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Failed to read HTTP response text file: ", m_data_file.getAbsolutePath(), ex);
			}
		}

		if(i_content != null)
		{ // set response content
			// Text is encoded as UTF-8, and the Content-Type follows the file's name, not the
			// original response.
			p_response.setContent(pByteUtil.getBytes(i_content, pUseEncoding.CHARSET_UTF_8));
			p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, pHTTPRequestHandler_FileResponse.getMimeType(m_data_file));
		}
		return p_response;
	}

	/**
	 * String Display.
	 *
	 * @return String Display.
	 */
	@Override
	public String toString()
	{
		return pStringUtil.concat("Text Page ", pString.toString(m_code), ": ", m_data_file.getAbsolutePath());//$NON-NLS-1$
	}



	/**
	 * Matching response code.
	 */
	private final int m_code;
	/**
	 * Configuration file reference.
	 */
	private final File m_data_file;
	/**
	 * Temporary text cache.
	 */
	private final pObjectCache m_data_cache = new pObjectCache();

	/**
	 * External locking synchronizer.
	 */
	private ReentrantReadWriteLock m_lock_cache;
}
