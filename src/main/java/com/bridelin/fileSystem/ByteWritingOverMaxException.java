/*
 * Signals that a write went past a maximum size, carrying the number of bytes written so far.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;

public class ByteWritingOverMaxException extends InternalException
{
    public ByteWritingOverMaxException(long p_bytesWritten)
    {
        m_bytesWritten = p_bytesWritten;
    }
    public long getAmountWritten()
    {
        return m_bytesWritten;
    }
    private long m_bytesWritten;
    
    /**
     * Private, so every instance carries a byte count.
     */
    private ByteWritingOverMaxException(){}

    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/ByteWritingOverMaxException.java,v 42.0 2003/12/05 01:58:17 devuser3 Exp $");

}
