/*
 * Signals an attempt to perform an operation that is not allowed on a revision; it passes the
 * message and security context to ContextException and holds no state of its own.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/** Used if an illegal operation on a revision is attempted */
public class RevisionIllegalOperationException extends ContextException
{
    public RevisionIllegalOperationException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
  
   /**
    * Registers the class's version header with ClassVersionCache when the class loads.
    */
   private static final String RCSVersion = 
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RevisionIllegalOperationException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
