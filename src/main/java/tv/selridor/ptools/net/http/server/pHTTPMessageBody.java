package tv.selridor.ptools.net.http.server;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Provides access methods for the body of a HTTP message.
 */
public interface pHTTPMessageBody {

    public boolean debugBody();

    /**
     * Get the value of a specific HTTP header.
     *
     * @param p_name                  the name of the header to get
     * @return                        the value of the HTTP header
     */
    public abstract String getHeaderValue(CharSequence p_name);

    /**
     * Stream form of the body; isStream() tells whether the body is available this way.
     */
    public abstract InputStream getInputStream();

    /**
     * Get the content data of the HTTP message body.
     * @return  the content data
     */
    public abstract byte[] getContent();

    /**
     * Get the content data of the HTTP message body.
     * @return  the content data
     */
    public abstract ByteBuffer getByteContent();

    /**
     * The HTTP message body is available as a stream. 
     */
    public abstract boolean isStream();

}
