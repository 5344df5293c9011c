package tv.selridor.ptools.io;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it. It holds no state, so one shared
 * instance serves as the placeholder target of any stream.
 */
public class pNullOutputStream extends OutputStream
{
	public static final pNullOutputStream DEFAULT = new pNullOutputStream();
	
	
private pNullOutputStream()
{
	// use DEFAULT
}

@Override
public void write(int p_byte)
{
	// discarded
}

@Override
public void write(byte[] p_buf, int p_off, int p_len)
{
	// discarded
}

}
