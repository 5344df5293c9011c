/*
 * An IOException subtype built from a message alone or with a cause, which getCause() then
 * returns.
 */
package tv.selridor.ptools.io;

import java.io.IOException;

/**
 * Signals a failed input or output operation.
 */
public class pIOException extends IOException
{
	private static final long serialVersionUID = -2270315416813367394L;
	
	
public pIOException(String p_message)
{
	super(p_message);
}

public pIOException(String p_message, Throwable p_cause)
{
	// IOException accepts the cause in its constructor, so no initCause() call is needed here.
	super(p_message, p_cause);
}

}
