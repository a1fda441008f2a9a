/*
 * Adapts a BinaryObjectStorage to an InputStream. Each read asks the storage for bytes at the
 * current position and advances the position by the number read, so the bytes come out in order
 * from the start.
 */
package com.bridelin.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a BinaryObjectStorage from its start, in order.
 */
public class StorageInputStream extends InputStream
{
    public StorageInputStream(BinaryObjectStorage p_storage)
    {
        m_storage = p_storage;
    }

    public int read() throws IOException
    {
        byte[] l_one = new byte[1];
        int l_read = read(l_one, 0, 1);
        // The mask gives a value from 0 to 255, so a byte of -1 is not mistaken for the end of the
        // stream.
        return l_read <= 0 ? -1 : (l_one[0] & 0xFF);
    }

    public int read(byte[] p_bytes, int p_off, int p_len) throws IOException
    {
        if (p_len == 0)
            return 0;
        try
        {
            int l_read = m_storage.getBytes(m_position, p_bytes, p_off, p_len);
            // The storage returns 0 at the end of the data, which becomes the -1 that InputStream
            // requires.
            if (l_read <= 0)
                return -1;
            m_position += l_read;
            return l_read;
        }
        catch (InternalException l_ie)
        {
            throw new IOException("StorageInputStream:10 " + l_ie.getMessage(), l_ie);
        }
    }

    private final BinaryObjectStorage m_storage;
    private long m_position = 0;
}
