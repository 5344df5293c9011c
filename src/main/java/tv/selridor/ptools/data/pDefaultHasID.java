package tv.selridor.ptools.data;

/**
 * Base class for objects with flags that are known by an id, given when they are created.
 */
public class pDefaultHasID extends pDefaultHasFlags {
	
	private final String m_data_id;
	
	public pDefaultHasID(String p_id) {
		m_data_id = p_id;
	}
	
	public String getID() {
		return m_data_id;
	}
	
}
