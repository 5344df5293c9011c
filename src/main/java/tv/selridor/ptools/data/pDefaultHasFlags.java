package tv.selridor.ptools.data;

/**
 * Base class for objects with boolean flags, stored as bits of one int per instance. Each subclass
 * reserves the bit indexes it needs once, from a static initialiser, with
 * reserveInternalFlagIndex().
 */
public class pDefaultHasFlags {
	
	/**
	 * Static, so the counter is shared by every subclass and each reserved index is unique across
	 * all of them.
	 */
	private static int m_flags_index;
	
	private int m_data_flags = 0;
	
	/**
	 * Sets an internal flag, stored as a bit in {@link #m_data_flags}.
	 * @param p_index index of the flag's bit, from reserveInternalFlagIndex()
	 * @param p_set flag's value
	 */
	protected void setInternalFlag(int p_index, boolean p_set) {
		if (p_set) {
			// Java masks the shift count to 5 bits, so at most 32 flags are distinct.
			m_data_flags |= (1 << p_index);
		} else {
			m_data_flags &= ~(1 << p_index);
		}
	}
	
	/**
	 * Flags are false until set.
	 * @see #setInternalFlag(int, boolean)
	 */
	protected boolean getInternalFlag(int p_index) {
		return (m_data_flags & (1 << p_index)) != 0;
	}
	
	/**
	 * Gets the next free bit/flag index. Synchronized, since the static initialisers of subclasses
	 * may run in several threads at once.
	 * @see #setInternalFlag(int, boolean)
	 * @see #getInternalFlag(int)
	 */
	protected static synchronized int reserveInternalFlagIndex() {
		return m_flags_index++;
	}
	
}
