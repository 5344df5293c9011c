/*
 * Models an HTTP response as a status code, a trimmed status text, headers kept by the
 * pHTTPMessage superclass, and a body. The body is either a fixed byte array set through
 * setContent or bytes written into a stream from getOutputStream. The fixed array takes precedence
 * in getContentLength and getContent, and because setContent ignores null, a fixed body cannot be
 * cleared through it. The class also holds shared canned status and error responses, some with
 * read-only headers, and it merges repeated Vary values instead of overwriting them.
 */
package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pUseEncoding;

public class pHTTPMessage_Response
  extends pHTTPMessage
  implements pHTTPMessageBody
{
  /**
   * Shared instances used by every caller, so changing their headers affects all users; the 200
   * and 403 ones have read-only headers.
   */
  public static final pHTTPMessage_Response RESPONSE_200 = readOnlyHeaders(new pHTTPMessage_Response(""));
  public static final pHTTPMessage_Response RESPONSE_206 = new pHTTPMessage_Response(206, "Partial Content");
  /**
   * The cast selects the String overload for a null body, so this 304 gets neither the text
   * Content-Type nor the debug-body flag that the two-argument constructor sets.
   */
  public static final pHTTPMessage_Response RESPONSE_NOT_MODIFIED = new pHTTPMessage_Response(304, "Not Modified", (String)null);
  public static final pHTTPMessage_Response RESPONSE_400 = new pHTTPMessage_Response(400, "Bad Request");
  public static final pHTTPMessage_Response RESPONSE_FORBIDDEN = readOnlyHeaders(new pHTTPMessage_Response(403, "Forbidden"));
  /**
   * RESPONSE_403 and RESPONSE_FORBIDDEN are the same object, as are the 405 and 500 pairs below.
   */
  public static final pHTTPMessage_Response RESPONSE_403 = RESPONSE_FORBIDDEN;
  public static final pHTTPMessage_Response RESPONSE_404 = new pHTTPMessage_Response(404, "Page not found");
  /**
   * Differs from RESPONSE_404 only by the JSON Content-Type added in the static block.
   */
  public static final pHTTPMessage_Response RESPONSE_404_JSON = new pHTTPMessage_Response(404, "Page not found");
  public static final pHTTPMessage_Response RESPONSE_METHOD_NOT_ALLOWED = new pHTTPMessage_Response(405, "Method not allowed");
  public static final pHTTPMessage_Response RESPONSE_405 = RESPONSE_METHOD_NOT_ALLOWED;
  public static final pHTTPMessage_Response RESPONSE_NOT_ACCEPTABLE = new pHTTPMessage_Response(406, "Not Acceptable");
  public static final pHTTPMessage_Response RESPONSE_CONFLICT = new pHTTPMessage_Response(409, "Conflict");
  public static final pHTTPMessage_Response RESPONSE_LENGTH_REQUIRED = new pHTTPMessage_Response(411, "Length Required");
  public static final pHTTPMessage_Response RESPONSE_PRECONDITION_FAILED = new pHTTPMessage_Response(412, "Precondition Failed");
  public static final pHTTPMessage_Response RESPONSE_REQUEST_ENTITY_TOO_LARGE = new pHTTPMessage_Response(413, "Request Entity Too Large");
  public static final pHTTPMessage_Response RESPONSE_REQUEST_URI_TOO_LARGE = new pHTTPMessage_Response(414, "Request-URI Too Large");
  public static final pHTTPMessage_Response RESPONSE_UNSUPPORTED_MEDIA_TYPE = new pHTTPMessage_Response(415, "Unsupported Media Type");
  public static final pHTTPMessage_Response RESPONSE_416 = new pHTTPMessage_Response(416, "Requested range not satisfiable");
  public static final pHTTPMessage_Response RESPONSE_SERVER_ERROR = new pHTTPMessage_Response(500, "Internal Server Error");
  public static final pHTTPMessage_Response RESPONSE_500 = RESPONSE_SERVER_ERROR;
  public static final pHTTPMessage_Response RESPONSE_505 = new pHTTPMessage_Response(505, "HTTP Version Not Supported");
  
  /**
   * Read side of a response body, mirroring InputStream's read methods plus a ByteBuffer variant.
   */
  public static abstract interface pHTTPMessage_Response_InputStream
  {
    public abstract int read()
      throws IOException;
    
    public abstract int read(byte[] b)
      throws IOException;
    
    public abstract int read(byte[] b, int off, int len)
      throws IOException;
    
    public abstract int read(ByteBuffer p_buffer)
      throws IOException;
  }
  
  public static class pDefaultHTTPMessage_Response_InputStream
    implements pHTTPMessage_Response_InputStream, Closeable
  {
    private InputStream m_data_stream;
    
    public pDefaultHTTPMessage_Response_InputStream(InputStream p_stream)
    {
      this.m_data_stream = p_stream;
    }
    
    public int read()
      throws IOException
    {
      return this.m_data_stream.read();
    }
    
    public int read(byte[] b)
      throws IOException
    {
      return read(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len)
      throws IOException
    {
      return this.m_data_stream.read(b, off, len);
    }
    
    public int read(ByteBuffer p_buffer)
      throws IOException
    {
      // Copies through a temporary array sized to the buffer's remaining space; at end of stream
      // the -1 is returned with the buffer untouched, and a full buffer reads 0 bytes.
      byte[] i_buffer = new byte[p_buffer.remaining()];
      int n = this.m_data_stream.read(i_buffer, 0, i_buffer.length);
      if (n > 0) {
        p_buffer.put(i_buffer, 0, n);
      }
      return n;
    }
    
    public void close()
      throws IOException
    {
      this.m_data_stream.close();
    }
  }
  
  /**
   * Runs after all the constants above are built, adding Connection: close to 400 and 505 and a
   * JSON Content-Type to the JSON 404.
   */
  static
  {
    RESPONSE_400.setHeaderValue(LHEADER_NAME_CONNECTION, "close");
    RESPONSE_505.setHeaderValue(LHEADER_NAME_CONNECTION, "close");
    RESPONSE_404_JSON.setHeaderValue(LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
  }
  
  private int m_data_code = 200;
  private String m_data_status = "OK";
  private byte[] m_data_output_bytes;
  protected ByteArrayOutputStream m_data_output;
  /**
   * Cached UTF-8 bytes of the default status text, reused by getStatusAsBytes.
   */
  private static final byte[] OK_BYTES = "OK".getBytes(pUseEncoding.CHARSET_UTF_8);
  
  public pHTTPMessage_Response() {}
  
  public pHTTPMessage_Response(int p_code, String p_status)
  {
    // Delegates with a null body, so no Content-Type is added, then turns on the debug-body flag.
    this(p_code, p_status, (String)null);
    setDebugBody(true);
  }
  
  public pHTTPMessage_Response(String p_body)
  {
    this(200, "OK", p_body);
  }
  
  public pHTTPMessage_Response(int p_code, String p_status, String p_body)
  {
    this();
    // A String body is encoded as UTF-8 and labelled text/plain; a null body leaves the content
    // unset.
    init(p_code, p_status, p_body != null ? p_body.getBytes(pUseEncoding.CHARSET_UTF_8) : null);
    if (p_body != null) {
      setHeaderValue("Content-Type", "text/plain; charset=\"UTF-8\"");
    }
  }
  
  public pHTTPMessage_Response(byte[] p_body)
  {
    this();
    init(200, "OK", p_body);
  }
  
  public pHTTPMessage_Response(int p_code, String p_status, byte[] p_body)
  {
    this();
    init(p_code, p_status, p_body);
  }
  
  public pHTTPMessage_Response(pHTTPMessage_Response p_tocopy)
  {
    // Headers are copied through the superclass; a fixed body array is shared by reference, while
    // a stream body is copied by toByteArray into the new response's fixed array.
    super(p_tocopy);
    init(p_tocopy.getCode(), p_tocopy.getStatus(), p_tocopy.getContent());
  }
  
  protected void init(int p_code, String p_status, byte[] p_body)
  {
    setCode(p_code);
    setStatus(p_status);
    setContent(p_body);
  }
  
  /**
   * Null is ignored, leaving any earlier body in place.
   */
  public void setContent(byte[] p_body)
  {
    if (p_body != null) {
      this.m_data_output_bytes = p_body;
    }
  }
  
  public int getCode()
  {
    return this.m_data_code;
  }
  
  public void setCode(int p_code)
  {
    this.m_data_code = p_code;
  }
  
  public String getStatus()
  {
    return this.m_data_status;
  }
  
  public byte[] getStatusAsBytes()
  {
    // Reuses the cached bytes for OK; any other status is encoded again on each call.
    return pString.equals(this.m_data_status, "OK") ? OK_BYTES : this.m_data_status.getBytes(pUseEncoding.CHARSET_UTF_8);
  }
  
  public void setStatus(String p_status)
  {
    // Status text is trimmed, so a null status throws NullPointerException.
    this.m_data_status = p_status.trim();
  }
  
  public OutputStream getOutputStream()
  {
    // Created once on demand; while a fixed body is set, getContent and getContentLength ignore
    // what is written here.
    if (this.m_data_output == null) {
      this.m_data_output = new ByteArrayOutputStream();
    }
    return this.m_data_output;
  }
  
  public InputStream getInputStream()
  {
    // With no input stream, no ByteBuffer and isStream false, this body is read only through
    // getContent and getContentLength.
    return null;
  }
  
  public void close() {}
  
  public long getContentLength()
  {
    if (this.m_data_output_bytes != null) {
      return this.m_data_output_bytes.length;
    }
    return this.m_data_output != null ? this.m_data_output.size() : 0;
  }
  
  public byte[] getContent()
  {
    if (this.m_data_output_bytes != null) {
      return this.m_data_output_bytes;
    }
    // toByteArray returns a new copy on each call, unlike the fixed array, which is returned
    // itself.
    return this.m_data_output != null ? this.m_data_output.toByteArray() : null;
  }
  
  public ByteBuffer getByteContent()
  {
    return null;
  }
  
  public boolean isContentEncodingIdentity()
  {
    // An absent Content-Encoding counts as identity.
    return pString.equals(getHeaderValue("Content-Encoding", "identity"), "identity");
  }
  
  public void setHeaderValue(String p_name, String p_value)
  {
    // The Vary name is matched without regard to case and sent to the merging setter; all other
    // names are set directly.
    if (pString.equalsIgnoreCase(p_name, "Vary")) {
      setHeader_Vary(p_value);
    } else {
      super.setHeaderValue(p_name, p_value);
    }
  }
  
  // Merges the new value into an existing Vary header; "*" overrides everything
  public void setHeader_Vary(String p_vary)
  {
    // Null or invalid values leave the header unchanged.
    if (!pString.isValid(p_vary)) {
      return;
    }
    if (pString.equals(p_vary, "*"))
    {
      super.setHeaderValue(LHEADER_NAME_VARY, p_vary);
      return;
    }
    String i_vary = getHeaderValue(LHEADER_NAME_VARY);
    // When Vary is already * a new value is dropped, so * plus Origin stays *; otherwise both
    // lists are merged by mergeIgnoreCase, and with no Vary yet the value is set as given.
    if (pString.isValid(i_vary))
    {
      if (!pString.equals(i_vary, "*")) {
        super.setHeaderValue(LHEADER_NAME_VARY, pStringList.mergeIgnoreCase(i_vary, p_vary, false));
      }
    }
    else {
      super.setHeaderValue(LHEADER_NAME_VARY, p_vary);
    }
  }
  
  public boolean isStream()
  {
    return false;
  }
  
  public String toString()
  {
    return toString("HTTP/1.1");
  }
  
  public String toString(String p_protocol)
  {
    // Builds the status line and header lines, each ended by a bare \n; the body is not included.
    pBaseStringBuilder i_result = new pBaseStringBuilder();
    i_result.append(p_protocol);
    i_result.append(' ');
    i_result.append(getCode());
    i_result.append(' ');
    i_result.append(getStatus());
    i_result.append('\n');
    int len = getHeaderCount();
    for (int h = 0; h < len; h++)
    {
      i_result.append(getHeaderName(h));
      i_result.append(": ");
      i_result.append(getHeaderValue(h));
      i_result.append('\n');
    }
    return i_result.toString();
  }
  
  public static pHTTPMessage_Response readOnlyHeaders(pHTTPMessage_Response p_response)
  {
    // Returns the same object so a constant can be built and locked in one expression.
    p_response.setReadOnlyHeaders(true);
    return p_response;
  }
  
  public static boolean isValidHTTPCode(int p_code)
  {
    // Accepts 100 through 599: 99 and 600 are rejected, while 100 and 599 pass.
    if ((99 < p_code) && (p_code < 600)) {
      return true;
    }
    return false;
  }
}
