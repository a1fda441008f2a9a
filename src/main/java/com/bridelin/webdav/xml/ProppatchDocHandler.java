package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles parsing of a PROPPATCH request body, and update on the
 * resource.
 */
public class ProppatchDocHandler extends DefaultHandler
{

    /**
     * This is null when the current property has no xml:lang.
     */
    private String m_xmlLang;
    // initialized to an empty list so callers never see null
    private Vector m_propList = new Vector();
    private InputStream m_in;
    private WebdavResource m_resource;
    private DirectoryEntry m_dirEnt;
    /**
     * These two fields are updated for each property before the write. handleException uses them
     * to label the failing entry.
     */
    private PropertyID m_currentProperty;
    private Namespace m_currentNamespace;
    private int m_currentDatatype;
    private Hashtable m_namespaces;
    private HashSet m_extraNamespaces;
    private Context m_context;
    private boolean m_hadError;
    private String m_schemaName;

    private boolean m_isValueXml;
    private Element m_propUpdateElement;
    private NodeList m_setNodeList;
    private NodeList m_removeNodeList;

    /**
     * @param p_in Input stream containing request body
     * @param p_dirEnt Resource being updated
     */
    public ProppatchDocHandler(InputStream p_in, WebdavResource p_dirEnt, Context p_context) throws StorageServerException
    {
	m_in = p_in;
	m_dirEnt = (DirectoryEntry)p_dirEnt.getEntry();
	m_resource = p_dirEnt;
	m_context = p_context;
	m_schemaName = m_dirEnt.getDocstoreName();
	m_hadError = false;

	m_namespaces = new Hashtable();
	// put default namespaces (DAV, XML Schema instance, soap
	// encoding and XML Schema) in the hashtable
	Namespace l_printMe = Namespace.findDavNamespace();
	// The four default namespaces are keyed by prefix. Namespaces from properties are added later,
	// keyed by URI.
	m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe);

	l_printMe = Namespace.findXmlSchemaInstanceNamespace();
	m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe);

	l_printMe = Namespace.findSoapEncodingNamespace();
	m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe);

	l_printMe = Namespace.findXmlSchemaNamespace();
	m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe);
    }

    public void error(SAXParseException p_spe) throws SAXException
    {
	String l_msg = p_spe.getMessage();
	if (l_msg != null) {
	    // Only undeclared-prefix and empty-namespace-name errors abort the parse. Other
	    // recoverable parser errors are ignored and parsing continues.
	    if (l_msg.indexOf("The namespace prefix") != -1 && l_msg.indexOf("was not declared") != -1) {
		throw p_spe;
	    }
	    if (l_msg.indexOf("The namespace name for prefix") != -1 && l_msg.indexOf("is empty") != -1) {
		throw p_spe;
	    }
	}
    }

    /**
     * Parses the request body and updates the resource.
     */
    public void parse() throws StorageServerException, SAXException,
	UnprocessableEntityException, InvalidRequestException
    {
	try {
	    DocumentBuilder l_parser;
	    try {
		l_parser = XmlParserFactory.getDOMParser();
	    }
	    catch (ParserConfigurationException l_pce) {
		throw new StorageServerException("ProppatchDocHandler:98", l_pce, m_context);
	    }

	    // Recoverable parser errors go to error() above. Fatal ones throw a SAXException out of
	    // parse().
	    l_parser.setErrorHandler(this);

	    Document l_doc = l_parser.parse(new InputSource(m_in));
	    // there will be only one D:propertyupdate element, so look
	    // it up

	    m_propUpdateElement = l_doc.getDocumentElement();
	    // find "set" and "remove" nodes.
	    // we'll clone the root element of the request body, then
	    // remove all child nodes that are not "set"
	    Element l_setParent=(Element)m_propUpdateElement.cloneNode(true);
	    NodeList l_setParentChildNodeList = l_setParent.getChildNodes();
	    
	    for(int i = 0 ; i < l_setParentChildNodeList.getLength() ; i++) {
		// The child list is live, so removing a node shifts the rest down and i-- re-reads the
		// same index. Text and other non-element nodes have no namespace URI, so they fail the
		// namespace test before getLocalName() is reached. For a root holding whitespace, set,
		// remove, set, this copy keeps the two set elements in document order.
		if((l_setParentChildNodeList.item(i) instanceof Text)||(!"DAV:".equals(l_setParentChildNodeList.item(i).getNamespaceURI()) || !l_setParentChildNodeList.item(i).getLocalName().equals("set"))) {
		    l_setParent.removeChild(l_setParentChildNodeList.item(i));
		    i--;
		}
	    }
	    // Clone and remove out non-remove nodes
	    Element l_removeParent=(Element)m_propUpdateElement.cloneNode(true);
	    NodeList l_removeParentChildNodeList = l_removeParent.getChildNodes();
	    for(int i = 0 ; i < l_removeParentChildNodeList.getLength() ; i++) {
		if((l_removeParentChildNodeList.item(i) instanceof Text)||(!"DAV:".equals(l_removeParentChildNodeList.item(i).getNamespaceURI())|| !l_removeParentChildNodeList.item(i).getLocalName().equals("remove"))) {
		    l_removeParent.removeChild(l_removeParentChildNodeList.item(i));
		    i--;
		}
	    }
	    // Retrieve NodeLists for the set and remove Elements
	    m_setNodeList = l_setParent.getChildNodes();
	    m_removeNodeList = l_removeParent.getChildNodes();
	    // Check request body structure
	    checkStructure();

	    // see if there are any properties to create and update;
	    // if there are any, do this first
	    if (m_setNodeList.getLength() > 0) {
		Element[] l_setNode = new Element[m_setNodeList.getLength()];
		for (int i=0; i < m_setNodeList.getLength(); i++) {
		    l_setNode[i] = (Element)m_setNodeList.item(i);
		    // checkStructure left prop as the only child of this set element, so the first
		    // DAV:prop descendant is that child and is never null.
		    Element l_propNode = (Element)(l_setNode[i].getElementsByTagNameNS("DAV:", "prop")).item(0);
		    NodeList l_propNameList = l_propNode.getChildNodes();
		    setProp(l_propNameList);
		}
	    }

	    // see if there are any properties to remove; if there are
	    // any, do this second
	    if (m_removeNodeList.getLength() > 0) {
		Element[] l_removeNode = new Element[m_removeNodeList.getLength()];
		for (int i=0; i < m_removeNodeList.getLength(); i++) {
		    l_removeNode[i] = (Element)m_removeNodeList.item(i);
		    Element l_propNode = (Element)(l_removeNode[i].getElementsByTagNameNS("DAV:", "prop")).item(0);
		    NodeList l_propNameList = l_propNode.getChildNodes();
		    removeProp(l_propNameList);
		}
	    }
	}
	catch(IOException l_ioe)
	{
	    throw new StorageServerIOException("ProppatchDocHandler:171 ", l_ioe, m_context);
	}
	catch (PropertyInvalidException l_pie) {
	    throw new StorageServerException("ProppatchDocHandler:169", l_pie, m_context);
	}
    }

    /**
     * @return true if one of the PROPPATCH updates failed
     */
    public boolean hadError()
    {
	// This becomes true at the first failed set or remove and stays true.
	return m_hadError;
    }

    /**
     * @return List of properties with their HTTP status that is
     * returned in the response body
     */
    public Vector getPropertyList()
    {
	return m_propList;
    }

    /**
     * Namespaces required in the multistatus element of the response
     * body
     */
    public Hashtable getNamespaceList()
    {
	return m_namespaces;
    }

    /**
     * Do some basic checking on the structure of the request body.
     * @throws UnprocessableEntityException If the root element is not propertyupdate, or it doesn't contain at least one child element (eg set or remove)
     * @throws UnprocessableEntityException If the set or remove element doesn't only contain a prop element, or the prop element doesn't contain a property name element
     */
    private void checkStructure() throws UnprocessableEntityException
    {
	try {
	    if (!("DAV:".equals(m_propUpdateElement.getNamespaceURI()))
		|| !(m_propUpdateElement.getLocalName().equals("propertyupdate"))) {

		throw new UnprocessableEntityException("ProppatchDocHandler:212 - missing 'propertyupdate' XML element in DAV ns", m_context);
	    }

	    // must contain at least one set or remove element
	    if (m_setNodeList.getLength()==0 && m_removeNodeList.getLength()==0) {
		throw new UnprocessableEntityException("PropatchDocHandler:217 - must have at least one 'set' or 'remove' XML element in DAV ns", m_context);
	    }

	    // must contain only prop elements
	    if (m_setNodeList.getLength()>0) {
		checkPropStructure(m_setNodeList);
	    }

	    if (m_removeNodeList.getLength()>0) {
		checkPropStructure(m_removeNodeList);
	    }
	} catch (UnprocessableEntityException l_uee) {
	    if (XSSLog.m_bWebDavTrace) {
		XSSLog.log(XSSLog.WEBDAV_TRACE, "ProppatchDocHandler:236", "PROPPATCH request had unprocessable body: " + l_uee.getMessage());
	    }
	    throw l_uee;
	}
    }
    
    /**
     * Does further check on the expected structure of the set and
     * remove sections of the PROPPATCH request body.
     * @throws UnprocessableEntityException If the set or remove element doesn't only contain a prop element, or the prop element doesn't contain a property name element
     */
    private void checkPropStructure(NodeList p_nodeList) throws UnprocessableEntityException {

	Element[] l_element = new Element[p_nodeList.getLength()];
	for (int i=0; i < p_nodeList.getLength(); i++) {
	    l_element[i] = (Element)p_nodeList.item(i);
	    
	    NodeList l_propNodeList = l_element[i].getChildNodes();
	    // remove all text and non-DAV:prop elements
	    for (int j=0; l_propNodeList.getLength()>0 && j < l_propNodeList.getLength(); j++) {
		if (l_propNodeList.item(j) instanceof Text || !"DAV:".equals(l_propNodeList.item(j).getNamespaceURI()) || !l_propNodeList.item(j).getLocalName().equals("prop")) {
		    l_element[i].removeChild(l_propNodeList.item(j));
		    j--;
		}
	    }
	    // now there should only be one remaining child node, and
	    // it must be an element in the DAV: namespace, with the
	    // name prop
	    if (l_propNodeList.getLength() != 1
		|| !(l_propNodeList.item(0) instanceof Element)) {
		
		throw new UnprocessableEntityException("PropatchDocHandler:254 - must contain only a 'prop' XML element in DAV ns", m_context);
	    }
	    
	    Element l_prop = (Element)l_propNodeList.item(0);
	    // remove all text nodes again
	    NodeList l_propChildList = l_prop.getChildNodes();
	    // Text is stripped so the property name element sits at index 0. Whitespace inside a
	    // property name element is left alone.
	    for (int j=0; l_propChildList.getLength()>0 && j < l_propChildList.getLength(); j++) {
		if (l_propChildList.item(j) instanceof Text) {
		    l_prop.removeChild(l_propChildList.item(j));
		    j--;
		}
	    }
	    
	    // An empty prop, or one holding only whitespace, is rejected.
	    if (l_propChildList.getLength() == 0
		|| !(l_propChildList.item(0) instanceof Element)) {
		
		throw new UnprocessableEntityException("PropatchDocHandler:275 - must have property name element following 'prop' XML element", m_context);
	    }

	}


    }

    /**
     * Gets the stringified value of the property.
     * @throws StorageServerException If a namespace cannot be found or created
     */
    private String getPropertyValue(NodeList p_childList)
	throws StorageServerException
    {
	String l_propertyValue = "";
	m_isXMLValue = false;
	for(int i=0;i<p_childList.getLength();i++)
	{
	    if(p_childList.item(i) instanceof Element)
	    {
		// The flag is assigned after the recursive call, which resets it. So on return it is true
		// exactly when a direct child of the property is an element.
		l_propertyValue+=getPropertyXMLValue((Element)p_childList.item(i));
		m_isXMLValue = true;
	    }
	    else if(p_childList.item(i) instanceof Text)
	    { 
		l_propertyValue+=getPropertyTextValue((Text)p_childList.item(i));
	    }
	}

	return l_propertyValue;
    }

    /**
     * Special processing of the array element of a property.
     * @throws StorageServerException If a namespace cannot be found or created
     */
    private String getArrayPropertyValue(NodeList p_childList) throws StorageServerException {
	StringBuffer l_return = new StringBuffer("");
	for(int i = 0 ; i < p_childList.getLength(); i++)	{
	    if(p_childList.item(i) instanceof Element)
	    { 
		Element l_value = (Element)p_childList.item(i);
		if ("http://www.w3.org/2001/XMLSchema".equals(l_value.getNamespaceURI())) {
		    l_return.append("<XS:");
		    l_return.append(l_value.getLocalName());
		    l_return.append(" xmlns:XS=\"http://www.w3.org/2001/XMLSchema\">");
		    l_return.append(getPropertyValue(l_value.getChildNodes()));
		    l_return.append("</XS:");
		    l_return.append(l_value.getLocalName());
		    l_return.append(">");
		}
	    }
	}
	return l_return.toString();
    }

    /**
     * Processes an element value.
     * @throws StorageServerException If a namespace cannot be found or created
     */
    private String getPropertyXMLValue(Element l_child) throws StorageServerException
    {
	String l_propertyXML = "";
	// Once an element has been seen, text nodes for the rest of this property are escaped. Text
	// before the first element is kept raw. setProp clears the flag for each property.
	m_isValueXml = true;
	Namespace l_extraNs = findNamespace(l_child.getNamespaceURI());

	l_propertyXML += "<";
	// The element is written with the prefix WebdavUtil assigns to its namespace, not the prefix
	// used in the request.
	l_propertyXML += WebdavUtil.getNamespacePrefix(l_extraNs);
	l_propertyXML += l_child.getLocalName();

	NamedNodeMap l_attrNodeMap = l_child.getAttributes();

	for(int j=0;j<l_attrNodeMap.getLength();j++)
	{
	    l_propertyXML += getAttribute(l_attrNodeMap.item(j));
	}

	l_propertyXML += ">";

	NodeList l_customChildList = l_child.getChildNodes();

	if(l_customChildList.getLength() > 0)
	{
	    l_propertyXML += getPropertyValue(l_customChildList);

	}

	l_propertyXML += "</";
	l_propertyXML += WebdavUtil.getNamespacePrefix(l_extraNs);
	l_propertyXML += l_child.getLocalName();
	l_propertyXML += ">";

	return l_propertyXML;

    }

    private String getAttribute(Node p_attrNode) throws StorageServerException {
	String l_attribute = "";
	// Namespace declaration attributes are left out. The namespaces themselves are tracked through
	// findNamespace.
	if(p_attrNode.getPrefix() == null || !p_attrNode.getPrefix().equals("xmlns")) {
	    l_attribute = l_attribute.concat(" ");
	    l_attribute = l_attribute.concat(getNormalizedPrefix(p_attrNode));
	    l_attribute = l_attribute.concat(p_attrNode.getLocalName());
	    l_attribute = l_attribute.concat("=\"");
	    l_attribute = l_attribute.concat(WebdavUtil.escapeXmlCharacters(p_attrNode.getNodeValue()));
	    l_attribute = l_attribute.concat("\"");
	}
	return l_attribute;
    }

    private String getNormalizedPrefix(Node p_node) throws StorageServerException {
	String l_normalizedPrefix = "";
	String l_attNamespaceName = p_node.getNamespaceURI();
	// Unqualified attributes have a null URI and get no prefix. The xml prefix is written
	// literally, since it is bound without being declared.
	if (l_attNamespaceName == null) {
	    l_attNamespaceName = "";
	}
	if (!(l_attNamespaceName.equals(""))) {
	    if(p_node.getPrefix() != null && p_node.getPrefix().equals("xml"))
	    {
		l_normalizedPrefix = "xml:";
	    } else {
		Namespace l_attNamespace = findNamespace(l_attNamespaceName);
		l_normalizedPrefix = WebdavUtil.getNamespacePrefix(l_attNamespace);
	    }
	}
	return l_normalizedPrefix;
    }


    private String getPropertyTextValue(Text p_child)
    {
	String l_propertyText = "";
	if (m_isValueXml) {
	    l_propertyText = WebdavUtil.escapeXmlCharacters(p_child.getNodeValue());
	} else {
	    l_propertyText = p_child.getNodeValue();
	}
	return l_propertyText;
    }

    /**
     * This requires m_currentNamespace to be set, which setProp does before reading the value. A
     * namespace other than the property's own is added to m_extraNamespaces once per property.
     */
    private Namespace findNamespace(String p_attNamespaceName) throws StorageServerException
    {
	Namespace l_attNamespace = null;
	if(!(m_currentNamespace.getName().equals(p_attNamespaceName)))
	{
	    Iterator l_iter = m_extraNamespaces.iterator();
	    while(l_iter.hasNext())
	    {
		Namespace l_curr = (Namespace)l_iter.next();
		if(l_curr.getName().equals(p_attNamespaceName))
		{
		    l_attNamespace = l_curr;
		}
	    }

	    if(l_attNamespace == null)
	    {
		l_attNamespace = findOrCreateNamespace(p_attNamespaceName, m_context);
		m_extraNamespaces.add(l_attNamespace);
	    }
	}
	else
	{
	    l_attNamespace = m_currentNamespace;
	}
	return l_attNamespace;
    }

    /**
     * Loops through all the property names of a set element, creating
     * or updating each property on the resource.
     * @throws StorageServerException For various exceptional events
     */
    private void setProp(NodeList p_propNameList) throws StorageServerException, InvalidRequestException, PropertyInvalidException {
	// loops through all the propertynames in the request
	for(int j=0; j<p_propNameList.getLength(); j++) {

	    Node l_propName = p_propNameList.item(j);
	    if(l_propName instanceof Element) {
		boolean l_isArray = false;
		boolean l_noArrayType = false;
		// Lookup or set alternative language of property
		m_xmlLang = ((Element)l_propName).getAttribute("xml:lang");
		if (m_xmlLang == null || m_xmlLang.equals("")) {
		    m_xmlLang = null;
		}
		// Lookup and convert the type hint
		Attr l_datatype = ((Element)l_propName).getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		if (l_datatype != null) {
		    String l_datatypeValue = l_datatype.getValue();
		    // This drops a namespace prefix from the type hint, e.g. "xs:int" becomes "int". A
		    // colon at index 0 is left in place.
		    int l_colon = l_datatypeValue.indexOf(":");
		    if (l_colon > 0) {
			l_datatypeValue = l_datatypeValue.substring(l_colon+1);
		    }
		    Attr l_arrayType = ((Element)l_propName).getAttributeNodeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
		    if (l_datatypeValue.equals("Array") && l_arrayType == null) {
			l_noArrayType = true;
		    } else if (l_datatypeValue.equals("Array")) {
			l_datatypeValue = l_arrayType.getValue();
			l_colon = l_datatypeValue.indexOf(":");
			if (l_colon > 0) {
			    l_datatypeValue = l_datatypeValue.substring(l_colon+1);
			}
			// Given arrayType "xs:string[3]", the prefix step above yields "string[3]" and this
			// step yields "string". The lookup is then flagged as an array.
			l_colon = l_datatypeValue.indexOf("[");
			if (l_colon > 0) {
			    l_datatypeValue = l_datatypeValue.substring(0, l_colon);
			}
			m_currentDatatype = PropertyDefinitionImpl.datatypeLookup(l_datatypeValue, true);
			l_isArray = true;
		    } else {
			m_currentDatatype = PropertyDefinitionImpl.datatypeLookup(l_datatypeValue, false);
		    }
		} else {
		    // With no xsi:type attribute, a default datatype code is used.
		    m_currentDatatype = 1;
		}

		String l_propNamespaceName = l_propName.getNamespaceURI();
		if (l_propNamespaceName == null) {
		    l_propNamespaceName = "";
		}

		String l_propertyName = Xml.unescapeStringForXmlElementName(l_propName.getLocalName());
		m_currentNamespace = findOrCreateNamespace(l_propNamespaceName, m_context);
		m_currentProperty = new PropertyID(m_currentNamespace, l_propertyName);
		m_isValueXml = false;

		// The set of extra namespaces is rebuilt for each property, so namespaces used in one
		// value are not passed along with the next.
		m_extraNamespaces = new HashSet(10);
		// Every property namespace is recorded so the multistatus response can declare it.
		m_namespaces.put(l_propNamespaceName, m_currentNamespace);
		if (l_noArrayType) {
		    handleException(new IllegalArgumentException("missing arrayType attribute for property " + m_currentProperty));
		    continue;
		}

		String l_propValue = "";
		if (l_isArray) {
		    l_propValue = getArrayPropertyValue(l_propName.getChildNodes());
		} else {
		    l_propValue = getPropertyValue(l_propName.getChildNodes());
		    // Any element child overrides the xsi:type hint, including an array hint, with
		    // datatype code 0.
		    if (m_isXMLValue) {
			m_currentDatatype = 0;
		    }
		}

		if (XSSLog.m_bWebDavTrace) {
		    XSSLog.log(XSSLog.WEBDAV_TRACE, "ProppatchDocHandler:422", "PROPPATCH set prop '<" + l_propertyName + ">' to '<" + l_propValue + ">' on dir entry " + m_dirEnt.getName());
		}

		try {
		    //see if the property already exists on the item
		    PropertyImpl l_currentProp = m_resource.findProperty(m_currentProperty);
		    if (l_currentProp == null) {
			// property doesn't exist, so set it using a new
			// property definition and default permission
			l_currentProp = m_resource.createCustomProperty(m_currentProperty, m_currentDatatype, l_propValue, m_xmlLang, m_extraNamespaces);
		    } else {
			// property does exist, so set its value
			l_currentProp.setPropertyValue(l_propValue, m_xmlLang, m_extraNamespaces, true);
		    }

		    // The create or set above has already been written. Only the reported status becomes
		    // 424 once an earlier update failed.
		    if (m_hadError) {
			// previous object creation and set has failed,
			// so fail this one
			m_propList.addElement(new ProppatchProperty(m_currentProperty,
								    m_currentNamespace,
								    WebdavUtil.getDatatypeForWebdav(l_currentProp, false),
								    "HTTP/1.1 424 Failed Dependency"));
		    }
		    else {
			// property creation and set succeeded
			m_propList.addElement(new ProppatchProperty(m_currentProperty,
								    m_currentNamespace,
								    WebdavUtil.getDatatypeForWebdav(l_currentProp, false),
								    "HTTP/1.1 200 OK"));
		    }
		}
		catch(BridelinException l_e) {
		    handleException(l_e);
		}
	    }
	}
    }

    /**
     * The first failure flips m_hadError and rewrites every earlier entry to 424 before this entry
     * is added, so the failing property keeps its own status. For example, with three sets where
     * the second fails, the result is 424, 409, 424.
     */
    private void handleException(Exception p_e)
    {
	if(!m_hadError) {
	    m_hadError = true;
	    resetPropertiesToFail();
	}

	String l_errorString = "HTTP/1.1 409 Conflict";//by default
	//if exception occurred - determine correct error message
	if (p_e instanceof EntryLockedException) {
	    l_errorString = "HTTP/1.1 423 Locked";
	}
	else if (p_e instanceof EntryConditionsException) {
	    l_errorString = "HTTP/1.1 412 Precondition Failed";
	}
	else if (p_e instanceof EntryPermissionDeniedException) {
	    // report 401 (Unauthorized) when the request is unauthenticated
	    if(m_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
		l_errorString = "HTTP/1.1 401 Unauthorized";
	    }
	}
	else if (p_e instanceof PropertyValueFormatException) {
	    l_errorString = "HTTP/1.1 422 Unprocessable Entity";
	}

	m_propList.addElement(new ProppatchProperty(m_currentProperty, m_currentNamespace, "", l_errorString));
	// A StorageServerException is always logged. Other failures are logged only while WebDAV
	// tracing is on.
	if (p_e instanceof StorageServerException) {
	    XSSLog.logException(XSSLog.WEBDAV_ERROR, "ProppatchDocHandler:497", "Catch StorageServerException in setProp", p_e);
	} else if (XSSLog.m_bWebDavTrace) {
	    XSSLog.log(XSSLog.WEBDAV_TRACE, "ProppatchDocHandler:555", "Handling exception type " + p_e.getClass() + " while setting property " + m_currentProperty + "; returning error " + l_errorString + " in response body ");
	}
    }

    /**
     * Removes a property from a resource.
     * @throws UnprocessableEntityException If the property name element of the remove element of the request body contains
     *        nested elements
     */
    private void removeProp(NodeList p_propNameList) throws UnprocessableEntityException, StorageServerException, InvalidRequestException
    {
	for(int j=0; j<p_propNameList.getLength(); j++) {

	    Node l_propName = p_propNameList.item(j);

	    if (XSSLog.m_bWebDavTrace) {
		XSSLog.log(XSSLog.WEBDAV_TRACE, "ProppatchDocHandler:513", "attempt to remove prop '<" + l_propName.getLocalName() + ">'");
	    }

	    if(l_propName instanceof Element) {
		String l_propNamespaceName = l_propName.getNamespaceURI();
		if (l_propNamespaceName == null) {
		    l_propNamespaceName = "";
		}

		m_currentNamespace = findOrCreateNamespace(l_propNamespaceName, m_context);
		m_currentProperty = new PropertyID(m_currentNamespace, Xml.unescapeStringForXmlElementName(l_propName.getLocalName()));
		m_namespaces.put(l_propNamespaceName, m_currentNamespace);

		NodeList l_propValueList = l_propName.getChildNodes();

		// check for empty node
		if (l_propValueList.getLength() > 0) {
		    // This exception leaves the whole parse, not just this property. Entries already in
		    // the list stay there.
		    throw new UnprocessableEntityException("PropatchDocHandler:526 - removing property name '" + l_propName.getLocalName() + "' must not have value", m_context);
		}

		try {
		    PropertyImpl l_prop = m_resource.findProperty(m_currentProperty);
		    // Removing a property that does not exist is reported as 200 OK.
		    if (l_prop == null) {
			// property doesn't exist, so we just return success
			m_propList.addElement(new ProppatchProperty(m_currentProperty,
								    m_currentNamespace,
								    "",
								    "HTTP/1.1 200 OK"));
		    }
		    else {
			// property exists, so remove it
			m_dirEnt.deleteProperty(l_prop);

			if (m_hadError) {
			    // previous modification has failed, so
			    // fail this one
			    m_propList.addElement(new ProppatchProperty(m_currentProperty,
									m_currentNamespace,
									"",
									"HTTP/1.1 424 Failed Dependency"));
			}
			else {
			    //property removal succeeded
			    m_propList.addElement(new ProppatchProperty(m_currentProperty,
									m_currentNamespace,
									"",
									"HTTP/1.1 200 OK"));
			}
		    }
		}
		catch(EntryWriteException l_ewe)
		{
		    if(!m_hadError) {
			m_hadError = true;
			resetPropertiesToFail();
		    }

		    m_propList.addElement(new ProppatchProperty(m_currentProperty, m_currentNamespace, "","HTTP/1.1 409 Conflict"));
		}
		catch(StorageServerException l_ide)
		{
		    XSSLog.logException(XSSLog.WEBDAV_ERROR, "ProppatchDocHandler:574", "Catch StorageServerException in removeProp", l_ide);
		    if(!m_hadError) {
			m_hadError = true;
			resetPropertiesToFail();
		    }

		    m_propList.addElement(new ProppatchProperty(m_currentProperty, m_currentNamespace, "", "HTTP/1.1 409 Conflict"));
		}
		catch(BridelinException l_xe) {
		    if(!m_hadError) {
			m_hadError = true;
			resetPropertiesToFail();
		    }
		    // any other failure is reported as a locked error
		    m_propList.addElement(new ProppatchProperty(m_currentProperty, m_currentNamespace, "", "HTTP/1.1 423 Locked"));
		}
	    }
	}
    }

    /**
     * An unknown URI, including the empty one, creates a new namespace. This happens for removes
     * as well as sets.
     */
    private static Namespace findOrCreateNamespace(String p_name, Context p_context) throws StorageServerException
    {
	try {
	    Namespace l_return = Namespace.find(p_name);
	    if(l_return == null)
		return Namespace.create(p_name);
	    else
		return l_return;
	}
	catch(InternalException l_ie)  {
	    throw new StorageServerException("ProppathDocHandler:651", l_ie, p_context);
	}
    }

    /**
     * All the elements in the response body would be changed to reflect a 424 failed dependency
     * since at least 1 property modification/removal has failed.
     */
    private void resetPropertiesToFail()
    {
	// Every entry is rewritten, including earlier 200 results for removes of properties that do
	// not exist.
	Enumeration l_e = m_propList.elements();
	while (l_e.hasMoreElements()) {
	    ((ProppatchProperty)l_e.nextElement()).setStatus("HTTP/1.1 424 Failed Dependency");
	}
    }

    private boolean m_isXMLValue = false;
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/ProppatchDocHandler.java,v 42.15 2004/10/07 20:42:53 devuser Exp $");

}
