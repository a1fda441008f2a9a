/*
 * Adapts a BinaryObjectStorage to an OutputStream. Writes gather in a buffer of the storage's
 * preferred size, and flush sends the buffered bytes to putBytes at the current position and then
 * advances it. Blocks therefore reach the storage in order from offset 0.
 */
package com.bridelin.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a BinaryObjectStorage from its start, in order, in blocks of the storage's preferred
 * size.
 */
public class StorageOutputStream extends OutputStream
{
    public StorageOutputStream(BinaryObjectStorage p_storage)
    {
        m_storage = p_storage;
        m_buffer = new byte[p_storage.getPreferredByteArraySize()];
    }

    public void write(int p_byte) throws IOException
    {
        // The buffer is flushed only when full and another byte arrives, so a full buffer may wait
        // for the next write or close.
        if (m_count == m_buffer.length)
            flush();
        m_buffer[m_count++] = (byte) p_byte;
    }

    public void write(byte[] p_bytes, int p_off, int p_len) throws IOException
    {
        while (p_len > 0)
        {
            if (m_count == m_buffer.length)
                flush();
            int l_n = Math.min(p_len, m_buffer.length - m_count);
            System.arraycopy(p_bytes, p_off, m_buffer, m_count, l_n);
            m_count += l_n;
            p_off += l_n;
            p_len -= l_n;
        }
    }

    public void flush() throws IOException
    {
        if (m_count == 0)
            return;
        // putBytes writes its whole array, so only the filled part of the buffer is copied.
        byte[] l_bytes = new byte[m_count];
        System.arraycopy(m_buffer, 0, l_bytes, 0, m_count);
        try
        {
            m_storage.putBytes(m_position, l_bytes);
        }
        catch (InternalException l_ie)
        {
            throw new IOException("StorageOutputStream:10 " + l_ie.getMessage(), l_ie);
        }
        // The position and count change only after putBytes succeeds, so a flush that fails sends
        // the same block at the same offset if flush is called again.
        m_position += m_count;
        m_count = 0;
    }

    public void close() throws IOException
    {
        // Sends the last partial block; the stream holds no other resource.
        flush();
    }

    private final BinaryObjectStorage m_storage;
    private final byte[] m_buffer;
    private int m_count = 0;
    private long m_position = 0;
}
