package com.bridelin.common;

import com.bridelin.fileSystem.ByteWritingException;

import java.io.OutputStream;

public abstract class BinaryObjectStorage
{
    /**
     * These fields are not final, but PREFERRED_ARRAY_SIZE is computed once at class
     * initialization (7 * 8000 = 56000). Changing BLOCK_SIZE or WRITE_BLOCKS later does not update
     * it.
     */
    protected static int BLOCK_SIZE = 8000;
    
    protected static int WRITE_BLOCKS = 7;
    
    protected static int PREFERRED_ARRAY_SIZE = WRITE_BLOCKS * BLOCK_SIZE;

    /** Determines if object already exists in storage mechanism */
    public abstract boolean exists() throws InternalException;

    /** Determines the size of the object */
    public abstract long getSize() throws InternalException;

    /** Should be called before getBytes() */
    public void openBinaryObjectForRead(int p_blobID) throws InternalException
    { m_blobOpen = true; }

    /** Should be called after getBytes() */
    public void closeBinaryObjectAfterRead() throws InternalException
    { m_blobOpen = false; }

    /**
     * Gets bytes from file store of given length starting at given offset
     *
     * @param offset  zero-based offset to read from
     * @param out     an outputstream to write all the bytes to
     * @return the number of bytes read
     */
    public abstract long getBytes(long offset, OutputStream out, long length) throws ByteWritingException;

    /**
     * Gets bytes from file store of given length starting at given offset
     *
     * @param offset  zero-based offset to read from
     * @param bytes   output bytes
     * @return the number of bytes read
     */        
    public abstract int getBytes(long offset, byte[] bytes, int off, int size) throws InternalException;

    /**
    * @return the preferred array size in which this object should read and write
    */
    public int getPreferredByteArraySize()
    {
        // This is 56000 unless a subclass overrides the method or reassigns the field.
        return PREFERRED_ARRAY_SIZE;
    }

    /** Should be called before putBytes() */
    public void openBinaryObjectForWrite(int p_blobID) throws InternalException
    { m_blobOpen = true; }

    /** Should be called after putBytes() */
    public void closeBinaryObjectAfterWrite() throws InternalException
    { m_blobOpen = false; }

    /**
     * Writes bytes to the file store at given offset
     *
     * @param offset  zero-based offset to write at
     * @param bytes   output bytes
     */    
    public abstract void putBytes(long offset, byte[] bytes) throws InternalException;

    public abstract String getFileForVirusScan() throws InternalException;

    protected boolean m_blobOpen = false;

    /**
     * Copies the blob p_oldBlobID from p_old to p_new, and also to p_new2 when it is not null.
     */

    public static void copyBinaryObjectStorage(BinaryObjectStorage p_new, int p_newBlobID,
            BinaryObjectStorage p_new2, int p_new2BlobID,
            BinaryObjectStorage p_old, int p_oldBlobID)
        throws InternalException
    {
        long l_position = 0;

        // The buffer takes the smallest preferred size among the target(s) and the source, so no
        // single read or write is larger than any of them prefers.
        int l_bufferLength = p_new.getPreferredByteArraySize();
        if (p_new2 != null && p_new2.getPreferredByteArraySize() < l_bufferLength)
        {
            l_bufferLength = p_new2.getPreferredByteArraySize();
        }

        if (p_old.getPreferredByteArraySize() < l_bufferLength)
        {
            l_bufferLength = p_old.getPreferredByteArraySize();
        }        

        byte l_toBuf[] = new byte[l_bufferLength];
        // Starts at 1 only so the loop is entered. The loop ends after a read returns 0.
        int l_readSize = 1;

        // Targets are opened before the source. Each one that was opened is closed in the finally
        // block below.
        boolean l_newOpen = false;
        boolean l_new2Open = false;
        boolean l_oldOpen = false;

        try
        {
            p_new.openBinaryObjectForWrite(p_newBlobID);
            l_newOpen = true;

            if (p_new2 != null)
            {
                p_new2.openBinaryObjectForWrite(p_new2BlobID);
                l_new2Open = true;
            }

            p_old.openBinaryObjectForRead(p_oldBlobID);
            l_oldOpen = true;

            while(l_readSize > 0)
            {
                l_readSize = p_old.getBytes(l_position, l_toBuf, 0, l_bufferLength);
                // putBytes writes the whole array. A short read is therefore copied into an
                // exactly sized array, so bytes left over from the previous read are not written.
                // The final 0-byte read writes an empty array at the end position.
                if (l_readSize < l_toBuf.length)
                {
                    byte[] l_buf = new byte[l_readSize];
                    System.arraycopy(l_toBuf, 0, l_buf, 0, l_readSize);
                    p_new.putBytes(l_position, l_buf);
                    if (p_new2 != null)
                        p_new2.putBytes(l_position, l_buf);
                }
                else
                {
                    p_new.putBytes(l_position, l_toBuf);
                    if (p_new2 != null)
                        p_new2.putBytes(l_position, l_toBuf);
                }
                // Advancing by the bytes actually read means a short read mid-stream leaves no
                // gap.
                l_position += l_readSize;
            }
        }
        finally
        {
            // Runs even when a read or write throws. The source is closed first, then each target.
            if (l_oldOpen)
                p_old.closeBinaryObjectAfterRead();
            if (l_newOpen)
                p_new.closeBinaryObjectAfterWrite();
            if (l_new2Open)
            {
                p_new2.closeBinaryObjectAfterWrite();
            }
        }
    }
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/BinaryObjectStorage.java,v 42.2 2004/08/03 15:39:10 rlee Exp $");
}
