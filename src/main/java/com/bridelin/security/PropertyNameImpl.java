/*
 * Wraps a PropertyID to expose a property's name and namespace, plus a separate message name that
 * defaults to the property name but can be given explicitly.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.PropertyName;

/**
 * Default implementation of a Bridelin Server Property Name. 
 *
 */
public class PropertyNameImpl implements PropertyName {

    protected PropertyID m_propertyID;
    protected String m_messageName;

    /** Instantiates object with an explicit message name. */ 
    public PropertyNameImpl (PropertyID p_propertyID, String p_messageName)  {
	m_propertyID = p_propertyID;
	m_messageName = p_messageName;
    }
    
    /**
     * The message name is copied from the ID once, at construction, so it equals getName() here; a
     * null ID throws at this point.
     */
    public PropertyNameImpl (PropertyID p_propertyID) {
	m_propertyID = p_propertyID;
	m_messageName = p_propertyID.getPropertyName();
    }

    /**
     * Read from the ID on every call rather than cached, unlike the message name.
     */
    public String getName() {
	return m_propertyID.getPropertyName();
    }
    
    public String getNamespaceName() {
	return m_propertyID.getNamespaceName();
    }
    
    public String getMessageName() {
	return m_messageName;
    }
    
    public PropertyID getPropertyID() { 
	return m_propertyID;
    }

    protected PropertyNameImpl() {
    }

    private static final String RCSVersion = ClassVersionCache.addClass ("$Header: /usr/cvs/wfs42/com/bridelin/security/PropertyNameImpl.java,v 42.1 2003/12/09 16:08:35 devuser2 Exp $");

}
