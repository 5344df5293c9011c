package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream whose source can be swapped, so one instance can serve one connection
 * after the other. Reads into an array block until the requested length has arrived or the source
 * ends.
 */
public class pMutableBufferedInputStream extends pSingleThreadBufferedInputStream
{
	
public pMutableBufferedInputStream(InputStream p_in)
{
	super(p_in);
}

/**
 * Sets the source. Bytes still buffered from the previous source are dropped, never read from the
 * new one. The previous source is not closed.
 */
public void setInputStream(InputStream p_in)
{
	clearBuffer();
	this.in = p_in;
}

/**
 * Reads until p_len bytes have arrived or the source ends. Returns -1 only when the source ended
 * before any byte was read.
 */
@Override
public int read(byte[] p_buf, int p_off, int p_len) throws IOException
{
	int i_total = 0;
	while (i_total < p_len) {
		int n = super.read(p_buf, p_off + i_total, p_len - i_total);
		if (n < 0) {
			return i_total > 0 ? i_total : -1;
		}
		i_total += n;
	}
	return i_total;
}

}
