package tv.selridor.ptools.io;

import java.io.UnsupportedEncodingException;

/**
 * Signals that a character encoding is not supported.
 */
public class pUnsupportedEncodingException extends UnsupportedEncodingException
{
	private static final long serialVersionUID = 6118425003920741853L;
	
	
public pUnsupportedEncodingException(String p_message)
{
	super(p_message);
}

}
