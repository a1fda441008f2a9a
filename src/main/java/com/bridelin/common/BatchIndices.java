/*
 * Holds one batch's index range from BatchIndicesIterator. The end index is exclusive, so begin 4
 * and end 8 cover indices 4 to 7.
 */
package com.bridelin.common;

/**
   A utility class that represents a batch of indices in an array.
*/
public class BatchIndices
{
    public BatchIndices(int l_beginIndex, int l_endIndex)
    {
        m_beginIndex = l_beginIndex;
        m_endIndex = l_endIndex;
    }

    public int beginIndex()
    {
        return m_beginIndex;
    }

    public int endIndex()
    {
        return m_endIndex;
    }

    /**
     * Set once in the constructor and never changed.
     */
    private int m_beginIndex;
    private int m_endIndex;
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/BatchIndices.java,v 42.0 2003/12/05 01:58:13 asmith Exp $");
}
