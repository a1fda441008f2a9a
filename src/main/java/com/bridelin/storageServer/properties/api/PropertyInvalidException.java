/*
 * Signals an invalid property through the shared ContextException base, carrying the caller's
 * Context and, with the second constructor, a message text.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Exception thrown when a property is invalid.
 */
public class PropertyInvalidException
	extends ContextException
{

    public PropertyInvalidException(Context p_caller_info)
    {
    	super(p_caller_info);
    }


    public PropertyInvalidException(String p_text,
        Context p_caller_info)
    {
    	super(p_text, p_caller_info);
    }
    
    /**
     * Runs once at class initialization, handing the class's version header to
     * ClassVersionCache.addClass and keeping its result.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/properties/api/PropertyInvalidException.java,v 42.0 2003/12/05 01:58:33 asmith Exp $");		
}
