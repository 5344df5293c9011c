package tv.selridor.ptools.concurrent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates numbered threads with a common name prefix and daemon flag, in the thread group of the
 * thread that created the factory.
 */
public class pThreadFactory implements ThreadFactory {
	
	private final String m_data_name_prefix;
	
	private final boolean m_flag_daemon;
	
	private final ThreadGroup m_data_thread_group;
	
	private final AtomicInteger m_data_count = new AtomicInteger();
	
	public pThreadFactory(String p_name_prefix, boolean p_daemon) {
		m_data_name_prefix = p_name_prefix;
		m_flag_daemon = p_daemon;
		m_data_thread_group = Thread.currentThread().getThreadGroup();
	}
	
	/**
	 * The start of each thread name; the constructor argument by default.
	 */
	public String getNamePrefix() {
		return m_data_name_prefix;
	}
	
	/**
	 * The group of new threads.
	 */
	public ThreadGroup getThreadGroup() {
		return m_data_thread_group;
	}
	
	/**
	 * Creates a thread named getNamePrefix() followed by its number, counted from 1.
	 */
	@Override
	public Thread newThread(Runnable p_runnable) {
		final Thread i_thread = new Thread(getThreadGroup(), p_runnable, getNamePrefix() + m_data_count.incrementAndGet());
		i_thread.setDaemon(m_flag_daemon);
		return i_thread;
	}
	
}
