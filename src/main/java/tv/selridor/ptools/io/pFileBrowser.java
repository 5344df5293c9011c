package tv.selridor.ptools.io;

import java.io.File;

/**
 * A pluggable view of the file system, used by the file handler to build file objects, display
 * names, parents and folder listings. Its methods mirror those of a Swing file system view, so an
 * implementation can simply delegate to one.
 */
public interface pFileBrowser
{
	/**
	 * Returns the file object for the given path.
	 */
	public File createFileObject(String p_path);
	
	/**
	 * Returns the name of the file as the system shows it.
	 */
	public String getSystemDisplayName(File p_file);
	
	/**
	 * Returns the parent of the file, or null at the top.
	 */
	public File getParent(File p_file);
	
	public boolean isDrive(File p_file);
	
	public boolean isFileSystem(File p_file);
	
	/**
	 * Lists the folder. It may return null.
	 */
	public File[] getFiles(File p_folder);
}
