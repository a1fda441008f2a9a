package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

/**
 * A PropertyID object is a unique naming object that represents an
 * webdav property. It contains a namespace element and an name element.
 * 
 */

public class PropertyID
{	
	
	private Namespace m_namespace;
	private String m_property;

	public PropertyID(Namespace p_namespace, String p_property)
	{
		m_namespace = p_namespace;
		// The name is trimmed, so " a " and "a" give equal ids. A null p_property throws
		// NullPointerException here; the namespace is not checked.
		m_property = p_property.trim();
	}
	
	/**
	 * Returns the webdav namespace name for this property
	 */
	 
	public String getNamespaceName()
	{
		return m_namespace.getName();
	}
	
	/**
	 * Returns the webdav namespace object for this property
	 */
	 
	public Namespace getNamespace()
	{
		return m_namespace;
	}
	
	/**
	 * Returns the name of this property without the namespace component.
	 */
	public String getPropertyName()
	{
		return m_property;
	}
	
	/**
	 * Redefines the hashCode method
	 */
	public int hashCode()
	{
        if (m_property == null) {
            XSSLog.log(XSSLog.PROPERTY_ERROR, "PropertyID:76", "Null property name");
        }
		// Uses the namespace name rather than the Namespace object, matching equals.
		return m_namespace.getName().hashCode() + m_property.hashCode();
	}
	
	/**
	 * Redefine the equals method to compare only properties id's
	 */
	public boolean equals(Object p_objIn)
	{
		if(p_objIn instanceof PropertyID)
		{
			// Compares only namespace name and property name. A null or non-PropertyID argument
			// returns false.
			if((((PropertyID)p_objIn).getNamespaceName().equals(m_namespace.getName())) 
				&& (((PropertyID)p_objIn).getPropertyName().equals(m_property)))
			{
				return true;
			}				
		}
		
		return false;
	}
	
	/**
	 * to String for debugging purposes
	 */
	public String toString()
	{
        return new StringBuffer().append(m_namespace.getName()).append("|").append(m_property).toString();
	}
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/PropertyID.java,v 42.4 2004/04/13 20:19:50 devuser2 Exp $");
}
