package tv.selridor.ptools.util;

/**
 * Implemented by objects that can be switched on and off.
 */
public interface pCanEnable {
	
	boolean isEnabled();
	
	void setEnabled(boolean p_set);
	
}
