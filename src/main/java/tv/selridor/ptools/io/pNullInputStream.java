package tv.selridor.ptools.io;

import java.io.InputStream;

/**
 * An input stream that is always at its end. It holds no state, so one shared instance serves as
 * the placeholder source of any stream.
 */
public class pNullInputStream extends InputStream
{
	public static final pNullInputStream DEFAULT = new pNullInputStream();
	
	
private pNullInputStream()
{
	// use DEFAULT
}

@Override
public int read()
{
	return -1;
}

@Override
public int read(byte[] p_buf, int p_off, int p_len)
{
	return p_len == 0 ? 0 : -1;
}

}
