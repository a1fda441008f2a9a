/*
 * Signals that a property value could not be written, keeping the caller's Context like the other
 * ContextException subclasses and also holding the Property whose write failed.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Exception thrown when a property's value cannot be written to.
 */
public class PropertyWriteException
	extends ContextException
{

   private Property m_property;



    public PropertyWriteException(Property p_property,
        Context p_caller_info)
    {
    	// The message is built from the property's string form, so a null property gives "Cannot
    	// write property null" rather than an exception.
    	super("Cannot write property " + p_property, p_caller_info);
      m_property = p_property;
    }


    public PropertyWriteException(String p_text,
                                  Property p_property,
        Context p_caller_info)
    {
    	super(p_text, p_caller_info);
      m_property = p_property;
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/properties/api/PropertyWriteException.java,v 42.1 2004/01/03 22:10:42 rroe Exp $");		
}
