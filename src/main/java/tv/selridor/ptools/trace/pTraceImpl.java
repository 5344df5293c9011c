package tv.selridor.ptools.trace;

/**
 * A trace target that writes access-log lines through the same output as pStaticTraceImpl. One
 * instance can be shared by all threads.
 */
public class pTraceImpl implements pTrace
{
	
/**
 * Writes one line made of the concatenated parts, if info tracing is enabled.
 */
public void info(CharSequence... p_parts)
{
	if (pStaticTraceImpl.isInfoEnabled()) {
		pStaticTraceImpl.write("INFO ", p_parts);
	}
}
}
