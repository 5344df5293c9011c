package tv.selridor.ptools.string;

/**
 * Tests strings against a pattern.
 */
public interface pStringMatcher
{
	boolean matches(String p_s);
}
