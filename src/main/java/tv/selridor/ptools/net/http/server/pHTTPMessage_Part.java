/*
 * Defines a body part of a multipart message that buffers its content in memory. Every constructor
 * sets a plain-text UTF-8 Content-Type first, and the data-taking constructors then write the
 * given bytes into a lazily created ByteArrayOutputStream. Content length and content bytes both
 * come from that buffer. The part never reports itself as a stream or as a ByteBuffer, and
 * subclasses supply close().
 */
package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pUseEncoding;

public abstract class pHTTPMessage_Part extends pHTTPMessage implements pHTTPMessageBody
{
	public static final pHTTPMessage_Part[] OBJECT_EMPTY_ARRAY = new pHTTPMessage_Part[0];
	/**
	 * A shared empty part list: size is 0, contains is always false, and get returns null for any
	 * index instead of throwing.
	 */
	public static final pListUtil.pListIterator<pHTTPMessage_Part> OBJECT_EMPTY_LIST = new pListUtil.pListIterator<pHTTPMessage_Part>()
	{
		@Override
		public int size() {
			return 0;
		}

		@Override
		public pHTTPMessage_Part get(int index) {
			return null;
		}

		@Override
		public boolean contains(pHTTPMessage_Part element) {
			return false;
		}
	};
	
	/**
	 * Stays null until getOutputStream is first called; null means no content, so the length is 0
	 * and getContent gives null.
	 */
	protected ByteArrayOutputStream m_data_output;
	
	public pHTTPMessage_Part() {
		setHeaderValue(HEADER_NAME_CONTENT_TYPE, "text/plain; charset=\"UTF-8\"");
	}
	
	public pHTTPMessage_Part(String p_body) {
		// Chaining to this() makes every part start with the default Content-Type header.
		this();
		// Encodes the text as UTF-8 to match the charset in the default Content-Type; a null
		// String throws at getBytes.
		init(p_body.getBytes(pUseEncoding.CHARSET_UTF_8));
	}
	
	public pHTTPMessage_Part(byte[] p_body) {
		this();
		init(p_body);
	}
	
	private void init(byte[] p_body) 
	{
		// A null array leaves the buffer unallocated.
		if (p_body != null) 
		{
			try
			{
				getOutputStream().write(p_body);
			}
			catch (IOException ex)
			{
				// write(byte[]) declares IOException through OutputStream, so a failure is only
				// printed and the part is still constructed.
				ex.printStackTrace();
			}
		}
	}
	
	public OutputStream getOutputStream() {
		if (this.m_data_output == null)
			this.m_data_output = new ByteArrayOutputStream();
		
		return this.m_data_output;
	}
	
	public long getContentLength()
	{
		// Uses the buffered byte count, which is never negative, so the multipart length sum never
		// returns -1 because of this part's size.
		return this.m_data_output != null ? this.m_data_output.size() : 0; 
	}
	
	@Override
	public byte[] getContent()
	{
		// toByteArray returns a new copy on each call, starting at offset 0, which matches
		// getContentOffset.
		return this.m_data_output != null ? this.m_data_output.toByteArray() : null;
	}
	
	public int getContentOffset()
	{
		return 0;
	}
	
	@Override
	public ByteBuffer getByteContent()
	{
		return null;
	}
	
	public boolean isContentEncodingIdentity()
	{
		// An absent Content-Encoding header counts as identity.
		return pString.equals(getHeaderValue(LHEADER_NAME_CONTENT_ENCODING, HEADER_VALUE_CONTENT_ENCODING_IDENTITY), HEADER_VALUE_CONTENT_ENCODING_IDENTITY);
	}
	
	@Override
	public boolean isStream()
	{
		return false;
	}
	
	@Override
	public InputStream getInputStream()
	{
		return null;
	}
	
	public abstract void close();
}
