package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream without synchronization whose target can be swapped, so one instance
 * can serve one connection after the other. Writes at least as large as the buffer go straight to
 * the target.
 */
public class pMutableBufferedOutputStream extends OutputStream
{
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	
	private OutputStream m_data_out;
	private final byte[] m_data_buf = new byte[DEFAULT_BUFFER_SIZE];
	private int m_data_count;
	
	
public pMutableBufferedOutputStream(OutputStream p_out)
{
	m_data_out = p_out;
}

/**
 * Sets the target. Bytes still buffered for the previous target are dropped, not written, so the
 * rest of a failed response never reaches the new target. The previous target is not closed.
 */
public void setOutputStream(OutputStream p_out)
{
	m_data_count = 0;
	m_data_out = p_out;
}

private void flushBuffer() throws IOException
{
	if (m_data_count > 0) {
		// The count is reset first, so a failed write does not send the same bytes again.
		int n = m_data_count;
		m_data_count = 0;
		m_data_out.write(m_data_buf, 0, n);
	}
}

@Override
public void write(int p_byte) throws IOException
{
	if (m_data_count >= m_data_buf.length) {
		flushBuffer();
	}
	m_data_buf[m_data_count++] = (byte) p_byte;
}

@Override
public void write(byte[] p_buf, int p_off, int p_len) throws IOException
{
	if (p_len >= m_data_buf.length) {
		flushBuffer();
		m_data_out.write(p_buf, p_off, p_len);
		return;
	}
	if (p_len > m_data_buf.length - m_data_count) {
		flushBuffer();
	}
	System.arraycopy(p_buf, p_off, m_data_buf, m_data_count, p_len);
	m_data_count += p_len;
}

@Override
public void flush() throws IOException
{
	flushBuffer();
	m_data_out.flush();
}

/**
 * Writes the buffer out and closes the target.
 */
@Override
public void close() throws IOException
{
	try {
		flushBuffer();
	} finally {
		m_data_out.close();
	}
}

}
