/*
 * Serves classpath resources found through a Class. Built with a URI prefix, it maps the request
 * path after that prefix onto the resource prefix, returns null for requests outside the prefix,
 * and takes the MIME type from the path. Built with a fixed path, it serves that one resource for
 * every request. Last-Modified is the server's start time in whole seconds, checked before any
 * resource is looked up. Responses either stream the resource through
 * pHTTPMessage_Response_Resource or, in text-only mode, hold its text after transform, and an
 * optional cache keyed by resource path reuses them.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pResourceUtil;

public class pHTTPRequestHandler_ResourceResponse extends pAbstractHTTPRequestHandler {

  public static final String TRACE_PREFIX = "HTTPResource";

  private final String m_data_mime_type;

  /**
   * Base for getResource; under Class.getResource rules, names without a leading slash resolve
   * against this class's package.
   */
  private final Class<?> m_class;

  /**
   * Null selects prefix mode, where the path comes from each request.
   */
  private final String m_path;

  /**
   * A response with no byte content, whose body is read from a resource stream opened by
   * getInputStream.
   */
  public static class pHTTPMessage_Response_Resource extends pHTTPMessage_Response {

    private final Class<?> m_class;

    private final String m_path;

    public pHTTPMessage_Response_Resource(final Class<?> p_class, final String p_path) {
      m_class = p_class;
      m_path = p_path;
    }

    @Override
    public long getContentLength() {
      return -1;
    }

    @Override
    public byte[] getContent() {
      return null;
    }

    /**
     * Static and per thread, so close shuts the stream most recently opened on the calling thread
     * by any instance; getInputStream and close must run on the same thread.
     */
    private static final ThreadLocal<InputStream> m_data_is = new ThreadLocal<>();

    @Override
    public InputStream getInputStream() {
      try {
        // getResourceAsStream returns null for a missing resource, so null can come back without
        // the catch.
        final InputStream i_fis = m_class.getResourceAsStream(m_path);
        m_data_is.set(i_fis);
        return i_fis;
      }
      catch (final Exception ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("HTTPMessage", "Failed to read HTTP response resource: ", m_path, ex);
        }
        return null;
      }
    }

    @Override
    public void close() {
      pCloseableUtil.close(m_data_is.get(), "text resource: ", m_path);
    }

  }

  /**
   * Fallback passed to getMimeType when the path gives no type.
   */
  private String m_data_mime_default = "text/plain";

  /**
   * Null means caching is off; setMemoryCache creates or drops it.
   */
  private ConcurrentHashMap<String, pHTTPMessage_Response> m_data_cache;

  /**
   * Prepended to the request path in prefix mode.
   */
  private String m_data_resource_prefix = "resources/";

  /**
   * One flag index reserved for this class among the base class's internal flags.
   */
  private static final int FLAG_INDEX_TEXTONLY = reserveInternalFlagIndex();

  /**
   * Prefix mode: the type comes from each request path.
   */
  public pHTTPRequestHandler_ResourceResponse(final String p_uri_prefix, final Class<?> p_class) {
    super(p_uri_prefix);
    m_data_mime_type = null;
    m_class = p_class;
    m_path = null;
  }

  /**
   * Fixed mode: no URI prefix, one resource; an empty or invalid type falls back to the path's
   * type.
   */
  public pHTTPRequestHandler_ResourceResponse(final String p_type, final Class<?> p_class, final String p_path) {
    m_data_mime_type = p_type;
    m_class = p_class;
    m_path = p_path;
  }

  public String getDefaultMIMEType() {
    return m_data_mime_default;
  }

  public void setDefaultMIMEType(final String p_type) {
    m_data_mime_default = p_type;
  }

  public String getResourcePrefix() {
    return m_data_resource_prefix;
  }

  public void setResourcePrefix(final String p_prefix) {
    m_data_resource_prefix = p_prefix;
  }

  public boolean textOnly() {
    return getInternalFlag(FLAG_INDEX_TEXTONLY);
  }

  public void setTextOnly(final boolean p_set) {
    setInternalFlag(FLAG_INDEX_TEXTONLY, p_set);
  }

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {
    String i_path = m_path;
    // In prefix mode, requests outside the prefix are declined with null.
    if (i_path == null && !startWithURIPrefix(p_request)) {
      return null;
    }

    String i_type = m_data_mime_type;
    if (!pString.isValid(i_type)) {
      i_type = pHTTPRequestHandler_FileResponse.getMimeType((i_path == null) ? p_request.getPath() : i_path, getDefaultMIMEType());
    }

    // Server start in whole seconds, e.g. 98765 ms becomes 98000; it is the same for all
    // resources.
    final long i_last_modified = (p_request.getHTTPServerConnection().getHTTPServer().getDateStarted() / 1000) * 1000;

    // This runs before the cache and resource lookup, so a matching conditional request never
    // touches the resource.
    if (!ignoreIfModifiedSince()) {
      final pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, i_last_modified, i_type);
      if (i_response != null) {
        return i_response;
      }
    }

    if (i_path == null) {
      final String i_prefix = getURIPrefix();
      // With prefix "/res" (length 4) and path "/res/a.css", the slice from index 4, "/a.css", is
      // joined to the resource prefix.
      i_path = pStringUtil.concat(getResourcePrefix(), p_request.getPath(), (i_prefix == null) ? 0 : i_prefix.length(), p_request.getPath().length());
      // A ".." segment could climb out of the resource prefix, so such a path is not found.
      if ((p_request.getPath() + "/").contains("/../")) {
        // The appended slash lets a trailing ".." match too, e.g. "/x/.." becomes "/x/../".
        return handle(p_request, pHTTPMessage_Response.RESPONSE_404);
      }
    }

    // A cache hit returns the stored response object itself, shared by every request for that
    // path.
    if (m_data_cache != null) {
      final Object i_response = m_data_cache.get(i_path);
      if (i_response instanceof pHTTPMessage_Response) {
        return (pHTTPMessage_Response)i_response;
      }
    }

    // A missing resource falls through to the 404 response below.
    final URL i_url = m_class.getResource(i_path);
    if (i_url != null) {

      // Text-only mode reads the whole text now and runs transform on it, so with caching on,
      // transform runs once per path.
      final pHTTPMessage_Response i_response = textOnly() ? new pHTTPMessage_Response(transform(p_request, pResourceUtil.readTextResourceBypassURL(m_class, i_path))) : new pHTTPMessage_Response_Resource(m_class, i_path);
      pHTTPMessageHeaderUtil.setContentType(i_response, i_type, textOnly());
      i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(i_last_modified));

      if (m_data_cache != null) {
        m_data_cache.put(i_path, i_response);
      }

      return handle(p_request, i_response);
    }

    return handle(p_request, pHTTPMessage_Response.RESPONSE_404);
  }

  /**
   * Identity here; it is called only in text-only mode with the request that first loaded the
   * text.
   */
  public String transform(final pHTTPMessage_Request p_request, final String p_text) {
    return p_text;
  }

  @Override
  public String toString() {
    final String i_prefix = getURIPrefix();
    if (i_prefix != null) {
      if (m_path == null) {
        return pStringUtil.concat(i_prefix, " > resource: ", m_class.getPackage().getName(), (pString.isValid(m_data_mime_type) ? (" (" + m_data_mime_type + ")") : ""));
      }
      else {
        return pStringUtil.concat(i_prefix, " > resource: ", m_class.getPackage().getName(), "/", m_path, (pString.isValid(m_data_mime_type) ? (" (" + m_data_mime_type + ")") : ""));
      }

    }
    if (m_path == null) {
      return pStringUtil.concat("resource: ", m_class.getPackage().getName(), (pString.isValid(m_data_mime_type) ? (" (" + m_data_mime_type + ")") : ""));
    }
    else {
      return pStringUtil.concat("resource: ", m_class.getPackage().getName(), "/", m_path, (pString.isValid(m_data_mime_type) ? (" (" + m_data_mime_type + ")") : ""));
    }
  }

  /**
   * Resource responses are cached in memory.
   * 
   * @param p_set
   *          Set memory caching
   */
  public void setMemoryCache(final boolean p_set) {
    // Enabling keeps an existing map; disabling drops it with every entry.
    if (p_set) {
      if (m_data_cache == null) {
        m_data_cache = new ConcurrentHashMap<>();
      }
    }
    else {
      m_data_cache = null;
    }
  }

  @Override
  public void clearCache() {
    // Clears the base class's cache first, then empties the resource map if caching is on.
    super.clearCache();
    if (m_data_cache != null) {
      if (pStaticTraceImpl.isInfoEnabled()) {
        pStaticTraceImpl.info(TRACE_PREFIX, "Clearing file cache...");
      }
      m_data_cache.clear();
      if (pStaticTraceImpl.isInfoEnabled()) {
        pStaticTraceImpl.info(TRACE_PREFIX, "Clearing file cache... Done.");
      }
    }
  }

}
