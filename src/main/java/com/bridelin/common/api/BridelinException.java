package com.bridelin.common.api;

import com.bridelin.common.StringUtil;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * BridelinException is the superclass of any exception that the Bridelin
 * code will return to a caller.
 *
 */
public abstract class BridelinException extends Exception
{
    public BridelinException() {}
    public BridelinException( String p_s ) { super(p_s); }

    /**
     * Set this exception's logged state
     */
    public void setLogged( boolean p_value ) { m_alreadyLogged = p_value; }
    
    /**
     * Has this exception already been logged?
     */
    public boolean getLogged() { return m_alreadyLogged; }
    
    /**
     * Prints this BridelinException and its backtrace to the standard error
     * stream.
     */
    public void printStackTrace()
    {
        // With a wrapped exception, this prints our own toString and then the wrapped exception's
        // trace, not ours. Holding the stream lock keeps the two parts together when other threads
        // print under the same lock.
        if (m_exception != null)
        {
            synchronized (System.err)
            {
                System.err.println(this);
                m_exception.printStackTrace();
            }
        } 
        else
        {
            super.printStackTrace(); 
        }
    }

    /**
     * Prints this BridelinException and its backtrace to the specified print
     * stream.
     *
     * @param s <code>PrintStream</code> to use for output
     */
    public void printStackTrace(PrintStream s)
    {
        if (m_exception != null)
        {
            synchronized (s)
            {
                s.println(this);
                m_exception.printStackTrace(s);
            }
        }
        else
        {
            super.printStackTrace(s);
        }
    }

    /**
     * Prints this <code>BridelinException</code> and its backtrace to the
     * specified print writer.
     *
     * @param s <code>PrintWriter</code> to use for output
     */
    public void printStackTrace(PrintWriter s)
    {
        if (m_exception != null)
        {
            synchronized (s)
            {
                s.println(this);
                m_exception.printStackTrace(s);
            }
        }
        else
        {
            super.printStackTrace(s);
        }
    }

    /**
     * Returns the stack trace as a String. If the m_exception is non-null,
     * then the stack trace returned will be for the original exception,
     * rather than the Bridelin exception that wrapped it.
     *
     *
     * @return a <code>String</code> of the exception's stack trace.
     */
    public String getStackTraceAsString()
    {
        return StringUtil.getExceptionStackTrace(
                (m_exception == null) ? this : m_exception);
    }

    /**
     * Set by subclasses. When non-null, it replaces this exception's own trace in all printing and
     * in getStackTraceAsString.
     */
    protected Exception m_exception;
    /**
     * Starts false. Callers set it once the exception is logged so it is not logged again.
     */
    private boolean m_alreadyLogged = false;
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/BridelinException.java,v 42.3 2004/05/25 22:07:56 devuser2 Exp $");
}
