package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream without synchronization, for streams read by one thread only. The
 * wrapped stream stays reachable through the protected field in, so a subclass may read it raw,
 * bypassing the buffer. Mark and reset are not supported.
 */
public class pSingleThreadBufferedInputStream extends InputStream
{
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	
	/**
	 * The wrapped stream.
	 */
	protected InputStream in;
	
	private final byte[] m_data_buf = new byte[DEFAULT_BUFFER_SIZE];
	/**
	 * Bytes [m_data_pos, m_data_count) of the buffer are not read yet.
	 */
	private int m_data_pos;
	private int m_data_count;
	
	
public pSingleThreadBufferedInputStream(InputStream p_in)
{
	this.in = p_in;
}

/**
 * Drops the bytes still in the buffer.
 */
void clearBuffer()
{
	m_data_pos = 0;
	m_data_count = 0;
}

/**
 * Refills the empty buffer. The buffer is cleared before the read, so it stays consistent when
 * the read throws, for example on a socket timeout.
 */
private int fill() throws IOException
{
	clearBuffer();
	int n = in.read(m_data_buf, 0, m_data_buf.length);
	if (n > 0) {
		m_data_count = n;
	}
	return n;
}

@Override
public int read() throws IOException
{
	if (m_data_pos >= m_data_count && fill() <= 0) {
		return -1;
	}
	return m_data_buf[m_data_pos++] & 0xff;
}

/**
 * Returns the buffered bytes if there are any. Otherwise a request at least as large as the
 * buffer is read straight from the wrapped stream, and a smaller one refills the buffer once. It
 * may return fewer bytes than asked for.
 */
@Override
public int read(byte[] p_buf, int p_off, int p_len) throws IOException
{
	if (p_len == 0) {
		return 0;
	}
	int i_available = m_data_count - m_data_pos;
	if (i_available <= 0) {
		if (p_len >= m_data_buf.length) {
			return in.read(p_buf, p_off, p_len);
		}
		if ((i_available = fill()) <= 0) {
			return -1;
		}
	}
	int n = Math.min(i_available, p_len);
	System.arraycopy(m_data_buf, m_data_pos, p_buf, p_off, n);
	m_data_pos += n;
	return n;
}

@Override
public int available() throws IOException
{
	return (m_data_count - m_data_pos) + in.available();
}

/**
 * Drops the buffer and closes the wrapped stream.
 */
@Override
public void close() throws IOException
{
	clearBuffer();
	in.close();
}

}
