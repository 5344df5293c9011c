/*
 * Caches the bytes of toString() in the platform default charset at construction.
 * getBytes(Charset) returns that same array when asked for the default charset and encodes afresh
 * for any other charset.
 */
package tv.selridor.ptools.net.http.server;

import java.nio.charset.Charset;

import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.string.pLowerCaseString;

public class pHeaderName extends pLowerCaseString implements pHasBytes
{
    private final byte[] m_bytes;
    
    public pHeaderName(String p_name)
    {
        super(p_name);
        m_bytes = toString().getBytes(Charset.defaultCharset());
    }
    
    public byte[] getBytes()
    { return m_bytes; }
    
    public byte[] getBytes(Charset p_charset)
    { return Charset.defaultCharset().equals(p_charset) ? m_bytes : toString().getBytes(p_charset); }
}
