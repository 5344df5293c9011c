package tv.selridor.ptools.unix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers in the manner of the usual shell commands: check, read, write and copy whole
 * files.
 */
public final class pUnix
{
	
private pUnix()
{
	// prevent instantiation
}

/**
 * Throws when the file is null or does not exist.
 */
public static void checkFileExists(File p_file) throws FileNotFoundException
{
	if (p_file == null) {
		throw new FileNotFoundException("No file given");
	}
	
	if (!p_file.exists()) {
		throw new FileNotFoundException("File not found: " + p_file.getAbsolutePath());
	}
}

/**
 * Reads the whole file as UTF-8 text.
 */
public static String readTextFile(File p_file) throws IOException
{
	try (FileInputStream i_in = new FileInputStream(p_file)) {
		return new String(i_in.readAllBytes(), StandardCharsets.UTF_8);
	}
}

/**
 * Copies the rest of the stream into the file, which is created or truncated. The stream is not
 * closed: it belongs to the caller.
 */
public static void writeFile(InputStream p_in, File p_file) throws IOException
{
	try (FileOutputStream i_out = new FileOutputStream(p_file)) {
		p_in.transferTo(i_out);
	}
}

/**
 * Writes p_length bytes of the buffer, from p_offset, into the file, which is created or
 * truncated.
 */
public static void writeFile(byte[] p_buffer, int p_offset, int p_length, File p_file) throws IOException
{
	try (FileOutputStream i_out = new FileOutputStream(p_file)) {
		i_out.write(p_buffer, p_offset, p_length);
	}
}

/**
 * Writes the whole file to the stream and flushes it. The stream is not closed: it belongs to the
 * caller.
 */
public static void copyFile(File p_file, OutputStream p_out) throws IOException
{
	try (FileInputStream i_in = new FileInputStream(p_file)) {
		i_in.transferTo(p_out);
	}
	
	p_out.flush();
}

}
