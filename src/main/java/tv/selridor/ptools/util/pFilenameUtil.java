package tv.selridor.ptools.util;

import java.io.File;
import java.util.Comparator;

/**
 * Helpers for file names and paths: base names, extensions, safe names and file orderings.
 */
public final class pFilenameUtil
{
	/**
	 * Orders files by name, ignoring case first. It holds no state, so it may be shared by
	 * threads and used by parallel sorts.
	 */
	public static final Comparator<File> COMPARATOR_FILE = (p_a, p_b) -> compareNames(p_a.getName(), p_b.getName());
	
	/**
	 * Orders folders before files, and each group by name as COMPARATOR_FILE does.
	 */
	public static final Comparator<File> COMPARATOR_FOLDER_FILENAME = (p_a, p_b) -> {
		boolean i_folder_a = p_a.isDirectory();
		if (i_folder_a != p_b.isDirectory()) {
			return i_folder_a ? -1 : 1;
		}
		return compareNames(p_a.getName(), p_b.getName());
	};
	
	/**
	 * Characters that file systems reserve, replaced by toFilename.
	 */
	private static final String RESERVED_CHARACTERS = "/\\:*?\"<>|";
	
	
private pFilenameUtil()
{
	// prevent instantiation
}

/**
 * Compares ignoring case, and names equal but for case by their exact characters, so the order is
 * total.
 */
private static int compareNames(String p_a, String p_b)
{
	int i_result = String.CASE_INSENSITIVE_ORDER.compare(p_a, p_b);
	return i_result != 0 ? i_result : p_a.compareTo(p_b);
}

/**
 * Tells whether the file is a Windows shell object, whose path or name starts with "::", such as
 * "::{GUID}".
 */
public static boolean isWindowsObject(File p_file)
{
	return p_file.getPath().startsWith("::") || p_file.getName().startsWith("::");
}

/**
 * Tells whether the path is a drive root, such as "C:\", "C:/" or "C:".
 */
public static boolean isWindowsDrive(String p_path)
{
	int i_length = p_path.length();
	if (i_length < 2 || i_length > 3 || p_path.charAt(1) != ':') {
		return false;
	}
	char c = p_path.charAt(0);
	if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
		return false;
	}
	return i_length == 2 || p_path.charAt(2) == '\\' || p_path.charAt(2) == '/';
}

/**
 * Returns the index just past the last '/' or '\', or 0 if there is none.
 */
public static int indexOfBasename(String p_path)
{
	return indexOfBasename(p_path, 0, p_path.length());
}

/**
 * Returns the index just past the last '/' or '\' in [p_start, p_end), or p_start if there is
 * none.
 */
public static int indexOfBasename(String p_path, int p_start, int p_end)
{
	for (int i = p_end - 1; i >= p_start; i--) {
		char c = p_path.charAt(i);
		if (c == '/' || c == '\\') {
			return i + 1;
		}
	}
	return p_start;
}

/**
 * Makes a safe file name of [p_start, p_end) of p_text. Control characters and the characters
 * that file systems reserve are replaced by p_replacement, and so are the dots of the names "."
 * and "..", so the result never leaves the folder it is used in.
 */
public static String toFilename(String p_text, int p_start, int p_end, char p_replacement)
{
	StringBuilder i_result = new StringBuilder(Math.max(0, p_end - p_start));
	for (int i = p_start; i < p_end; i++) {
		char c = p_text.charAt(i);
		if (c < 0x20 || c == 0x7f || RESERVED_CHARACTERS.indexOf(c) >= 0) {
			c = p_replacement;
		}
		i_result.append(c);
	}
	String i_name = i_result.toString();
	if (i_name.equals(".") || i_name.equals("..")) {
		i_name = i_name.replace('.', p_replacement);
	}
	return i_name;
}

/**
 * Returns p_prefix, the file name and p_suffix, for a quoted header parameter. In the name, '"'
 * and '\' are escaped with '\', and control characters, such as CR, LF and NUL, are replaced by
 * '_'.
 */
public static CharSequence getName(String p_prefix, File p_file, String p_suffix)
{
	String i_name = p_file.getName();
	StringBuilder i_result = new StringBuilder(p_prefix.length() + i_name.length() + p_suffix.length() + 4);
	i_result.append(p_prefix);
	for (int i = 0; i < i_name.length(); i++) {
		char c = i_name.charAt(i);
		if (c == '"' || c == '\\') {
			i_result.append('\\');
		} else if (c < 0x20 || c == 0x7f) {
			c = '_';
		}
		i_result.append(c);
	}
	i_result.append(p_suffix);
	return i_result;
}

/**
 * Returns the index of the dot that starts the extension of the last path segment, or -1 when it
 * has none. A leading dot, as in ".profile", does not start an extension.
 */
public static int indexOfExtension(String p_path)
{
	int i_dot = p_path.lastIndexOf('.');
	return i_dot > indexOfBasename(p_path) ? i_dot : -1;
}

/**
 * Tells whether the file name ends with the extension, ignoring case.
 */
public static boolean extensionMatches(File p_file, String p_ext)
{
	return extensionMatches(p_file.getName(), p_ext);
}

/**
 * Tells whether the path ends with the extension, ignoring case. The extension may be given with
 * or without its leading dot, as ".txt" or "txt".
 */
public static boolean extensionMatches(String p_path, String p_ext)
{
	int i_start = p_path.length() - p_ext.length();
	if (p_ext.startsWith(".") == false) {
		if (i_start < 1 || p_path.charAt(i_start - 1) != '.') {
			return false;
		}
	}
	return i_start >= 0 && p_path.regionMatches(true, i_start, p_ext, 0, p_ext.length());
}

}
