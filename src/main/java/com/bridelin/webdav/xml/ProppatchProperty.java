package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;

/**
 * ProppatchProperty is a single property element in a WebDAV Proppatch request.
 */
public class ProppatchProperty
{
	
	/**
	 * <br> Creates a new property object.
	 * 
	 * @param	p_lProp	Property PropertyId
	 * @param	p_namespace	Namespace of property
	 * @param	p_datatype	Datatype specified for property
	 * @param	p_status	Initial property status
	 */
	public ProppatchProperty(PropertyID p_lProp, Namespace p_namespace, String p_datatype, String p_status)
	{
		// Status may be replaced later through setStatus; ProppatchXml prints status and datatype
		// exactly as held here.
		m_lProp			= p_lProp;
		m_status		= p_status;
		m_namespace		= p_namespace;
		m_datatype		= p_datatype;
	}
	
	/**
	 * <br> Change status.
	 * 
	 * @param p_status new status for property
	 */
	public void setStatus(String p_status)
	{
		m_status = p_status;
	}
	
	/**
	 * <br> Accessor function.
	 * 
	 * @return	String	Status for property
	 */
	public String getStatus()
	{
		return m_status;
	}
	
	/**
	 * <br> Accessor function.
	 * 
	 * @return	PropertyId	Property ID
	 */
	public PropertyID getProperty()
	{
		return m_lProp;
	}
	
	/**
	 * <br> Accessor function.
	 * 
	 * @return	Namespace	Namespace that this property passed the declaration in.
	 */
	public Namespace getNamespace()
	{
		return m_namespace;
	}
	
	/**
	 * <br> Accessor function.
	 * 
	 * @return	String	MS-Datatype for property, as specified by the client (practically speaking, this value is what the client expects from the server, 
	 * although incorrect data/semantics may be sent from the client).
	 */
	public String getDatatype()
	{
		// ProppatchXml appends this directly after the element name, so it must be empty or start
		// with a space. A null would print as the text null.
		return m_datatype;
	}
	
	private PropertyID m_lProp;
	private String m_status;
	private Namespace m_namespace;
	private String m_datatype;
	
	// static data
	private static final String RCSVersion			= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/ProppatchProperty.java,v 42.1 2004/07/06 02:29:58 wiggs Exp $");
}
