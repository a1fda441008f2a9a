/*
 * Reports a search on a property that cannot be searched. It carries the property's namespace and
 * name so the precondition can name the property.
 */
package com.bridelin.security.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;

public class InvalidSearchPropertyException extends WFSSecurityException implements PreconditionException
{
	private String m_namespace;
	private String m_name;

	public InvalidSearchPropertyException(String p_namespace,String p_name)
	{
		super("An invalid search property was specified");
		m_namespace = p_namespace;
		m_name = p_name;
	}
	
	public int getStatusCode() 
	{
		// Always 403, whatever property was named.
		return 403;
	}
	
	public String getPrecondition() 
	{
		// Wraps an empty element with the stored name and an xmlns attribute holding the namespace
		// inside a non-searchable-property DAV element. The values are inserted without escaping.
		return Xml.DavElement("non-searchable-property",  new StringBuffer().append("<").append(m_name).append(" xmlns=\"").append(m_namespace).append("\" />").toString() );
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/InvalidSearchPropertyException.java,v 42.1 2004/09/22 20:00:23 author3 Exp $");

}
