/*
 * Builds a multipart HTTP response from an ordered set of parts that share one boundary string.
 * The parts field holds nothing, a single part, or a list, and the accessors hide that difference
 * behind an index and a count. The boundary is created on first request and kept until clearParts
 * resets it. getContentLength adds up the exact body size from the boundary, each part's headers
 * and each part's content, writing each part's Content-Length header as it goes. It returns -1
 * when any part's size is unknown or its encoding is not identity.
 */
package tv.selridor.ptools.net.http.server;

import java.util.UUID;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pUUIDUtil;

public class pHTTPMessage_MultipartResponse extends pHTTPMessage_Response
{
	/**
	 * Holds null when there are no parts, a bare pHTTPMessage_Part when there is one, and a
	 * pArrayListUtil list once there are two or more.
	 */
	private Object m_data_parts;
	private String m_data_multipart_boundary;
	
	public String getMultipartBoundary()
	{
		// Made on first use and then reused, so the length calculation and any later writer see
		// the same boundary until clearParts.
		if (m_data_multipart_boundary == null)
			m_data_multipart_boundary = pStringUtil.concat("multipart_boundary_", pUUIDUtil.toString(UUID.randomUUID(), '_'));
		
		return m_data_multipart_boundary;
	}
	
	public pHTTPMessage_Part getPart(int i)
	{
		if (m_data_parts instanceof pArrayListUtil.pArrayList)
			return ((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).get(i);
		else
		{
			// In single-part mode only index 0 returns anything; every other index gives null
			// rather than an exception.
			if (i == 0)
				return m_data_parts != null ? (pHTTPMessage_Part)m_data_parts : null;
			
			return null;
		}
	}
	
	public int getPartCount()
	{
		if (m_data_parts instanceof pArrayListUtil.pArrayList)
			return ((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).size();
		else
		{
			return m_data_parts != null ? 1 : 0;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addPart(pHTTPMessage_Part p_part)
	{
		// Null parts are dropped, so the count only ever includes real parts.
		if (p_part == null)
			return;
		
		if (m_data_parts instanceof pArrayListUtil.pArrayList)
			((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).add(p_part);
		else
		{
			// The first part is stored bare; the second promotes storage to a list that holds the
			// earlier part first, which keeps the order of adds.
			if (m_data_parts == null)
				m_data_parts = p_part;
			else
			{
				pHTTPMessage_Part i_first = (pHTTPMessage_Part)m_data_parts;
				m_data_parts = new pArrayListUtil.pOptimizedArrayList<pHTTPMessage_Part>();
				((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).add(i_first);
				((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).add(p_part);
			}
		}
	}
	
	public void clearParts()
	{
		if (m_data_parts instanceof pArrayListUtil.pArrayList)
			((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).clear();
		else if (m_data_parts instanceof pArrayListUtil.pOptimizedArrayList)
			((pArrayListUtil.pArrayList<pHTTPMessage_Part>)m_data_parts).clear();
		else
			m_data_parts = null;
		
		// Clearing the boundary makes the next getMultipartBoundary call generate a fresh one for
		// the new set of parts.
		m_data_multipart_boundary = null;
	}
	
	@Override
	public void close()
	{
		// Calls clear() on every part but leaves the parts attached, so getPartCount is unchanged
		// afterwards.
		int i_len = getPartCount();
		
		for (int i = 0; i < i_len; i++)
		{
			getPart(i).clear();
		}
	}
	
	@Override
	public long getContentLength()
	{
		if (getPartCount() > 0)
		{
			// Getting the boundary here creates it if needed, fixing its length for this sum.
			String i_boundary = getMultipartBoundary();
			// Counts the boundary plus 4 once for the whole body, and boundary plus 8 again for
			// each part.
			long total = i_boundary.length() + 4;
			
			int i_len = getPartCount();
			
			for (int p = 0; p < i_len; p++)
			{
				pHTTPMessage_Part i_part = getPart(p);
				
				// One part of unknown size makes the whole body size unknown; parts checked
				// earlier in the loop have already had their Content-Length set.
				if (i_part.getContentLength() < 0)
					return -1;
				
				// This must run before the header loop below, so the new Content-Length header is
				// counted in the total.
				i_part.setHeaderValue(HEADER_NAME_CONTENT_LENGTH, pString.toString(i_part.getContentLength()));
				
				if (!pString.equals(i_part.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_ENCODING, HEADER_VALUE_CONTENT_ENCODING_IDENTITY), HEADER_VALUE_CONTENT_ENCODING_IDENTITY))
					return -1;
				
				// Example with boundary length B and one 100-byte part whose only headers are
				// Content-Type (12 + 4 + 27 = 43) and Content-Length "100" (14 + 4 + 3 = 21):
				// total = (B + 4) + (B + 8) + 100 + 43 + 21 = 2B + 176.
				total += i_boundary.length() + 8;
				total += i_part.getContentLength();
				
				int len = i_part.getHeaderCount();
								
				for (int i = 0; i < len; i++)
				{
					// header = NAME + ':' + SPACE + VALUE + CRLF
					CharSequence i_name = i_part.getHeaderName(i);
					// Values are trimmed before counting, but names are counted as stored.
					total += i_name.length() + 4 + i_part.getHeaderValue(i).trim().length();
				}
			}
			
			return total;
		}
		
		// With no parts, the response is sized as an ordinary response by the superclass.
		return super.getContentLength();
	}
}
