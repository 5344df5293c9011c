/*
 * Streams byte chunks to a client as they are queued. Each request gets a response whose
 * getContent blocks on the handler's queue and returns one chunk per call, with no known length.
 * Every instance registers itself under a random id in a static map when it is built. The static
 * close(id) queues the CLOSED marker and unregisters the handler, and getContent returns null when
 * it takes that marker. Producers feed the queue through addContent.
 */
package tv.selridor.ptools.net.http.server.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * This request handler streams the byte chunks queued through addContent until the stream is closed.
 * 
 */
public class pHTTPRequestHandler_ByteStream extends pAbstractHTTPRequestHandler implements PropertyChangeListener {

  private final String m_type;
  /**
   * Random id that is the key of this handler in m_streams and the value expected by
   * close(String).
   */
  private final String m_id;

  /**
   * One unbounded queue per handler, shared by every response it creates, so concurrent requests
   * take chunks from the same queue.
   */
  private final BlockingQueue<byte[]> m_content = new LinkedBlockingQueue<>();

  /**
   * Registry of open streams by id, guarded by synchronizing on the map itself.
   */
  private static final HashMap<String, pHTTPRequestHandler_ByteStream> m_streams = new HashMap<>();

  /**
   * @param p_type
   *          mime type
   */
  public pHTTPRequestHandler_ByteStream(final String p_type) {

    m_id = pUUIDUtil.toString(UUID.randomUUID());

    m_type = p_type;

    synchronized (m_streams) {
      m_streams.put(m_id, this);
    }
  }

  /**
   * @return id
   */
  public String getID() {
    return m_id;
  }

  /**
   * Checked by identity, so a caller's own array holding -1 is still sent as data.
   */
  private static final byte[] CLOSED = new byte[] { -1 };

  @Override
  public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable {
    final pHTTPMessage_Response i_response = new pHTTPMessage_Response("") {

      @Override
      public byte[] getContent() {
        try {
          // take blocks the writing thread until a chunk or the marker arrives.
          final byte[] i_content = pHTTPRequestHandler_ByteStream.this.m_content.take();
          return (i_content == CLOSED) ? null : i_content;
        }
        catch (final InterruptedException e) {
          e.printStackTrace();
          // Restores the interrupt flag for the caller and ends the body with null.
          Thread.currentThread().interrupt();
          return null;
        }
      }

      @Override
      public long getContentLength() {
        return -1;
      }

      @Override
      public boolean isStream() {
        return true;
      }

      @Override
      public void close() {
        // Delegates to onClose, which does nothing unless a subclass overrides it.
        pHTTPRequestHandler_ByteStream.this.onClose();
      }

    };

    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, m_type);

    return handle(p_request, i_response);
  }

  public InputStream getInputStream() {
    return null;
  }

  public void close(final InputStream p_stream) {
  }

  public void addContent(final byte[] p_content) {
    // Never blocks, because the queue is unbounded; LinkedBlockingQueue rejects null with a
    // NullPointerException.
    m_content.add(p_content);
  }

  @Override
  public String toString() {
    return "Request Handler: byte stream...";
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
  }

  public void onClose() {
  }

  /**
   * @param p_id
   *          stream id
   */
  public static void close(final String p_id) {
    synchronized (m_streams) {
      final pHTTPRequestHandler_ByteStream i_stream = m_streams.get(p_id);
      if (i_stream != null) {
        // The marker queues after any chunks already added, so those are taken first.
        i_stream.addContent(CLOSED);
        // After removal, a repeated close with the same id finds nothing and does nothing.
        m_streams.remove(p_id);
      }
    }
  }

}
