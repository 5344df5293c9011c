package tv.selridor.ptools.io;

import java.io.InputStream;

/**
 * Reads a window of a byte array without synchronization and without copying the array. The array
 * is never written to.
 */
public class pSingleThreadByteArrayInputStream extends InputStream
{
	private final byte[] m_data_buf;
	private int m_data_pos;
	/**
	 * The index just past the last readable byte.
	 */
	private final int m_data_count;
	
	
/**
 * Reads the bytes [p_offset, min(p_offset + p_length, p_buf.length)) of p_buf.
 */
public pSingleThreadByteArrayInputStream(byte[] p_buf, int p_offset, int p_length)
{
	m_data_buf = p_buf;
	m_data_pos = p_offset;
	m_data_count = Math.min(p_offset + p_length, p_buf.length);
}

@Override
public int read()
{
	return m_data_pos < m_data_count ? (m_data_buf[m_data_pos++] & 0xff) : -1;
}

@Override
public int read(byte[] p_buf, int p_off, int p_len)
{
	if (p_len == 0) {
		return 0;
	}
	int n = Math.min(m_data_count - m_data_pos, p_len);
	if (n <= 0) {
		return -1;
	}
	System.arraycopy(m_data_buf, m_data_pos, p_buf, p_off, n);
	m_data_pos += n;
	return n;
}

@Override
public long skip(long p_count)
{
	long n = Math.max(0, Math.min(m_data_count - m_data_pos, p_count));
	m_data_pos += (int) n;
	return n;
}

@Override
public int available()
{
	return Math.max(0, m_data_count - m_data_pos);
}

}
