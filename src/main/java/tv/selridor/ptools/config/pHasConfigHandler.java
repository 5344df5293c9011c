package tv.selridor.ptools.config;

/**
 * An object whose settings come from its own pConfigHandler.
 */
public interface pHasConfigHandler
{
	
/**
 * Returns the handler that holds this object's configuration.
 */
pConfigHandler getConfigHandler();

/**
 * Re-reads the settings the object keeps from its handler, after the configuration changed.
 */
void readConfigHandler();

}
