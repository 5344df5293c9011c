package tv.selridor.ptools.net.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * http objects to be cached dynamically on first access 
 */
public class pHTTPCachedObject 
implements pHasLastModified, pString.pHasJSONString
{
	/**
	 * Sole basis of equals and hashCode, so it must not be null.
	 */
	private final String	m_data_uri;
	private final Object	m_data_object;
	
	/**
	 * -1 means unset; lastModified then falls back to the cached object.
	 */
	private long 			m_data_lastmodified		= -1;
	
	
public pHTTPCachedObject(
	String		p_uri,
	Object		p_object
	)
{
	m_data_uri		= p_uri;
	m_data_object	= p_object;
}

public pHTTPCachedObject(
	pHTTPMessage_Request	p_request,
	Object					p_object
	)
{
	// p_request must not be null.
	m_data_uri		= p_request.getURI();
	m_data_object	= p_object;
}

/**
 * returns the URI used to access tha cached object
 * @return	URI
 */
public String getURI()
{
	return m_data_uri;
}

/**
 * returns the object cached.
 * @return  object
 */
public Object getObject()
{
	return m_data_object;
}

public void setLasModified(
	long						p_modified
	)
{
	m_data_lastmodified = p_modified;
}

public void addLastModified(
	pHasLastModified			p_modified
	)
{
	// Stores whatever maxLastModified returns for this object and p_modified. Afterwards the value
	// counts as explicitly set, so the object's own value is no longer consulted.
	setLasModified(pDefaultHasLastModified.maxLastModified(this, p_modified));
}

public int hashCode()
{
	return m_data_uri.hashCode();
}

/**
 * Equality depends only on the URI: two entries for the same URI are equal even when their objects
 * differ, which makes them collide in hash-based collections.
 */
public boolean equals(Object obj)
{
	if (obj instanceof pHTTPCachedObject)
	{
		return ((pHTTPCachedObject)obj).getURI().equals(getURI());
	}
	
	// Anything that is not a pHTTPCachedObject falls back to identity comparison.
	return super.equals(obj);
}

/**
 * returns the URI used to access tha cached object
 * @return	URI
 */
public String toString()
{
	return m_data_uri;
}

/**
 * @return	the explicitly set value if set, else the one of the cached object, else 0
 */
public long lastModified()
{
	// An explicit 0 counts as set and hides the object's own timestamp.
	if (m_data_lastmodified > -1)
	{
		return m_data_lastmodified;
	}
	
	Object	i_obj = getObject();
	
	if (i_obj instanceof pHasLastModified)
	{
		return ((pHasLastModified)i_obj).lastModified();
	}
	else
	{
		return 0;
	}
}

/**
 * sets updated timestamp
 */
public void updated()
{
	m_data_lastmodified = System.currentTimeMillis();
}

public String toJSONString()
{
	pJSONObjectBuilder	i_result = new pJSONObjectBuilder();
	
	append(i_result);
	
	return i_result.toJSONString();
}

public void append(
	pJSONObjectBuilder	p_builder
	)
{
	p_builder.addMember("uri", getURI());
	p_builder.addMember("object", getObject());
	
	// The "updated" member is left out when the time is 0, which includes the case where nothing
	// is known.
	if (lastModified() > 0)
	{
		p_builder.addDateMember("updated", lastModified());
	}
}

}
