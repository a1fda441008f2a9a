package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Bridelin generic storage exception
 *
 */
 
public class StorageServerException extends ContextException
{
    public StorageServerException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
  
    public StorageServerException(String p_s, Exception p_e, Context p_context)
    {
        super(p_s, p_context);
        // A wrapped BridelinException passes on its logged flag, so a cause that was already logged
        // is not reported again.
        if (p_e instanceof BridelinException)
        {
            setLogged(((BridelinException)p_e).getLogged());
        }
        m_exception = p_e;
    }
  
  
   private static final String RCSVersion = 
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/StorageServerException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
