package tv.selridor.ptools.lang;

/**
 * A growable character buffer used to build text, like java.lang.StringBuilder, that can also be
 * used as a CharSequence and a pAppendable. It is not thread-safe.
 */
public class pBaseStringBuilder implements CharSequence, pAppendable
{
	private final StringBuilder m_data_buffer;
	
	
public pBaseStringBuilder()
{
	m_data_buffer = new StringBuilder();
}

public pBaseStringBuilder(int p_capacity)
{
	m_data_buffer = new StringBuilder(p_capacity);
}

public pBaseStringBuilder(String p_text)
{
	m_data_buffer = new StringBuilder(p_text);
}

/**
 * Returns p_a + p_b. p_scratch is cleared first, so the same builder can be reused for each call.
 */
public static String append(pBaseStringBuilder p_scratch, String p_a, String p_b)
{
	p_scratch.setLength(0);
	p_scratch.append(p_a);
	p_scratch.append(p_b);
	return p_scratch.toString();
}

/**
 * Appends p_text; null appends "null".
 */
public pBaseStringBuilder append(String p_text)
{
	m_data_buffer.append(p_text);
	return this;
}

@Override
public pBaseStringBuilder append(CharSequence p_text)
{
	m_data_buffer.append(p_text);
	return this;
}

/**
 * Appends the characters of p_text from p_start (inclusive) to p_end (exclusive).
 */
public pBaseStringBuilder append(CharSequence p_text, int p_start, int p_end)
{
	m_data_buffer.append(p_text, p_start, p_end);
	return this;
}

@Override
public pBaseStringBuilder append(char p_char)
{
	m_data_buffer.append(p_char);
	return this;
}

public pBaseStringBuilder append(int p_value)
{
	m_data_buffer.append(p_value);
	return this;
}

public pBaseStringBuilder append(long p_value)
{
	m_data_buffer.append(p_value);
	return this;
}

public pBaseStringBuilder append(boolean p_value)
{
	m_data_buffer.append(p_value);
	return this;
}

/**
 * Appends String.valueOf(p_value), so null appends "null".
 */
public pBaseStringBuilder append(Object p_value)
{
	m_data_buffer.append(p_value);
	return this;
}

@Override
public int length()
{
	return m_data_buffer.length();
}

@Override
public char charAt(int p_index)
{
	return m_data_buffer.charAt(p_index);
}

@Override
public CharSequence subSequence(int p_start, int p_end)
{
	return m_data_buffer.substring(p_start, p_end);
}

public String substring(int p_start, int p_end)
{
	return m_data_buffer.substring(p_start, p_end);
}

public void setLength(int p_length)
{
	m_data_buffer.setLength(p_length);
}

/**
 * Returns the content as a new String, independent of later changes to this builder.
 */
@Override
public String toString()
{
	return m_data_buffer.toString();
}
}
