/*
 * Base class for exceptions tied to a context. Constructing one hands the exception itself to the
 * context's abortTransaction before the exception can be thrown.
 */
package com.bridelin.common;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;

/** A base class for BridelinExceptions that are associated with a context.
*/
public abstract class ContextException extends BridelinException
{
    public ContextException(Context p_context)
    {
        super();
        // A non-null context must be a ContextImpl, or the cast throws ClassCastException. A null
        // context only logs an error, and the exception is still built.
        if (p_context != null)
            ((ContextImpl)p_context).abortTransaction(this);
        else
            XSSLog.log(XSSLog.ERROR, "ContextException:54", "ContextException should not be constructed with null context");
    }
    public ContextException(String p_s, Context p_context)
    {
        super(p_s);
        // Same abort-or-log step as the constructor without a message, run after the message is
        // stored.
        if (p_context != null)
            ((ContextImpl)p_context).abortTransaction(this);
        else
            XSSLog.log(XSSLog.ERROR, "ContextException:70", "ContextException should not be constructed with null context");
    }
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/ContextException.java,v 42.0 2003/12/05 01:58:13 asmith Exp $");
}
