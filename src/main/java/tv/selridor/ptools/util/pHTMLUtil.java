package tv.selridor.ptools.util;

/**
 * Escapes text for HTML pages.
 */
public final class pHTMLUtil
{
	
private pHTMLUtil()
{
	// prevent instantiation
}

/**
 * Escapes '&', '<', '>', '"' and '\'' as character references, so the text is safe in element
 * content and in quoted attributes. Other characters are kept as they are. Text without such
 * characters is returned itself.
 */
public static CharSequence toHTML(String p_text)
{
	StringBuilder i_result = null;
	int i_length = p_text.length();
	for (int i = 0; i < i_length; i++) {
		String i_entity;
		switch (p_text.charAt(i)) {
			case '&': i_entity = "&amp;"; break;
			case '<': i_entity = "&lt;"; break;
			case '>': i_entity = "&gt;"; break;
			case '"': i_entity = "&quot;"; break;
			case '\'': i_entity = "&#39;"; break;
			default:
				if (i_result != null) {
					i_result.append(p_text.charAt(i));
				}
				continue;
		}
		if (i_result == null) {
			i_result = new StringBuilder(i_length + 16);
			i_result.append(p_text, 0, i);
		}
		i_result.append(i_entity);
	}
	return i_result != null ? i_result : p_text;
}

}
