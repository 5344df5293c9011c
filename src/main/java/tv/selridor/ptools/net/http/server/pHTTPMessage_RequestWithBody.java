/*
 * Wraps an already parsed request and adds a body that callers write through getOutputStream into
 * an in-memory buffer. Request-line, header, query and value calls are all delegated to the
 * wrapped request. Two lazy views read the buffer: form-encoded body parameters, built on the
 * first query when Content-Type is application/x-www-form-urlencoded, and multipart parts, split
 * on the boundary named in the request headers. Parts copy no bytes; each one keeps the shared
 * buffer with a start and end offset. Once a view has been built, bytes written later are not
 * reflected in it, so the body must be fully written before either view is first asked for.
 */
package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.selridor.ptools.io.pSingleThreadByteArrayInputStream;
import tv.selridor.ptools.io.pSingleThreadByteArrayOutputStream;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pListUtil;

public class pHTTPMessage_RequestWithBody
  implements pHTTPMessage_Request, pHasValues
{
  /**
   * Upper bound, 64 KiB, on the buffer preallocated from Content-Length, so a large declared
   * length does not reserve that much memory before any body arrives.
   */
  private static final int INITIAL_BODY_CAPACITY_MAX = 64 * 1024;
  
  /**
   * Wrapped request that answers every header, query and value call; this class only adds the
   * body.
   */
  private final pDefaultHTTPMessage_Request m_request;
  /**
   * Body buffer, created on the first getOutputStream call; while it is null, getContent,
   * getInputStream and both parsers see no body.
   */
  private pMyByteArrayOutputStream m_data_output;
  /**
   * Parsed multipart parts: null until getParts runs with a valid boundary, then cached, and left
   * empty if parsing fails.
   */
  private pArrayListUtil.pArrayList<pHTTPMessage_Part> m_data_parts;
  
  private static class pMyByteArrayOutputStream
    extends pSingleThreadByteArrayOutputStream
  {
    public pMyByteArrayOutputStream(int p_size)
    {
      super(p_size);
    }
    
    public pMyByteArrayOutputStream() {}
    
    /**
     * Returns the inherited buf field itself, not a copy; it can be longer than size(), so readers
     * must stop at getContentLength.
     */
    public byte[] getBytes()
    {
      return this.buf;
    }
  }
  
  private static class pByteArrayInputStream
    extends ByteArrayInputStream
  {
    public pByteArrayInputStream(byte[] buf)
    {
      super(buf);
    }
    
    /**
     * Exposes ByteArrayInputStream.pos, the index of the next byte to be read, which readContent
     * uses to record where part content begins and ends.
     */
    public int getPosition()
    {
      return this.pos;
    }
  }
  
  /**
   * A part whose content is a range of the request's body array rather than a copy; its headers
   * are set through the inherited setHeaderValue.
   */
  private static class pHTTPMessagePart
    extends pHTTPMessage_Part
  {
    /**
     * Shared request buffer plus the half-open range [start, end) holding this part's bytes.
     */
    private byte[] m_content;
    private int m_content_start;
    private int m_content_end;
    
    public InputStream getInputStream()
    {
      return new pSingleThreadByteArrayInputStream(getContent(), getContentOffset(), (int)getContentLength());
    }
    
    public long getContentLength()
    {
      return this.m_content_end - this.m_content_start;
    }
    
    public byte[] getContent()
    {
      return this.m_content;
    }
    
    public int getContentOffset()
    {
      return this.m_content_start;
    }
    
    // Marks the part content as the bytes up to the next occurrence of the boundary
    private void readContent(pHTTPMessage_RequestWithBody p_request, pHTTPMessage_RequestWithBody.pByteArrayInputStream p_reader, String p_boundary)
      throws Exception
    {
      this.m_content = p_request.getContent();
      
      // Content starts right after the blank line that ended the part headers, which is where the
      // reader now stands.
      this.m_content_start = p_reader.getPosition();
      int i_b = 0;
      int i_bl = p_boundary.length();
      for (;;)
      {
        int c = p_reader.read();
        // Running out of bytes before the delimiter means the part is unterminated; the exception
        // makes getParts drop every part.
        if (c < 0) {
          throw new Exception("EOF");
        }
        // Each byte is compared as a char, so it can only match boundary characters in the 0 to
        // 255 range.
        char i_c = (char)c;
        if (i_c == p_boundary.charAt(i_b))
        {
          i_b++;
          if (i_b >= i_bl)
          {
            // Backs off the whole delimiter, including its leading CRLF. Example: content starts
            // at 10, the body holds abc then \r\n--XY, and the delimiter \r\n--XY is 7 chars;
            // after the final Y the position is 19, so end is 12 and the part is the 3 bytes abc.
            this.m_content_end = (p_reader.getPosition() - i_bl);
            return;
          }
        }
        else
        {
          // The mismatching byte may start the delimiter again; only its CR can, as a boundary
          // holds no CR.
          i_b = (i_c == p_boundary.charAt(0)) ? 1 : 0;
        }
      }
    }
    
    public void close() {}
  }
  
  /**
   * The body starts absent and exists only after getOutputStream is called.
   */
  public pHTTPMessage_RequestWithBody(pDefaultHTTPMessage_Request p_req)
  {
    this.m_request = p_req;
  }
  
  private boolean m_flag_helper_parsed_body = false;
  private pQueryParameters m_data_helper_body_parameters;
  /**
   * Builder shared by all readLine calls and cleared at the start of each one.
   */
  private pBaseStringBuilder m_line;
  
  private void prepareBodyParameters()
  {
    // Parses at most once: the flag is set whatever the outcome, so a mismatching Content-Type, a
    // missing body or a decoding failure leave the parameters null for good, and bytes written
    // later are never parsed.
    if (!this.m_flag_helper_parsed_body)
    {
      if (pContentTypeString.valueEquals(getHeaderValue("Content-Type"), "application/x-www-form-urlencoded"))
      {
        String i_encoding = pHTTPMessageHeaderUtil.getHeader_Encoding(this);
        String i_body_query = null;
        try
        {
          if (this.m_data_output != null) {
            // Decodes the buffered bytes with the encoding from the request headers, or UTF-8 as
            // chosen by pString.selectValid.
            i_body_query = this.m_data_output.toString(pString.selectValid(i_encoding, "UTF-8"));
          }
        }
        catch (IOException ex)
        {
          if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("HTTPServer", "Failed to read HTTP request body", ex);
          }
        }
        if (i_body_query != null) {
          // The query parser receives the body text together with the results of trimStart and
          // trimEnd on it.
          this.m_data_helper_body_parameters = new pDefaultQueryParameters(i_body_query, pStringUtil.trimStart(i_body_query), pStringUtil.trimEnd(i_body_query));
        }
      }
      this.m_flag_helper_parsed_body = true;
    }
  }
  
  public int getBody_QueryParameterCount()
  {
    prepareBodyParameters();
    // Each body accessor gives the empty answer (0, null or the caller's default) when no form
    // body was parsed.
    if (this.m_data_helper_body_parameters != null) {
      return this.m_data_helper_body_parameters.getQueryParameterCount();
    }
    return 0;
  }
  
  public String getBody_QueryParameterValue(int n)
  {
    prepareBodyParameters();
    if (this.m_data_helper_body_parameters != null) {
      return this.m_data_helper_body_parameters.getQueryParameterValue(n);
    }
    return null;
  }
  
  public String getBody_QueryParameterName(int n)
  {
    prepareBodyParameters();
    if (this.m_data_helper_body_parameters != null) {
      return this.m_data_helper_body_parameters.getQueryParameterName(n);
    }
    return null;
  }
  
  public String getBody_QueryParameter(String p_name)
  {
    return getBody_QueryParameter(p_name, null);
  }
  
  public String getBody_QueryParameter(String p_name, String p_default)
  {
    prepareBodyParameters();
    if (this.m_data_helper_body_parameters != null) {
      return this.m_data_helper_body_parameters.getQueryParameter(p_name, p_default);
    }
    return p_default;
  }
  
  public OutputStream getOutputStream()
  {
    // Created once; later calls return the same stream, so all writes go to one buffer.
    if (this.m_data_output == null)
    {
      // Example: Content-Length 300 preallocates 300 bytes, 1,000,000 preallocates 65,536, and 0
      // or less uses the stream's default size; the min also keeps the int cast in range.
      long i_length = pHTTPMessageHeaderUtil.getHeader_ContentLength(this);
      // The declared length only sizes the initial buffer; it grows as the body is written
      this.m_data_output = (i_length > 0L ? new pMyByteArrayOutputStream((int)Math.min(i_length, INITIAL_BODY_CAPACITY_MAX)) : new pMyByteArrayOutputStream());
    }
    return this.m_data_output;
  }
  
  public InputStream getInputStream()
  {
    if (this.m_data_output != null) {
      // Each call gives a fresh stream over bytes 0 to getContentLength of the shared buffer, so
      // the body can be read more than once.
      return new pSingleThreadByteArrayInputStream(getContent(), 0, getContentLength());
    }
    return null;
  }
  
  public int getContentLength()
  {
    return this.m_data_output != null ? this.m_data_output.size() : 0;
  }
  
  public byte[] getContent()
  {
    // Returns the backing array itself; only its first getContentLength bytes are body.
    return this.m_data_output != null ? this.m_data_output.getBytes() : null;
  }
  
  public pListUtil.pListIterator<pHTTPMessage_Part> getParts()
  {
    // Parses once and caches the list; when the boundary is not valid the field stays null, the
    // shared empty list is returned, and parsing is tried again on the next call.
    if (this.m_data_parts == null)
    {
      String i_boundary = getHeader_MultipartBoundary();
      // Delimiter between parts is CRLF, two dashes and the boundary; the CRLF belongs to the
      // delimiter, not to the part content.
      String i_boundary_rn = "\r\n--" + i_boundary;
      if (pString.isValid(i_boundary))
      {
        this.m_data_parts = new pArrayListUtil.pOptimizedArrayList<pHTTPMessage_Part>();
        try
        {
          // Reads over the whole backing array; with no body written, getContent is null and the
          // stream constructor throws, which the catch turns into an empty list.
          pByteArrayInputStream i_is = new pByteArrayInputStream(getContent());
          String i_line_first = readLine(i_is);
          // The first line must equal two dashes followed by the boundary, as checked by
          // equalsConcat; any preamble fails the parse.
          if (!pString.equalsConcat(i_line_first, "--", i_boundary)) {
            throw new Exception("Multipart body does not start with its boundary");
          }
          String i_line;
          char[] i_end = new char[2];
          do
          {
            pHTTPMessagePart i_part = new pHTTPMessagePart();
            // Part headers end with an empty line
            while ((i_line = readLine(i_is)) != null)
            {
              if (i_line.length() <= 0) {
                break;
              }
              // Header name is the text before the first colon and the value is the text after it,
              // both trimmed; a line with no colon or with a leading colon is skipped.
              int i_pos = i_line.indexOf(':', 0);
              if (i_pos > 0) {
                i_part.setHeaderValue(pStringUtil_NoCheck.trim(i_line, 0, i_pos), pStringUtil_NoCheck.trim(i_line, i_pos + 1, i_line.length()));
              }
            }
            if (i_line == null) {
              throw new Exception("EOF");
            }
            // Leaves the reader just past the boundary text, where the next two characters decide
            // whether another part follows.
            i_part.readContent(this, i_is, i_boundary_rn);
            this.m_data_parts.add(i_part);
            // "--" after the boundary closes the multipart body, "\r\n" starts another part
            read2Chars(i_is, i_end);
            if ((i_end[0] == '-') && (i_end[1] == '-')) {
              return this.m_data_parts;
            }
          } while ((i_end[0] == '\r') && (i_end[1] == '\n'));
          // Anything other than two dashes or CRLF after a boundary fails the parse.
          throw new Exception("Bad multipart delimiter");
        }
        catch (Exception ex)
        {
          // A body that is not whole and well-formed has no parts
          this.m_data_parts.clear();
          if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("HTTPServer", "Failed to extract message parts", ex);
          }
        }
      }
    }
    // Callers get the cached list itself, which is empty after a failed parse, or the shared empty
    // list when there is no boundary.
    return this.m_data_parts != null ? this.m_data_parts : pHTTPMessage_Part.OBJECT_EMPTY_LIST;
  }
  
  public int getPartCount()
  {
    return getParts().size();
  }
  
  private char readChar(InputStream p_reader)
    throws Exception
  {
    int c = p_reader.read();
    // A -1 (end of stream) and a zero byte are both treated as end and throw.
    if (c <= 0) {
      throw new Exception("EOF");
    }
    return (char)c;
  }
  
  private void read2Chars(InputStream p_reader, char[] chars)
    throws Exception
  {
    chars[0] = readChar(p_reader);
    chars[1] = readChar(p_reader);
  }
  
  /**
   * Reads one CRLF-terminated line and returns it without the CRLF; each byte becomes one char, so
   * bytes above 127 map to chars 128 to 255 rather than being decoded, and a CR followed by
   * anything but LF throws.
   */
  private String readLine(InputStream p_reader)
    throws Exception
  {
    this.m_line = (this.m_line == null ? new pBaseStringBuilder() : this.m_line);
    this.m_line.setLength(0);
    for (;;)
    {
      int c = p_reader.read();
      if (c <= 0) {
        throw new Exception("EOF");
      }
      char i_c = (char)c;
      if (i_c == '\r')
      {
        i_c = (char)p_reader.read();
        if (i_c == '\n') {
          return this.m_line.toString();
        }
        throw new Exception("bad line");
      }
      this.m_line.append(i_c);
    }
  }
  
  /**
   * Everything from here on delegates to the wrapped request, including setHeaderValue and
   * putValue, which change that request.
   */
  public String getHeaderValue(CharSequence p_name)
  {
    return this.m_request.getHeaderValue(p_name);
  }
  
  public String getHeaderValue(CharSequence p_name, String p_default)
  {
    return this.m_request.getHeaderValue(p_name, p_default);
  }
  
  public void setHeaderValue(CharSequence p_name, String p_value)
  {
    this.m_request.setHeaderValue(p_name, p_value);
  }
  
  public CharSequence getHeaderName(int n)
  {
    return this.m_request.getHeaderName(n);
  }
  
  public String getHeaderValue(int n)
  {
    return this.m_request.getHeaderValue(n);
  }
  
  public int getHeaderCount()
  {
    return this.m_request.getHeaderCount();
  }
  
  public pHTTPServer.pClientConnection getHTTPServerConnection()
  {
    return this.m_request.getHTTPServerConnection();
  }
  
  public String getMethod()
  {
    return this.m_request.getMethod();
  }
  
  public String getURI()
  {
    return this.m_request.getURI();
  }
  
  public String getPath()
  {
    return this.m_request.getPath();
  }
  
  public String getQuery()
  {
    return this.m_request.getQuery();
  }
  
  public pQueryParameters getQueryParameters()
  {
    return this.m_request.getQueryParameters();
  }
  
  public int getQueryParameterCount()
  {
    return this.m_request.getQueryParameterCount();
  }
  
  public String getQueryParameterName(int i)
  {
    return this.m_request.getQueryParameterName(i);
  }
  
  public String getQueryParameterValue(int i)
  {
    return this.m_request.getQueryParameterValue(i);
  }
  
  public String getQueryParameter(String p_name)
  {
    return this.m_request.getQueryParameter(p_name);
  }
  
  public String getQueryParameter(String p_name, String p_default)
  {
    return this.m_request.getQueryParameter(p_name, p_default);
  }
  
  public boolean queryParameterEquals(String p_name, String p_default, String p_value)
  {
    return this.m_request.queryParameterEquals(p_name, p_default, p_value);
  }
  
  public boolean queryParameterEquals(String p_name, String p_default, String[] p_values)
  {
    return this.m_request.queryParameterEquals(p_name, p_default, p_values);
  }
  
  public String getProtocol()
  {
    return this.m_request.getProtocol();
  }
  
  public int getProtocolVersion()
  {
    return this.m_request.getProtocolVersion();
  }
  
  public pAcceptSet getAcceptSet(pLowerCaseString p_header)
  {
    return this.m_request.getAcceptSet(p_header);
  }
  
  public String getHeader_MultipartBoundary()
  {
    return this.m_request.getHeader_MultipartBoundary();
  }
  
  public String getRemoteHost()
  {
    return this.m_request.getRemoteHost();
  }
  
  public boolean isRemoteHostLocalhost()
  {
    return this.m_request.isRemoteHostLocalhost();
  }
  
  public String getHeader_Cookie(String p_name, String p_default)
  {
    return this.m_request.getHeader_Cookie(p_name, p_default);
  }
  
  public Object getValue(CharSequence p_key)
  {
    return this.m_request.getValue(p_key);
  }
  
  public boolean debugBody()
  {
    return this.m_request.debugBody();
  }
  
  public void copyValues(pDefaultHTTPMessage_Request p_target)
  {
    this.m_request.copyValues(p_target);
  }
  
  public Object putValue(String p_key, Object p_value)
  {
    return this.m_request.putValue(p_key, p_value);
  }
}
