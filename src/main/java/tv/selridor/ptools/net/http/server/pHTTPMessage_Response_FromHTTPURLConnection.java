package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pString;

public class pHTTPMessage_Response_FromHTTPURLConnection
  extends pHTTPMessage_Response
{
  private final HttpURLConnection m_connection;
  
  public pHTTPMessage_Response_FromHTTPURLConnection(HttpURLConnection p_connection)
    throws IOException
  {
    this.m_connection = p_connection;
    // getResponseCode() sends the request if needed and may throw IOException. A status line
    // without a text gives a null message, relayed as an empty text.
    init(p_connection.getResponseCode(), pString.valueOf(p_connection.getResponseMessage(), ""), null);
    
    // Only the first value of each header is kept; the null key is the status line
    Map<String, List<String>> i_headers = p_connection.getHeaderFields();
    for (String i_header : i_headers.keySet())
    {
      if (i_header == null) {
        continue;
      }
      for (String i_value : i_headers.get(i_header))
      {
        // Goes through the Vary-merging setHeaderValue.
        setHeaderValue(i_header, i_value);
        break;
      }
    }
  }
  
  public void downloadContent()
    throws IOException
  {
    // Downloads only once. The buffer is assigned only after the whole body is read, and the
    // stream is closed even when reading fails.
    if ((this.m_data_output == null) && (this.m_connection != null))
    {
      InputStream i_is = null;
      try
      {
        i_is = this.m_connection.getInputStream();
        
        ByteArrayOutputStream i_output = new ByteArrayOutputStream();
        
        byte[] i_buffer = new byte[1024];
        
        int n = 0;
        while (-1 != (n = i_is.read(i_buffer))) {
          i_output.write(i_buffer, 0, n);
        }
        i_output.flush();
        this.m_data_output = i_output;
      }
      finally
      {
        pCloseableUtil.close(i_is, "HTTP Connection");
      }
    }
  }
}
