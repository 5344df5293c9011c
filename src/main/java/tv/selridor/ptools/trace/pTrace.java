package tv.selridor.ptools.trace;

/**
 * The type of a configurable trace target, such as the access log of a server.
 */
public interface pTrace
{
}
