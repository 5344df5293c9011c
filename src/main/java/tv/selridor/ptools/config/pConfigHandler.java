package tv.selridor.ptools.config;

import java.util.Properties;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Holds the configuration of one owner as key/value texts and reads typed values from it, falling
 * back to each property's default.
 * <p>
 * A key may contain the ${ID} placeholder, as in server.(${ID}).http.port. A lookup tries the
 * key as it is, then with ${ID} replaced by the owner's id (for a pDefaultHasID owner), then with
 * the (${ID}) segment dropped. The id is read at lookup time, because the handler is created while
 * its owner is still being built.
 */
public class pConfigHandler
{
	public static final String TRACE_PREFIX = "ConfigHandler";
	
	public static final String PLACEHOLDER_ID = "${ID}";
	
	private static final String SEGMENT_ID = "(" + PLACEHOLDER_ID + ")";
	
	private final pHasConfigHandler m_data_owner;
	
	// Properties is synchronized, so request threads can read while a setter runs.
	private final Properties m_data_values = new Properties();
	
	
/**
 * Only stores the owner: the owner may be half-built when it creates its handler.
 */
public pConfigHandler(pHasConfigHandler p_owner)
{
	m_data_owner = p_owner;
}

/**
 * Stores a value under a key, or removes it when the value is null, then lets the owner re-read
 * its settings. The key may keep the ${ID} placeholder, name the owner's id in its place, or leave
 * the (${ID}) segment out.
 */
public void setValue(String p_key, String p_value)
{
	if (p_value == null) {
		m_data_values.remove(p_key);
	}
	
	else {
		m_data_values.setProperty(p_key, p_value);
	}
	
	if (m_data_owner != null) {
		m_data_owner.readConfigHandler();
	}
}

/**
 * Returns the stored value in clear text, or the property's default, which may be null.
 */
public String getString(pConfigProperty p_property)
{
	String i_value = getStoredValue(p_property);
	
	return i_value != null ? p_property.toClearText(i_value) : p_property.getDefaultValue();
}

/**
 * Returns the stored value, or the property's default when none is stored or the stored text is
 * not an integer within the range.
 */
public int getInteger(pConfigIntegerProperty p_property)
{
	String i_value = getStoredValue(p_property);
	
	if (i_value != null) {
		try {
			return p_property.parse(i_value);
		} catch (IllegalArgumentException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Invalid value of ", p_property.getKey(), ": ", ex.getMessage(), "; using the default ", p_property.getDefaultValue());
			}
		}
	}
	
	return p_property.getDefaultInteger();
}

/**
 * Returns the stored value, or the property's default when none is stored or the stored text is
 * not a boolean word.
 */
public boolean getBoolean(pConfigBooleanProperty p_property)
{
	String i_value = getStoredValue(p_property);
	
	if (i_value != null) {
		Boolean i_result = pConfigBooleanProperty.toBoolean(i_value);
		
		if (i_result != null) {
			return i_result.booleanValue();
		}
		
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(TRACE_PREFIX, "Invalid value of ", p_property.getKey(), ": \"", i_value, "\" is not a boolean; using the default ", p_property.getDefaultValue());
		}
	}
	
	return p_property.getDefaultBoolean();
}

/**
 * Looks the key up in the order given in the class comment. Returns null when nothing is stored.
 */
private String getStoredValue(pConfigProperty p_property)
{
	String i_key = p_property.getKey();
	
	if (i_key == null) {
		return null;
	}
	
	String i_value = m_data_values.getProperty(i_key);
	
	if (i_value != null || !i_key.contains(PLACEHOLDER_ID)) {
		return i_value;
	}
	
	if (m_data_owner instanceof pDefaultHasID) {
		String i_id = ((pDefaultHasID) m_data_owner).getID();
		
		if (i_id != null) {
			i_value = m_data_values.getProperty(i_key.replace(PLACEHOLDER_ID, i_id));
			
			if (i_value != null) {
				return i_value;
			}
		}
	}
	
	// server.(${ID}).http.port becomes server.http.port.
	String i_key_no_id = i_key.replace(SEGMENT_ID + ".", "").replace("." + SEGMENT_ID, "").replace(SEGMENT_ID, "");
	
	return m_data_values.getProperty(i_key_no_id);
}

}
