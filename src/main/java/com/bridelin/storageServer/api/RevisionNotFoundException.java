/*
 * Signals that a requested revision could not be found, passing the message and security context
 * straight to ContextException.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RevisionNotFoundException extends ContextException {
    public RevisionNotFoundException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
  
   /**
    * Recorded in ClassVersionCache during class initialisation.
    */
   private static final String RCSVersion = 
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RevisionNotFoundException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
