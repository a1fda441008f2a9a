/*
 * Fixed-capacity in-memory byte buffer that BinaryObjectCache stores per blob and fills through
 * the OutputStream interface. The whole buffer is allocated at construction from the file size,
 * truncated to int. m_currentSize tracks how much has been written, against the capacity getSize
 * reports. Holders register with setUsing and setFinished, and the cache will not evict an entry
 * while any are registered. setErrored makes the next cache find drop the entry.
 */
package com.bridelin.fileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class BinaryObjectCacheEntry extends OutputStream
{

    public BinaryObjectCacheEntry(long p_fileSize)
    {
        m_size = (int) p_fileSize;
        m_bytes = new byte[m_size];
    }

    public synchronized void setUsing(Object p_lockObject)
    {
        m_usedBy.put(p_lockObject, p_lockObject);
    }

    public synchronized void setFinished(Object p_lockObject)
    {
        m_usedBy.remove(p_lockObject);
    }

    public boolean isUsed()
    {
        return ! m_usedBy.isEmpty();
    }

    public byte[] getBytes()
    {
        return m_bytes;
    }

    public long getSize()
    {
        return m_size;
    }

    public long getCurrentSize()
    {
        return m_currentSize;
    }

    public boolean isErrored()
    {
        return m_errored;
    }

    public void setErrored()
    {
        m_errored = true;
    }

    /**
     * Appends at the current fill position; start and length are cast to int, and writing past
     * capacity makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public synchronized void write(byte[] p_bytes, long p_start, long p_length)
    {
        System.arraycopy(p_bytes,(int)p_start,m_bytes,m_currentSize,(int)p_length);
        m_currentSize += (int)p_length;
    }
    /**
     * Unlike the array write, this single-byte write is not synchronized.
     */
    public void write(int b) throws IOException
    {
        m_bytes[m_currentSize] = (byte)b;
        m_currentSize++;
    }

    private int m_currentSize = 0;
    private int m_size = 0;
    private byte[] m_bytes;

    private Hashtable m_usedBy = new Hashtable(5);
    private boolean m_errored = false;
    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/BinaryObjectCacheEntry.java,v 42.0 2003/12/05 01:58:17 devuser3 Exp $");
}
