package tv.selridor.ptools.io.filter;

import java.io.File;

/**
 * A file whose served content starts at an offset, skipping a leading part of the physical file.
 * Its length is the length of that content.
 */
public class pTrimmedContentFile extends File
{
	private static final long serialVersionUID = -3705284669165219547L;
	
	private final long m_data_offset_start;
	
	
public pTrimmedContentFile(String p_path, long p_offset_start)
{
	super(p_path);
	m_data_offset_start = p_offset_start;
}

/**
 * Returns the byte offset where the content starts.
 */
public long getOffsetStart()
{
	return m_data_offset_start;
}

/**
 * Returns the physical length less the start offset, or 0 when the file is missing or shorter.
 */
@Override
public long length()
{
	return Math.max(0L, super.length() - m_data_offset_start);
}

}
