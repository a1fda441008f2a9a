/*
 * Wraps an exception raised partway through a write, together with how many bytes had been written
 * before it failed.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;

public class ByteWritingException extends InternalException
{
    /**
     * When the cause is a BridelinException, its logged flag is copied so the wrapper reports the
     * same logged state.
     */
    public ByteWritingException(long p_bytesWritten, Exception l_e)
    {
        // We need to set the logged to whatever the exception that was thrown set it to...
        if (l_e instanceof com.bridelin.common.api.BridelinException)
        {
            setLogged(((com.bridelin.common.api.BridelinException) l_e).getLogged());
        }
        m_bytesWritten = p_bytesWritten;
        m_exception = l_e;
    }
    public long getAmountWritten()
    {
        return m_bytesWritten;
    }
    public Exception getCausingException()
    {
        return m_exception;
    }
    private long m_bytesWritten;

    /**
     * Private, so every instance carries a byte count and a cause.
     */
    private ByteWritingException(){}

    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/ByteWritingException.java,v 42.0 2003/12/05 01:58:17 devuser3 Exp $");

}
