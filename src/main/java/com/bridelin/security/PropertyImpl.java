/*
 * Pairs a PropertyID, inherited from PropertyNameImpl, with a string value, so the name and
 * namespace lookups come from the parent class and only the value is stored here.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Property;

/**
 * Default implementation of a Bridelin Server Property. 
 *
 */
public class PropertyImpl extends PropertyNameImpl implements Property {

    protected String m_propValue;

     /** Gets the property value. */ 
    public String getValue() {
	return m_propValue;
    }

    protected PropertyImpl() {
    }

    /** Instantiates object. */ 
    public PropertyImpl(PropertyID p_propertyID, String p_value) {
	// The superclass no-argument constructor runs, so m_messageName stays null and getMessageName
	// returns null for properties built here.
	m_propertyID = p_propertyID;
	m_propValue = p_value;
    }

    private static final String RCSVersion = ClassVersionCache.addClass ("$Header: /usr/cvs/wfs42/com/bridelin/security/PropertyImpl.java,v 42.0 2003/12/05 01:58:24 devuser1 Exp $");

}
