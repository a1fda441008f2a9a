package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.properties.IndexedDeadPropertyDefinition;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* This is an abstract class for Operators in DASL queries that operate on a Property
* namespace, name, and PropertyDefinition.
*/
public abstract class PropertyOperator extends Operator
{

	/**
	 * With p_createTemporaryNamespace false, an unknown namespace URI returns early and leaves
	 * namespace, ID and definition null. With true, the ID is always built, but the definition may
	 * still be null if none is found.
	 */
	public PropertyOperator( int p_operator, Context p_context, Element p_element, boolean p_not, boolean p_createTemporaryNamespace )
		throws UnprocessableEntityException, InternalException, StorageServerException
	{
		super (p_operator, p_not, p_element, p_context);
		//goto prop tag and get children
		m_propName = getPropnameElement(p_context, p_element);
		if( m_propName == null )
			throw new UnprocessableEntityException( p_context );
		m_namespace = Namespace.find( m_propName.getNamespaceURI() );
		if (m_namespace == null)
		{
			if( !p_createTemporaryNamespace )
				return;
			else	//not sure if there is a namespace or not
				m_namespace = Namespace.getTemporaryNamespace( m_propName.getNamespaceURI() );
		}
		m_propID = new PropertyID( m_namespace, getPropertyName( m_propName ) );
		m_propDef = PropertyDefinitionImpl.find(m_propID, p_context);
	}
	
	public boolean isMultiValueProperty()
	{
		if (m_propDef == null)
			return false;
		// Only these four datatype codes count as multi-valued; with no definition the property
		// counts as single-valued.
		return (m_propDef.getDatatype() == PropertyDefinition.DATATYPE_BOOLEAN_ARRAY || 
			m_propDef.getDatatype() == PropertyDefinition.DATATYPE_LONG_ARRAY || 
			m_propDef.getDatatype() == PropertyDefinition.DATATYPE_STRING_ARRAY||
			m_propDef.getDatatype() == PropertyDefinition.DATATYPE_TIMESTAMP_ARRAY);
	}


/**
* This is a method that determines if the
* operator that extends this class is allowed
* to be used in a nested inline view.
* 
* All of the overrides for this method will
* be primarily for all the operators extending
* this class that are not allowed to be in the
* inline view.  All the operators that are 
* allowed will use the default below.
* 
* @return boolean	TRUE	if this operator is allowed in an inline view, FALSE otherwise
*/
	public boolean allowedInInlineView()
	{
		// The indexed check comes first, so an indexed definition is excluded even if it is also a
		// DeadPropertyDefinition. Only other dead definitions are allowed.
		if (m_propDef == null)
			return false;
		if (IndexedDeadPropertyDefinition.class.isAssignableFrom(
			m_propDef.getClass()))
			return false;
		return m_propDef instanceof DeadPropertyDefinition;
	}

	public PropertyID getPropertyID()
	{
		return m_propID;
	}

	public Namespace getNamespace()
	{
		return m_namespace;
	}

	public PropertyDefinitionImpl getPropertyDefinition()
	{
		return m_propDef;
	}

	private Element getPropnameElement( Context p_context, Element p_parentOfSingleProp ) throws UnprocessableEntityException {
    // Descendants are searched, so exactly one DAV:prop must appear anywhere under the clause.
    // Only its first child element is used and later ones are ignored; with no child element, null
    // makes the constructor throw.
    NodeList l_nl= p_parentOfSingleProp.getElementsByTagNameNS(
                     "DAV:", "prop");
    if (l_nl.getLength() != 1)
      throw new UnprocessableEntityException(
        "PropertyOperator:39 A single prop element is required", p_context);
		Element[] l_els = Xml.getChildElements((Element)l_nl.item(0));
		return l_els.length>0?l_els[0]:null;
	}

  private String getPropertyName(Element p_propertyNameElement){
	// The local name is unescaped before use, so escaped element names map back to the stored
	// property name.
	return Xml.unescapeStringForXmlElementName(p_propertyNameElement.getLocalName() );
  }

	private Element m_propName;
	private Namespace m_namespace;
	private PropertyDefinitionImpl m_propDef;
	private PropertyID m_propID;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operator/PropertyOperator.java,v 1.5 2004/12/07 21:37:38 cvsuser2 Exp $");
}
