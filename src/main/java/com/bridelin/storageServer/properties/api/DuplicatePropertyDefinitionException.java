package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Exception thrown when a property definition that has already been defined is attempted to
 * be defined again.
 */
public class DuplicatePropertyDefinitionException
	extends ContextException
{

    /**
     * Carries only the caller context, with no message text.
     */
    public DuplicatePropertyDefinitionException(Context p_caller_info)
    {
    	super(p_caller_info);
    }


    public DuplicatePropertyDefinitionException(String p_text,
        Context p_caller_info)
    {
    	super(p_text, p_caller_info);
    }
    
    /**
     * Registers this class with ClassVersionCache as a side effect of static initialization.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/properties/api/DuplicatePropertyDefinitionException.java,v 42.2 2004/07/02 03:36:20 jdoe Exp $");		
}
