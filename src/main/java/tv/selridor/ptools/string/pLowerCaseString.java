package tv.selridor.ptools.string;

import java.util.Locale;

/**
 * A string kept in lower case, used for header names. Equality and hash code follow the text,
 * so instances work as map keys; the hash code is the one of the lower-case String.
 */
public class pLowerCaseString implements CharSequence
{
	private final String m_data_value;
	
	
	public pLowerCaseString(String p_value)
	{
		m_data_value = p_value.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * The lower-case text of p_name as a String, so it can be compared with String keys. A
	 * pLowerCaseString gives its own text without copying; null gives null.
	 */
	public static CharSequence toLowerCaseCharSequence(CharSequence p_name)
	{
		if (p_name == null) {
			return null;
		}
		if (p_name instanceof pLowerCaseString) {
			return ((pLowerCaseString) p_name).m_data_value;
		}
		return p_name.toString().toLowerCase(Locale.ROOT);
	}
	
	@Override
	public int length()
	{
		return m_data_value.length();
	}
	
	@Override
	public char charAt(int p_index)
	{
		return m_data_value.charAt(p_index);
	}
	
	@Override
	public CharSequence subSequence(int p_start, int p_end)
	{
		return m_data_value.subSequence(p_start, p_end);
	}
	
	@Override
	public String toString()
	{
		return m_data_value;
	}
	
	/**
	 * Equal to any pLowerCaseString (or subclass) with the same text.
	 */
	@Override
	public boolean equals(Object p_obj)
	{
		return p_obj == this || (p_obj instanceof pLowerCaseString && m_data_value.equals(((pLowerCaseString) p_obj).m_data_value));
	}
	
	@Override
	public int hashCode()
	{
		return m_data_value.hashCode();
	}
}
