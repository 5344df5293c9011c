package tv.selridor.ptools.lang;

/**
 * A target that text can be appended to. Unlike java.lang.Appendable, its methods throw no
 * IOException, because the targets are in-memory builders.
 */
public interface pAppendable
{
	/**
	 * Appends the characters of p_text; null appends "null".
	 */
	pAppendable append(CharSequence p_text);
	
	pAppendable append(char p_char);
}
