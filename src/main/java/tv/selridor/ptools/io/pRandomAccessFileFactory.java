package tv.selridor.ptools.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens files for ranged reading. It lets the file handler read through another source than a
 * plain RandomAccessFile.
 */
public interface pRandomAccessFileFactory
{
	/**
	 * Opens the file with the given mode, such as "r". The caller seeks, reads and closes it.
	 */
	public RandomAccessFile newInstance(File p_file, String p_mode) throws IOException;
}
