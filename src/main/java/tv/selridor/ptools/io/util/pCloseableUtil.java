package tv.selridor.ptools.io.util;

import java.io.Closeable;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Closes streams, sockets and other resources from finally blocks and from methods that may not
 * throw.
 */
public final class pCloseableUtil
{
	public static final String TRACE_PREFIX = "CloseableUtil";
	
	
private pCloseableUtil()
{
	// prevent instantiation
}

/**
 * Closes p_closeable, if it is not null. It never throws: a failure is traced together with the
 * context parts, which tell what was being closed.
 */
public static void close(Closeable p_closeable, Object... p_context)
{
	if (p_closeable == null) {
		return;
	}
	try {
		p_closeable.close();
	} catch (Exception ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			int i_count = p_context == null ? 0 : p_context.length;
			Object[] i_parts = new Object[i_count + 3];
			i_parts[0] = TRACE_PREFIX;
			i_parts[1] = ": Failed to close ";
			if (i_count > 0) {
				System.arraycopy(p_context, 0, i_parts, 2, i_count);
			}
			i_parts[i_count + 2] = ex;
			pStaticTraceImpl.error(i_parts);
		}
	}
}

}
