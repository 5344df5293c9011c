package tv.selridor.ptools.runtime;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Helpers about the running JVM.
 */
public final class pRuntime
{
	public static final String TRACE_PREFIX = "Runtime";
	
	
private pRuntime()
{
	// prevent instantiation
}

/**
 * Prints the tree of thread groups, from the root group down, to System.out: each group with its
 * threads (name, state, daemon flag and priority) and then its subgroups. It is meant for a
 * shutdown hook, so it neither blocks nor throws.
 */
public static void printThreadTree()
{
	try {
		ThreadGroup i_root = Thread.currentThread().getThreadGroup();
		
		while (i_root.getParent() != null) {
			i_root = i_root.getParent();
		}
		
		StringBuilder i_result = new StringBuilder();
		
		appendThreadGroup(i_result, i_root, "");
		
		System.out.print(i_result);
		System.out.flush();
	} catch (RuntimeException ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to print the thread tree", ex);
		}
	}
}

private static void appendThreadGroup(StringBuilder p_result, ThreadGroup p_group, String p_indent)
{
	p_result.append(p_indent).append("Thread group: ").append(p_group.getName()).append('\n');
	
	// The counts are estimates, and threads may start meanwhile: the spare slots keep most of
	// them, and enumerate drops any that do not fit.
	Thread[] i_threads = new Thread[p_group.activeCount() + 8];
	int i_count = p_group.enumerate(i_threads, false);
	
	for (int i = 0; i < i_count; i++) {
		Thread i_thread = i_threads[i];
		
		p_result.append(p_indent).append("\tThread: ").append(i_thread.getName());
		p_result.append(" (").append(i_thread.getState());
		p_result.append(i_thread.isDaemon() ? ", daemon" : "");
		p_result.append(", priority ").append(i_thread.getPriority()).append(")\n");
	}
	
	ThreadGroup[] i_groups = new ThreadGroup[p_group.activeGroupCount() + 8];
	i_count = p_group.enumerate(i_groups, false);
	
	for (int i = 0; i < i_count; i++) {
		appendThreadGroup(p_result, i_groups[i], p_indent + "\t");
	}
}

}
