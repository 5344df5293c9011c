package tv.selridor.ptools.io;

import java.io.FileNotFoundException;

/**
 * Signals that a file or resource could not be found or opened.
 */
public class pFileNotFoundException extends FileNotFoundException
{
	private static final long serialVersionUID = 4781562354063617601L;
	
	
public pFileNotFoundException(String p_message)
{
	super(p_message);
}

public pFileNotFoundException(String p_message, Throwable p_cause)
{
	super(p_message);
	initCause(p_cause);
}

}
