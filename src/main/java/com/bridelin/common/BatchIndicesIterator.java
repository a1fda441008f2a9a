/*
 * Splits an array's index range into consecutive batches of at most a fixed size. Only the array's
 * length is read, at construction, so later changes to the array's contents do not alter the
 * batches. Each call to next returns a BatchIndices and moves the start of the following batch to
 * that batch's end.
 */
package com.bridelin.common;

import java.util.NoSuchElementException;

/**
   An utility class that allows one to walk a single array in batches.
*/
public class BatchIndicesIterator
{
    public BatchIndicesIterator(int[] l_array, int l_maxBatchSize)
    {
        m_length = l_array.length;
        m_maxBatchSize = l_maxBatchSize;
    }

    public BatchIndicesIterator(Object[] l_array, int l_maxBatchSize)
    {
        m_length = l_array.length;
        m_maxBatchSize = l_maxBatchSize;
    }

    public boolean hasNext()
    {
        return m_nextBeginIndex < m_length;
    }

    public BatchIndices next() throws NoSuchElementException
    {
        if (!hasNext())
            throw new NoSuchElementException();
        int l_beginIndex = m_nextBeginIndex;
        // With length 10 and batch size 4, this gives [0,4), [4,8) and then [8,10), where the end
        // is cut to the length. The batch size must be positive for the walk to end.
        int l_endIndex = m_nextBeginIndex + m_maxBatchSize;
        if (l_endIndex > m_length)
            l_endIndex = m_length;
        m_nextBeginIndex = l_endIndex;
        return new BatchIndices(l_beginIndex, l_endIndex);
    }

    public int getMaxBatchSize()
    {
        return m_maxBatchSize;
    }
    
    private int m_length;
    private int m_maxBatchSize;
    private int m_nextBeginIndex = 0;
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/BatchIndicesIterator.java,v 42.0 2003/12/05 01:58:13 asmith Exp $");
}
