package tv.selridor.ptools.net.util;

import java.net.URLConnection;

import tv.selridor.ptools.string.pString;

public class pURLConnectionUtil
{
	
private pURLConnectionUtil()
{
	// prevent instantiation
}

/**
 * returns the value of the response header with the given name,
 * header names are compared case insensitive
 * 
 * @param p_c
 *  connection or <b>null</b>
 * @param p_name
 *  header name
 * @return
 *  header value or <b>null</b>
 */
public static String getResponseHeader(
	URLConnection	p_c,
	String			p_name
	)
{
	if (p_c == null) {
		return null;
	}
	
	// Header entries are scanned by index in the order the connection returns them. The first name
	// that matches wins when a header repeats.
	int i_index = 0;
	
	for(;;)
	{
		String	i_name = p_c.getHeaderFieldKey(i_index);
		
		// Without a valid key, index 0 may still hold the status line. Only an entry that also has
		// no value ends the scan.
		if (!pString.isValid(i_name))
		{
			// entries without a key (e.g. the HTTP status line) are skipped, no value marks the end
			if (p_c.getHeaderField(i_index) == null)
			{
				return null;
			}
		}
		else if (i_name.equalsIgnoreCase(p_name))
		{
			return p_c.getHeaderField(i_index);
		}
		
		++i_index;
	}
}

}
