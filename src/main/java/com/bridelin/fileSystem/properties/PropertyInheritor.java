/*
 * Builds the set of property values a new child of a directory should receive, from the parent
 * directory's child-inherit-on-create XML value. The constructor reads that value from the parent
 * and parses it at once, so getInheritedProperties only returns the map filled during
 * construction. Each element under the root becomes one entry keyed by namespace and local name.
 * Its content is turned back into XML text by getTopLevelPropertyValue, createPropertyValue and
 * getAttributes, and an empty entry is filled from the parent's own property of that name. The
 * static validate and recreateInheritanceProperty work on a raw value without an instance.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.properties.ChildInheritOnCreateProperty;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PropertyInheritor is used for inheriting property values for a directory's children. 
 *
 */

public class PropertyInheritor
	{ 	
	public static final String CHILDINHERITNAME = "child-inherit-on-create";

	private Context m_context;
	private String m_schemaName;
	private VirtualServer m_vServer;
	/**
	 * Maps PropertyID to the String value a child should get; it stays empty when the parent's
	 * value is null or empty.
	 */
	private HashMap m_inheritedProperties;
	private String m_childInheritPropertyValue;
	private DirectoryEntry m_parentDirectory;	
	
	/**
	 * The parent must also be a DirectoryEntry, since it is cast to one here and later passed to
	 * WebdavResource. Any InternalException from reading or parsing, such as malformed XML or an
	 * unknown namespace, is rethrown as StorageServerException, so a failed parse yields no
	 * instance.
	 */
	public PropertyInheritor(VirtualServer p_vServer, Directory p_parentDirectory, Context p_context)
					throws StorageServerException
		{
		m_context =p_context;
		m_vServer= p_vServer;
		m_inheritedProperties=new HashMap();
		m_parentDirectory =(DirectoryEntry) p_parentDirectory;
		m_schemaName= m_parentDirectory.getDocstoreName();
		
		try
			{
			m_childInheritPropertyValue=getInheritedPropertiesValue();
			parseChildInheritProperty(m_childInheritPropertyValue);
			}
		catch (InternalException p_ie)
			{
			throw new StorageServerException("PropertyInheritor:81", p_ie, p_context);
			}
		}
		
	/**
	 * Returns the map itself, not a copy, so a caller that changes it changes what this instance
	 * reports.
	 */
	public HashMap getInheritedProperties()
		{
			return m_inheritedProperties;
		}
		
/** Replaces the first line of the value with a D:prop tag declaring the Bridelin, DAV and given namespaces. */
	public static String recreateInheritanceProperty (HashSet p_valueNamespaces, String p_value)
		{
		// An empty value stays empty rather than gaining a bare D:prop wrapper; a null value is
		// not accepted, since equals is called on it.
		if (p_value.equals(""))
			return "";
		
		if (XSSLog.m_bPropertyTrace)
				XSSLog.log (XSSLog.PROPERTY_TRACE,"XMLProperty:356","The value before recreation is "+p_value);
		// StringTokenizer drops empty tokens, so blank lines vanish and the discarded line is the
		// first non-empty one, whatever it holds; a value made only of newlines makes nextToken
		// throw NoSuchElementException.
		StringTokenizer l_lines=new StringTokenizer (p_value,"\n");
		String l_garbage =l_lines.nextToken();
		String l_propTag ="<D:prop "+WebdavUtil.getNamespaceDeclaration(Namespace.findBridelinNamespace());
		l_propTag=l_propTag+ " "+WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace());
		if (p_valueNamespaces !=null)
			{
			Iterator l_nsIter=p_valueNamespaces.iterator();
			while (l_nsIter.hasNext())
				{
				Namespace l_ns =(Namespace) l_nsIter.next();
				// The Bridelin and DAV namespaces are already declared on the tag. Declaring them
				// again would repeat an xmlns attribute and make the value ill-formed.
				if (!l_ns.equals(Namespace.findBridelinNamespace()) && !l_ns.equals(Namespace.findDavNamespace()))
					l_propTag=l_propTag+" "+WebdavUtil.getNamespaceDeclaration(l_ns);
				
				}
			}
		l_propTag=l_propTag+">";
		String l_newValue=l_propTag;
		// The remaining lines are copied in order, each rejoined with one newline; for the lines
		// <a>, <x:p>1</x:p> and </D:prop>, the result is the new tag, then <x:p>1</x:p> and
		// </D:prop> on their own lines.
		while (l_lines.hasMoreTokens())
			{
				String l_nextLine=l_lines.nextToken();
				l_newValue=l_newValue+"\n"+l_nextLine;
			}
		if (XSSLog.m_bPropertyTrace)
				XSSLog.log (XSSLog.PROPERTY_TRACE,"XMLProperty:363","The value after recreation is "+l_newValue);
		return l_newValue;
		}
		
/** Checks that the value of the inheritance property is well-formed XML. */
	public static void validate (String p_inheritProp, Context p_context)
				throws InternalException, UnprocessableEntityException
		{	
			// Only parsing is checked and the parsed document is discarded; namespaces are not
			// looked up with Namespace.find, so a value passing here can still fail in the
			// constructor.
			if (p_inheritProp.equals(""))
				return;
			DocumentBuilder l_parser = null;
		try
			{
			l_parser = XmlParserFactory.getDOMParser();
			}
		catch (ParserConfigurationException l_pce)
			{
			throw new InternalException ("PropertyInheritor:251", l_pce);
			}
		try
			{
			l_parser.parse(new InputSource(new StringReader(p_inheritProp)));
			}
		catch (IOException l_ioe)
			{
			throw new InternalException ("PropertyInheritor:259", l_ioe);
			}
  		catch (SAXException l_se)
			{
    	// A parse error counts as bad client input, while parser setup or read failures become
    	// InternalException.
    	throw new UnprocessableEntityException ("PropertyInheritor:246 - Invalid value for property inheritance: "+p_inheritProp, l_se, p_context);
  		}
		 if (XSSLog.m_bPropertyTrace)
					XSSLog.log (XSSLog.PROPERTY_TRACE,"PropertyInheritor:246","Valid value for property inheritance: "+p_inheritProp);
		}
		
	private String getInheritedPropertiesValue() throws InternalException
		{
		return((Directory) m_parentDirectory).getChildInheritOnCreate();
		}
		
	private void parseChildInheritProperty (String p_inheritProp)throws InternalException
		{		
		// With no value nothing is put in the map, not even the child-inherit-on-create entry
		// added at the end.
		if (p_inheritProp==null || p_inheritProp.equals(""))
			{
			return;
			}
		DocumentBuilder l_parser = null;
		Document l_doc;
		try
			{
			l_parser = XmlParserFactory.getDOMParser();
			l_doc =null;
			}
		catch (ParserConfigurationException l_pce)
			{
			throw new InternalException ("PropertyInheritor:240", l_pce);
			}
		try
			{
			l_doc =l_parser.parse(new InputSource(new StringReader(p_inheritProp)));
			}
		catch (IOException l_ioe)
			{
			throw new InternalException ("PropertyInheritor:255", l_ioe);
			}
  		catch (SAXException l_se)
			{
    		throw new InternalException ("PropertyInheritor:257", l_se);
  			}
  		Element l_rootNode =l_doc.getDocumentElement();

  		NodeList l_propNodes=l_rootNode.getChildNodes();
  		boolean l_bInheritedChildInherit=false;
  		for (int i=0; i<l_propNodes.getLength(); i++)	
			{
			Node l_propNode=l_propNodes.item(i);
			// Text between entries, such as indentation, is skipped, and other node types at this
			// level fall through both branches and are ignored.
			if (l_propNode instanceof Text) {}
			else if (l_propNode instanceof Element)
				{
				Element l_propElement =(Element) l_propNode;
				String l_propName=l_propElement.getLocalName();
				String l_namespaceName =l_propElement.getNamespaceURI();
				String l_prefix =l_propElement.getPrefix();
				// getLocalName returns null for elements built without namespace support; such
				// elements are skipped.
				if (l_propName!=null)
					{						
					Namespace l_currentNamespace =Namespace.find(l_namespaceName);
					if (l_currentNamespace==null)
						{
						throw new InternalException ("PropertyInheritor:280 - Error: the namespace "+l_namespaceName+"couldn't be found.");
						} 
					StringBuffer l_valueBuffer =new StringBuffer ("");	
					NodeList l_childNodes =l_propElement.getChildNodes();// these should only be texts and elements
					int j;
					// Element children are serialized with their namespace declarations, text
					// children are appended as getNodeValue returns them, and any other node type,
					// such as a comment, aborts the parse.
					for (j=0; j<l_childNodes.getLength(); j++)
						{  							
 						if (l_childNodes.item(j) instanceof Element)
							{
							String l_value =getTopLevelPropertyValue((Element)l_childNodes.item(j));
							l_valueBuffer.append(l_value);  								
							} 
						else if (l_childNodes.item(j) instanceof Text)
							l_valueBuffer.append(l_childNodes.item(j).getNodeValue()); 
						else
							throw new InternalException ("PropertyInheritor:304 - Not a valid node here "+l_childNodes.item(j));
						}
					String l_value=l_valueBuffer.toString();
					// An entry with no content, such as an empty x:size element, means copy the
					// parent's current value; whitespace counts as content, so a single space is
					// stored as is.
					if (l_value.equals(""))
						{
						l_value =getValueFromParent(l_currentNamespace.getName(), l_propName);
						}
					if (XSSLog.m_bPropertyTrace)
							XSSLog.log (XSSLog.PROPERTY_TRACE,"PropertyInheritor:314","Property: "+l_currentNamespace.getName()+":"+l_propName+"="+l_value);
					// Null means the parent has no such property, so the entry is left out.
					if (l_value !=null)
						{	
						PropertyID l_propID =new PropertyID (l_currentNamespace, l_propName);
 						if (l_propID.equals(ChildInheritOnCreateProperty. CHILD_INHERIT_ON_CREATE.getPropertyID()))
  							l_bInheritedChildInherit=true;
						m_inheritedProperties.put(l_propID,l_value);
						}	
					} 
				} 
			} 
		// Unless the value lists child-inherit-on-create itself, the parent's whole raw value is
		// inherited under that property, so grandchildren get the same rules; a value listing only
		// x:color yields x:color plus child-inherit-on-create set to the full text.
		if (!l_bInheritedChildInherit)
			{
 			m_inheritedProperties.put(ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE.getPropertyID(),p_inheritProp);
  			}   
		} 

	private String getValueFromParent(String p_namespaceName, String p_propertyName) throws InternalException
		{
		if (p_namespaceName==null)
			return null;
		Property l_parentProperty =null;
		try 
			{	
			// Looks the property up through the parent's WebDAV resource, rethrowing storage and
			// request failures as InternalException.
			WebdavResource l_resource = WebdavResource.getWebdavResource (m_parentDirectory);
			l_parentProperty =l_resource.findProperty (new PropertyID (Namespace.find(p_namespaceName), p_propertyName));
			}
		catch (StorageServerException p_sse)
				{
				throw new InternalException ("PropertyInheritor:358 - Error while trying to retrieve dead property", p_sse);
				}
		catch (InvalidRequestException p_ire)
				{
				throw new InternalException ("PropertyInheritor:360 - Error while trying to retrieve dead property", p_ire);
				}
		if (l_parentProperty !=null)
			{
			return l_parentProperty.getValue();
			}
		else
			return null;
  		}

/*support method*/
/** Serializes the given element and its content, declaring all namespaces used on the root tag.
  * <p> 
  * @param p_root	the top level element of the property value
  */
	private String getTopLevelPropertyValue(Element p_root) throws InternalException
		{
		// Keys are prefixes and values URIs, so if two elements use one prefix for different URIs
		// the one put last is declared. The root's prefix is recorded so its namespace is declared
		// even when the declaration sat on the enclosing D:prop.
		HashMap	namespaces = new HashMap();
		StringBuffer valueBuffer =new StringBuffer ("");		
		namespaces.put(p_root.getPrefix(), p_root.getNamespaceURI());  
		NodeList l_childNodes =p_root.getChildNodes();// these should only be texts and elements
  		int i;
		for (i=0; i<l_childNodes.getLength(); i++)
			{
			// Children are serialized before the root tag is built, because the root tag must
			// declare every prefix they record.
			if (l_childNodes.item(i) instanceof Text)
				{ 
				valueBuffer.append( WebdavUtil.escapeXmlCharacters(l_childNodes.item(i).getNodeValue())); 
				}
			else if (l_childNodes.item(i) instanceof Element)
				{
				StringBuffer l_littleBuffer = new StringBuffer(""); 
				createPropertyValue(l_littleBuffer, (Element)l_childNodes.item(i), namespaces);
				valueBuffer.append(l_littleBuffer);  								
				} 
			else
				throw new InternalException ("PropertyInheritor:460 - Not a valid node here "+l_childNodes.item(i));
			} 
	
		String rootOpenTag = new String("<" + p_root.getNodeName() + getAttributes(p_root, namespaces));  
		// For x:color declaring x, holding y:shade whose y was declared on D:prop, the map holds x
		// and y; x is already an attribute, so only xmlns:y is added and the fragment parses on
		// its own.
		Iterator iter = namespaces.keySet().iterator();
			while(iter.hasNext())
				{
	      	String prefix = (String)iter.next();
	      	String namespaceURI = (String)namespaces.get(prefix);
	      	// the default namespace and the root's own declarations are already on the tag
	      	if (prefix != null && !p_root.hasAttribute("xmlns:" + prefix))
		rootOpenTag = rootOpenTag + " xmlns:" + prefix + "=\"" + namespaceURI + "\""; 
				}
		rootOpenTag = rootOpenTag + ">"; 
		String rootCloseTag = new String("</" + p_root.getNodeName() + ">");
		return rootOpenTag + valueBuffer.toString() + rootCloseTag; 
		}

 
/** Appends the given element and its content to the buffer and records the namespaces it uses.
 * <p> 
 * @param p_buffer	the buffer the serialized element is appended to
 * @param p_thisNode	the element to serialize
 * @param p_namespaces	prefix to namespace URI map that is filled in
 */
	private void createPropertyValue(StringBuffer p_buffer, Element p_thisNode, HashMap p_namespaces) 
					throws InternalException    
		{		
		// Nested tags get only the declarations present as their own attributes; the prefixes
		// recorded here are declared on the root by getTopLevelPropertyValue. An unprefixed
		// element records a null key, which that loop skips.
		p_buffer.append("<" + p_thisNode.getNodeName() + getAttributes(p_thisNode, p_namespaces) + ">");   
		p_namespaces.put(p_thisNode.getPrefix(), p_thisNode.getNamespaceURI());
		NodeList l_childList = p_thisNode.getChildNodes();
		int i;
		for (i=0; i<l_childList.getLength(); i++)
			{
			Node l_aNode =l_childList.item(i);  				
			if(l_aNode instanceof Text)
				p_buffer.append(WebdavUtil.escapeXmlCharacters(l_aNode.getNodeValue()));
			else if (l_aNode instanceof Element)
				createPropertyValue(p_buffer, (Element) l_aNode, p_namespaces); 
			else
				throw new InternalException ("PropertyInheritor:505 - Not a valid node here "+l_aNode);
			} 
		p_buffer.append("</" + p_thisNode.getNodeName() + ">");  
		} // end createPropertyValue

	/** Serializes the element's attributes and records the namespaces of prefixed ones. An
	 * unprefixed element declares its default namespace unless it does so itself.
	 */
	private static String getAttributes(Element p_element, HashMap p_namespaces)
		{
		StringBuffer l_buffer = new StringBuffer();
		// Every attribute is written with an escaped value, including xmlns ones, but only
		// prefixed non-xmlns attributes enter the map, since xmlns:p declares p rather than using
		// it.
		NamedNodeMap l_attributes = p_element.getAttributes();
		for (int j=0; j<l_attributes.getLength(); j++)
			{
			Node l_attr = l_attributes.item(j);
			String l_attrPrefix = l_attr.getPrefix();
			if (l_attrPrefix != null && !l_attrPrefix.equals("xmlns"))
				p_namespaces.put(l_attrPrefix, l_attr.getNamespaceURI());
			l_buffer.append(" " + l_attr.getNodeName() + "=\"" + WebdavUtil.escapeXmlCharacters(l_attr.getNodeValue()) + "\"");
			}
		// Each unprefixed element without its own xmlns gets one, empty when it has no namespace,
		// so the fragment keeps its default namespace, or none, outside its context.
		if (p_element.getPrefix() == null && !p_element.hasAttribute("xmlns"))
			l_buffer.append(" xmlns=\"" + (p_element.getNamespaceURI() == null ? "" : p_element.getNamespaceURI()) + "\"");
		return l_buffer.toString();
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/PropertyInheritor.java,v 42.11 2004/07/21 04:22:53 jdoe Exp $");

} // end class PropertyInheritor
