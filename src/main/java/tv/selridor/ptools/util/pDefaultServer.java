package tv.selridor.ptools.util;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Base for servers with a start/stop lifecycle. Subclasses do the work in startImpl() and
 * stopImpl(); this class keeps the state and the start time, and tells the ChangeListeners after
 * each start and stop.
 */
public abstract class pDefaultServer implements pObject.pCanDispose {
	
	private final String m_data_name;
	
	/**
	 * Volatile, since other threads ask isStarted() while the server starts or stops.
	 */
	private volatile boolean m_flag_started = false;
	
	private volatile long m_data_date_started = 0;
	
	private final CopyOnWriteArrayList<ChangeListener> m_data_listeners = new CopyOnWriteArrayList<ChangeListener>();
	
	public pDefaultServer(String p_name) {
		m_data_name = p_name;
	}
	
	public String getName() {
		return m_data_name;
	}
	
	/**
	 * Called by start() before the start time is recorded and before startImpl().
	 */
	protected void preStart() {
	}
	
	protected abstract void startImpl();
	
	protected abstract void stopImpl();
	
	/**
	 * Starts the server unless it is started already. The start time is recorded and the server
	 * marked as started before startImpl() runs, so startImpl() can read getDateStarted().
	 */
	public void start() {
		synchronized (this) {
			if (m_flag_started) {
				return;
			}
			preStart();
			m_data_date_started = System.currentTimeMillis();
			m_flag_started = true;
			startImpl();
		}
		fireStateChanged();
	}
	
	/**
	 * Stops the server. Does nothing if it is not started.
	 */
	public void stop() {
		synchronized (this) {
			if (!m_flag_started) {
				return;
			}
			stopImpl();
			m_flag_started = false;
		}
		fireStateChanged();
	}
	
	public boolean isStarted() {
		return m_flag_started;
	}
	
	/**
	 * The time of the last start in milliseconds since the epoch, or 0 before the first start.
	 */
	public long getDateStarted() {
		return m_data_date_started;
	}
	
	public void addChangeListener(ChangeListener p_listener) {
		if (p_listener != null) {
			m_data_listeners.addIfAbsent(p_listener);
		}
	}
	
	public void removeChangeListener(ChangeListener p_listener) {
		m_data_listeners.remove(p_listener);
	}
	
	/**
	 * Releases the listeners. The server is not stopped.
	 */
	@Override
	public void dispose() {
		m_data_listeners.clear();
	}
	
	/**
	 * A failing listener is traced and does not keep the others from being told.
	 */
	private void fireStateChanged() {
		final ChangeEvent i_event = new ChangeEvent(this);
		for (ChangeListener i_listener : m_data_listeners) {
			try {
				i_listener.stateChanged(i_event);
			} catch (RuntimeException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(getName(), "Failed to notify change listener", ex);
				}
			}
		}
	}
	
}
