package tv.selridor.ptools.util;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files and finds the real files behind paths that differ only in case.
 */
public final class pFileUtil
{
	
private pFileUtil()
{
	// prevent instantiation
}

/**
 * Creates a new empty file in the temporary folder.
 */
public static File createTempFile(String p_prefix, String p_suffix) throws IOException
{
	return File.createTempFile(p_prefix, p_suffix);
}

/**
 * Finds the existing file that a missing absolute path stands for when the case of its segments
 * is ignored, for example "/data/Photos/a.JPG" for "/data/photos/a.jpg". Returns the file
 * itself when it exists, is relative or has no such match, so the result is null only for a null
 * argument.
 */
public static File resolveFile(File p_file)
{
	if (p_file == null || p_file.isAbsolute() == false || p_file.exists()) {
		return p_file;
	}
	File i_parent = p_file.getParentFile();
	if (i_parent == null || (i_parent = resolveFile(i_parent)).isDirectory() == false) {
		return p_file;
	}
	String[] i_names = i_parent.list();
	if (i_names != null) {
		String i_name = p_file.getName();
		for (String i_candidate : i_names) {
			if (i_candidate.equalsIgnoreCase(i_name)) {
				return new File(i_parent, i_candidate);
			}
		}
	}
	return p_file;
}

}
