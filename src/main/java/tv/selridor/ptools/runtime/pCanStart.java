package tv.selridor.ptools.runtime;

/**
 * Something that can be started and stopped, such as a server.
 */
public interface pCanStart
{
	
void start();

void stop();

boolean isStarted();

/**
 * True when start() would have an effect now.
 */
boolean canStart();

/**
 * True when stop() would have an effect now.
 */
boolean canStop();

}
