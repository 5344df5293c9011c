package tv.selridor.ptools.data;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * Base class for objects whose settings are kept in a pConfigHandler of their own.
 */
public class pComplexObject implements pHasConfigHandler {
	
	private final pConfigHandler m_handler_config = new pConfigHandler(this);
	
	public pComplexObject() {
		super();
	}
	
	@Override
	public pConfigHandler getConfigHandler() {
		return m_handler_config;
	}
	
	/**
	 * This class keeps no settings of its own, so there is nothing to re-read. Subclasses that
	 * copy settings from the handler override it.
	 */
	@Override
	public void readConfigHandler() {
	}
	
}
