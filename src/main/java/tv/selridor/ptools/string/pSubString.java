package tv.selridor.ptools.string;

/**
 * A view of the range [start, end) of another character sequence, without copying. The view can
 * be moved to another range with init(). When the source is a mutable builder, the view follows
 * its later changes.
 */
public class pSubString implements CharSequence
{
	private CharSequence m_data_value;
	private int m_data_start;
	private int m_data_end;
	
	
	public pSubString(String p_s, int p_start, int p_end)
	{
		init(p_s, p_start, p_end);
	}
	
	/**
	 * Points the view at p_s[start, end).
	 */
	public void init(CharSequence p_s, int p_start, int p_end)
	{
		m_data_value = p_s;
		m_data_start = p_start;
		m_data_end = p_end;
	}
	
	@Override
	public int length()
	{
		return m_data_end - m_data_start;
	}
	
	@Override
	public char charAt(int p_index)
	{
		if (p_index < 0 || p_index >= m_data_end - m_data_start) {
			throw new IndexOutOfBoundsException("index " + p_index + ", length " + (m_data_end - m_data_start));
		}
		return m_data_value.charAt(m_data_start + p_index);
	}
	
	@Override
	public CharSequence subSequence(int p_start, int p_end)
	{
		if (p_start < 0 || p_end > m_data_end - m_data_start || p_start > p_end) {
			throw new IndexOutOfBoundsException("range [" + p_start + ", " + p_end + "), length " + (m_data_end - m_data_start));
		}
		return m_data_value.subSequence(m_data_start + p_start, m_data_start + p_end).toString();
	}
	
	@Override
	public String toString()
	{
		return m_data_value.subSequence(m_data_start, m_data_end).toString();
	}
	
	/**
	 * Equal to a String or another pSubString with the same characters.
	 */
	@Override
	public boolean equals(Object p_obj)
	{
		if (p_obj == this) {
			return true;
		}
		if (!(p_obj instanceof String || p_obj instanceof pSubString)) {
			return false;
		}
		CharSequence i_other = (CharSequence) p_obj;
		int i_len = m_data_end - m_data_start;
		if (i_other.length() != i_len) {
			return false;
		}
		for (int i = 0; i < i_len; i++) {
			if (m_data_value.charAt(m_data_start + i) != i_other.charAt(i)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The same value as String.hashCode() of the content.
	 */
	@Override
	public int hashCode()
	{
		int h = 0;
		for (int i = m_data_start; i < m_data_end; i++) {
			h = 31 * h + m_data_value.charAt(i);
		}
		return h;
	}
}
