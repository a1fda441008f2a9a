/*
 * Marks storage failures that come from input or output; both constructors defer to
 * StorageServerException, so a wrapped BridelinException cause keeps its logged flag.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Bridelin storage exception for IO-related exceptions 
 *
 */
 
public class StorageServerIOException extends StorageServerException
{
    public StorageServerIOException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
  
    public StorageServerIOException(String p_s, Exception p_e, Context p_context)
    {
        super(p_s, p_e, p_context);
    }
  
  
  
   /**
    * Registered with ClassVersionCache at class load.
    */
   private static final String RCSVersion = 
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/StorageServerIOException.java,v 42.1 2004/06/08 22:57:05 asmith Exp $");
}
