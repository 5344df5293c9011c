package tv.selridor.ptools.lang;

/**
 * A pBaseStringBuilder whose hash code follows its content, so it can stand in for a String with
 * the same text where hash codes are compared.
 */
public class pStringBuilder extends pBaseStringBuilder
{
	
public pStringBuilder()
{
	super();
}

public pStringBuilder(int p_capacity)
{
	super(p_capacity);
}

/**
 * Returns the same value as toString().hashCode(), without creating the String.
 */
@Override
public int hashCode()
{
	int i_hash = 0;
	for (int i = 0, i_len = length(); i < i_len; i++) {
		i_hash = 31 * i_hash + charAt(i);
	}
	return i_hash;
}
}
