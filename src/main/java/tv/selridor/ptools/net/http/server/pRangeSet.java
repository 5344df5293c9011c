/*
 * Keeps pairs of long positions in one flat array, with the first value of pair i at index 2i and
 * the last at 2i+1, and grows the array as pairs are added. countBytes sums last - first + 1 over
 * the stored pairs and throws before the sum would pass Long.MAX_VALUE. isFileWholeContent decides
 * whether a set covers a whole file.
 */
package tv.selridor.ptools.net.http.server;

import java.io.File;
import java.util.Arrays;

import tv.selridor.ptools.string.pString;

public class pRangeSet
{
    private long[] m_data_ranges = new long[4];
    private int m_data_range_count = 0;
    
    public void addRange(long p_first, long p_last)
    {
        // Past the initial four slots the array grows to exactly the length needed: with two pairs
        // stored, adding a third copies it to length 6.
        if ((m_data_range_count + 1) * 2 > m_data_ranges.length)
            m_data_ranges = Arrays.copyOf(m_data_ranges, (m_data_range_count + 1) * 2);
        
        m_data_ranges[m_data_range_count * 2] = p_first;
        m_data_ranges[m_data_range_count * 2 + 1] = p_last;
        ++m_data_range_count;
    }
    
    public long getRangeFirst(int p_index)
    {
        if (p_index < 0) return -1;
        p_index *= 2;
        return p_index < m_data_ranges.length ? m_data_ranges[p_index] : -1;
    }
    
    public long getRangeLast(int p_index)
    {
        if (p_index < 0) return -1;
        p_index = 2 * p_index + 1;
        return p_index < m_data_ranges.length ? m_data_ranges[p_index] : -1;
    }
    
    public int countRanges()
    { return m_data_range_count; }
    
    private static final String EXCEPTION_TOO_LARGE = "Sum of all ranges > ".concat(pString.toString(Long.MAX_VALUE));
    
    public long countBytes()
    {
        long i_total = 0;
        long i_first, i_last;
        for (int i = 0, i_len = m_data_range_count; i < i_len; i++)
        {
            i_first = m_data_ranges[i * 2];
            i_last = m_data_ranges[i * 2 + 1];
            
            if (i_last - i_first + 1 > Long.MAX_VALUE - i_total)
                throw new IllegalStateException(EXCEPTION_TOO_LARGE);
            i_total += i_last - i_first + 1;
        }
        return i_total;
    }
    
    /**
     * Only the count is reset; the array keeps its length and its old values.
     */
    public void clearRanges()
    { m_data_range_count = 0; }
    
    /**
     * A file of length 0 counts as whole for any set. Otherwise only a single pair starting at 0
     * counts, and its last value must be negative or at least size - 1, e.g. 0..99 for a 100-byte
     * file.
     */
    public static boolean isFileWholeContent(pRangeSet p_rangeset, File p_file)
    {
        long i_size = p_file.length();
        if (i_size < 1) return true;
        
        if (p_rangeset.countRanges() == 1)
        {
            long i_first = p_rangeset.getRangeFirst(0);
            long i_last = p_rangeset.getRangeLast(0);
            
            if (i_first == 0)
            {
                if (i_last < 0) return true;
                if (i_last >= i_size - 1) return true;
            }
        }
        return false;
    }
}
