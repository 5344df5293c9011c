package tv.selridor.ptools.io;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growable byte buffer without synchronization. The bytes [0, size()) of buf are the bytes
 * written. Subclasses may read buf directly; it is replaced by a larger array as the stream grows.
 */
public class pSingleThreadByteArrayOutputStream extends OutputStream
{
	private static final int DEFAULT_CAPACITY = 32;
	
	/**
	 * The live backing array.
	 */
	protected byte[] buf;
	private int m_data_count;
	
	
public pSingleThreadByteArrayOutputStream()
{
	this(DEFAULT_CAPACITY);
}

public pSingleThreadByteArrayOutputStream(int p_size)
{
	buf = new byte[p_size];
}

/**
 * Makes room for at least p_min bytes, at least doubling the array.
 */
private void ensureCapacity(int p_min)
{
	if (p_min < 0) {
		throw new OutOfMemoryError("Byte array too large");
	}
	if (p_min > buf.length) {
		int i_size = buf.length << 1;
		buf = Arrays.copyOf(buf, i_size > p_min ? i_size : p_min);
	}
}

@Override
public void write(int p_byte)
{
	ensureCapacity(m_data_count + 1);
	buf[m_data_count++] = (byte) p_byte;
}

@Override
public void write(byte[] p_buf, int p_off, int p_len)
{
	ensureCapacity(m_data_count + p_len);
	System.arraycopy(p_buf, p_off, buf, m_data_count, p_len);
	m_data_count += p_len;
}

/**
 * Returns the number of bytes written.
 */
public int size()
{
	return m_data_count;
}

/**
 * Decodes the bytes written with the named character set.
 */
public String toString(String p_charset_name) throws UnsupportedEncodingException
{
	return new String(buf, 0, m_data_count, p_charset_name);
}

}
