package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Exception thrown when a property value format does not match the data type.
 */
public class PropertyValueFormatException
	extends ContextException
{


    /**
     * This is the only constructor, so every instance needs message text and a context.
     */
    public PropertyValueFormatException(String p_text,
        Context p_context)
    {
    	super(p_text, p_context);
    }
    
    /**
     * Registers this class with ClassVersionCache as a side effect of static initialization.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/properties/api/PropertyValueFormatException.java,v 42.2 2004/07/02 03:36:20 jdoe Exp $");		
}
