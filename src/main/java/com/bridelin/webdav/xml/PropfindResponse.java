/*
 * Writes the XML multistatus body for a PROPFIND or a DASL search. One of the two static print
 * methods builds an instance, sets status 207, streams the document and finishes the response. An
 * instance works either over a result set, giving one response element per entry, or over the
 * request's own resource when no result set is given. The mode string decides the output: "PROP"
 * prints only the selected properties, "PROPNAME" prints names only, and any other value prints
 * allprop values. In PROP mode the namespace lookup on the root element must run before any
 * response is printed, because it fills the temporary namespace table that later per-resource
 * lookups read.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.dasl.DaslResultSetImpl;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PropfindResponse
{
	
	/**
	 * These attribute fragments use the b prefix, which printMultistatus declares only for user
	 * agents that need datatype information.
	 */
	public static final String DATETIME_DATATYPE		= " b:dt=\"dateTime.tz\"";
	public static final String RFC1123_DATATYPE			= " b:dt=\"dateTime.rfc1123\"";
	public static final String INT_DATATYPE				= " b:dt=\"int\"";
	
	/**
	 * Main entry point for WebDAV PROPFIND method
	 * 
	 * @param p_webdavReq
	 * @param p_webdavRes
	 * @param p_resultSet
	 * @param p_bExpandRevisions
	 * @exception com.bridelin.common.api.BridelinException
	 */
	public static void print(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, DaslResultSetImpl p_resultSet, boolean p_bExpandRevisions) throws BridelinException
	{
		PropfindResponse response = new PropfindResponse(p_webdavReq, p_webdavRes, p_resultSet, p_bExpandRevisions);
		
		java.io.PrintWriter l_out;
		// The status is always 207, even when the query was stopped; that case is reported inside
		// the body as a 507 response element instead.
		int l_status = 207;
		// A stopped query is written through the normal print writer, and every other case goes
		// through the writer chosen by selectPrintWriter.
		if (p_resultSet.wasQueryStopped())
		{
			l_out = p_webdavRes.getNormalPrintWriter();
		}
		else
		{
			l_out = p_webdavRes.selectPrintWriter();
		}
		// The success status is set before any body is printed, and finish is called only after
		// the whole multistatus has been written.
		p_webdavRes.setSuccess(l_status);
		response.printMultistatus(l_out);
		p_webdavRes.finish();
	} // print()
	
	/**
	 * Entry point for a multi-status response over a given list of selected properties
	 * 
	 * @param p_webdavReq
	 * @param p_webdavRes
	 * @param p_selectedProps
	 * @param p_type
	 * @param p_bExpandRevisions
	 * @exception com.bridelin.common.api.BridelinException
	 */
	public static void print(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, Vector p_selectedProps, String p_type, boolean p_bExpandRevisions) throws BridelinException
	{
		// No result set is passed here, so m_resultSet stays null and printMultistatus takes the
		// single-response path for the request's own resource.
		PropfindResponse response = new PropfindResponse(p_webdavReq, p_webdavRes, p_selectedProps, p_type, p_bExpandRevisions);
		p_webdavRes.setSuccess(207);
		response.printMultistatus(p_webdavRes.selectPrintWriter());
		p_webdavRes.finish();
	}
	
	/**
	 * @param p_out
	 * @param p_props
	 * @param p_status
	 */
	public static void genPropstatElement(PrintWriter p_out, Vector p_props, String p_status) throws InternalException
	{
		// A null or empty list writes nothing at all, so callers may pass empty lists without
		// getting an empty propstat.
		if ((p_props == null) || (p_props.size() <= 0))
		{
			return;
		}
		
		p_out.println("    <D:propstat>");
		p_out.print("    <D:prop");
		
		// Each element of p_props is an Object[] pair: index 0 holds the PropertyID and index 1
		// holds the String value, or null.
		HashSet l_declaredNamespaces = new HashSet();
		for (int i = 0; i < p_props.size(); i++ )
		{
			com.bridelin.fileSystem.properties.PropertyID l_propID = (com.bridelin.fileSystem.properties.PropertyID) ((Object[]) p_props.elementAt(i))[0];
			Namespace l_ns = l_propID.getNamespace();
			// A namespace is declared only when its ID is nonzero and its name is non-empty, and
			// HashSet.add returns false for a name already seen. For example, three properties in
			// one non-DAV namespace give a single xmlns declaration.
			if (l_ns.getID() != 0 && l_ns.getName().length() > 0 && l_declaredNamespaces.add(l_ns.getName()))
			{
				p_out.print(" " + com.bridelin.util.WebdavUtil.getNamespaceDeclaration(l_propID.getNamespace()));
			}
		}
		
		p_out.println(">");
		
		for (int i = 0; i < p_props.size(); i++)
		{
			com.bridelin.fileSystem.properties.PropertyID l_propID = (com.bridelin.fileSystem.properties.PropertyID) ((Object[]) p_props.elementAt(i))[0];
			String l_value = (String) ((Object[]) p_props.elementAt(i))[ 1];
			p_out.print("<" + com.bridelin.util.WebdavUtil.getNamespacePrefix(l_propID.getNamespace()) + l_propID.getPropertyName());
			
			// A null value gives an empty element such as <ns:name/>; any other value is written
			// between the open and close tags exactly as given.
			if (l_value == null)
			{
				p_out.println("/>");
			}
			else
			{
				p_out.print(">");
				p_out.print(l_value);
				p_out.println("</" + com.bridelin.util.WebdavUtil.getNamespacePrefix(l_propID.getNamespace()) + l_propID.getPropertyName() + ">");
			}
		}
		p_out.println("    </D:prop>");
		p_out.println("    <D:status>" + p_status + "</D:status>");
		p_out.println("    </D:propstat>");
	}
	
	/**
	 * Constructor merely initializes member variables
	 * 
	 * @param p_webdavReq
	 * @param p_webdavRes
	 * @param p_resSet
	 * @param p_bExpandRevisions
	 */
	public PropfindResponse(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, DaslResultSetImpl p_resSet, boolean p_bExpandRevisions)
	{
		m_webdavReq				= p_webdavReq;
		m_webdavRes				= p_webdavRes;
		m_resultSet				= p_resSet;
		m_expandRevisions		= p_bExpandRevisions;
		// Both the selected properties and the mode come from the result set, so that the search's
		// select clause drives the output.
		m_selectedProperties 	= m_resultSet.getSelectProperties();
		m_type					= m_resultSet.getSelectMode();
	}
	
	/**
	 * Constructor merely initializes member variables
	 * 
	 * @param p_webdavReq
	 * @param p_webdavRes
	 * @param p_selectedProps
	 * @param p_type
	 * @param p_bExpandRevisions
	 */
	public PropfindResponse(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, Vector p_selectedProps, String p_type, boolean p_bExpandRevisions)
	{
		m_webdavReq				= p_webdavReq;
		m_webdavRes				= p_webdavRes;
		m_expandRevisions		= p_bExpandRevisions;
		m_selectedProperties 	= p_selectedProps;
		m_type					= p_type;
	}
	
	/**
	 * Main method of a PropfindResponse - prints XML multi-status response to the client
	 * 
	 * @param p_out
	 * @exception com.bridelin.common.api.BridelinException
	 */
	public void printMultistatus(PrintWriter p_out) throws BridelinException
	{
		p_out.println(Xml.XML_HEADER);
		// The root element always binds D to "DAV:" and declares the XML Schema, schema-instance
		// and SOAP encoding prefixes.
		p_out.print("<D:multistatus xmlns:D=\"DAV:\" xmlns:XS=\"");
		p_out.print("http://www.w3.org/2001/XMLSchema");
		p_out.print("\" xmlns:XSI=\"");
		p_out.print("http://www.w3.org/2001/XMLSchema-instance");
		p_out.print("\" xmlns:SOAP-ENC=\"");
		p_out.print("http://schemas.xmlsoap.org/soap/encoding/");
		p_out.print("\"");
		
		if (m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo())
		{
			p_out.print(" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" ");
		}
		
		// In PROP mode every namespace of the selected properties is declared once on the root
		// element. In the other modes, printNode declares namespaces on each response element
		// instead, because allprop namespaces depend on each resource.
		if (m_type.equals("PROP"))
		{
			printNamespacesOfSelectedProps(p_out);
		}
		p_out.println(">");
		// A null m_resultSet means the second constructor was used, so only the request's own
		// resource is described.
		if (m_resultSet != null)
		{
			printMultipleResponses(p_out);
		}
		else
		{
			printSingleResponse(p_out);
		}
		
		// After the normal responses, a stopped query adds one 507 response, using the href of the
		// request's resource.
		if (m_resultSet != null && m_resultSet.wasQueryStopped())
		{
			String l_href = m_webdavReq.getResourceHref(m_webdavReq.getWebdavResource().getEntry());
			printInsufficientStorageResponse(p_out, l_href);
		}
		
		p_out.println("</D:multistatus>");
	}
	
	private void printSingleResponse(PrintWriter p_out) throws BridelinException, StorageServerException, RevisionNotFoundException, InvalidRequestException, EntryConditionsException, EntryWriteException, EntryLockedException
	{
		WebdavResource l_resource = m_webdavReq.getWebdavResource();
		HashSet l_namespacesInScope = getPropertyExternalNamespaces(l_resource);
		printNodeWithRevisions(p_out, l_resource, l_namespacesInScope);
	}
	
	private void printMultipleResponses(PrintWriter p_out) throws BridelinException, StorageServerException, RevisionNotFoundException, InvalidRequestException, EntryConditionsException, EntryWriteException, EntryLockedException
	{
		WebdavResource l_resource	= null;
		DirectoryEntry l_dirEnt 	= null;
		
		// The response is flushed after each entry, so clients receive results while the rest of
		// the result set is still being read.
		while (m_resultSet.nextEntry())
		{
			l_dirEnt	= (DirectoryEntry) m_resultSet.getCurrentEntry();
			l_resource	= WebdavResource.getWebdavResource(l_dirEnt);
			HashSet l_namespacesInScope = getPropertyExternalNamespaces(l_resource);
			printNodeWithRevisions(p_out, l_resource, l_namespacesInScope);
			m_webdavRes.flush();
		}
	}
	
	/**
	 * @param p_resource
	 * @return HashSet
	 * @throws StorageServerException
	 */
	private HashSet getPropertyExternalNamespaces(WebdavResource p_resource) throws StorageServerException
	{
		// When no properties are selected (allprop), the resource's own namespace set is returned
		// as is.
		if (m_selectedProperties == null || m_selectedProperties.size() == 0)
			return p_resource.getNamespaces();		// <D:allprop />
		
		HashSet l_namespacesInScope = new HashSet(10);
		for (Enumeration l_enum = m_selectedProperties.elements(); l_enum.hasMoreElements();)
		{
			// Find Namespace context of selected property
			com.bridelin.fileSystem.properties.PropertyID l_qName = (com.bridelin.fileSystem.properties.PropertyID) l_enum.nextElement();
			
			try
			{
				// The cache check tests the PropertyID's own namespace. The namespace added
				// afterwards is looked up by name, first in the global registry and then in this
				// response's temporary table.
				if (!l_namespacesInScope.contains(l_qName.getNamespace()))
				{
					Namespace l_ns = com.bridelin.fileSystem.properties.Namespace.find(l_qName.getNamespaceName());
					if (l_ns == null)
					{
						// fall back to a temporary namespace registered for this response
						l_ns = (Namespace) m_tempNamespaces.get(l_qName.getNamespaceName());
					}
						
					l_namespacesInScope.add(l_ns);
				}
			}
			catch (InternalException l_ie)
			{
				// An InternalException from the lookup is wrapped with the resource's context, so
				// callers only handle StorageServerException.
				throw new StorageServerException("PropfindResponse:248", l_ie, p_resource.getContext());
			}
		}
		return l_namespacesInScope;
	}
	
	/**
	 * Determine which namespaces are needed and print declarations for them.
	 */
	private void printNamespacesForEntry(WebdavResource p_resource, PrintWriter p_out) throws StorageServerException
	{
		Iterator l_iter = getPropertyExternalNamespaces(p_resource).iterator();
		
		while (l_iter.hasNext())
		{
			// print namespace declarations
			Object l_obj = l_iter.next();
			// The set from getPropertyExternalNamespaces may come straight from the resource, so
			// each element is checked before the cast.
			if (!(l_obj instanceof Namespace))
			{
				throw new StorageServerException("PropfindResponse:251  Namespaces contained other object: " + l_obj.getClass(), p_resource.getContext());
			}
			
			Namespace l_ns = ((Namespace) l_obj);
			// DAV: is already bound to D on the root element, and an empty name has no prefix, so
			// neither gets a declaration here.
			if (!l_ns.getName().equals("DAV:") && l_ns.getName().length() > 0)
			{
				p_out.print(" " + com.bridelin.util.WebdavUtil.getNamespaceDeclaration(l_ns));
			}
		}
	}
	
	/**
	 * @param p_out
	 */
	private void printNamespacesOfSelectedProps(PrintWriter p_out) throws InternalException
	{
		if (m_selectedProperties == null || m_selectedProperties.size() == 0)
			XSSLog.log(XSSLog.WEBDAV_ERROR, "PropfindResponse:264", "Empty select props vector");
		HashSet l_uniqueNamespaces = getNamespacesFromPropList();
		
		if (l_uniqueNamespaces.isEmpty())
			return;
		
		java.util.Iterator l_iter = l_uniqueNamespaces.iterator();
		
		while (l_iter.hasNext())
		{
			Namespace l_namespace = (Namespace) l_iter.next();
			
			// The DAV namespace is skipped because the root element already declares it as D.
			if (!l_namespace.equals(Namespace.findDavNamespace()))
			{
				p_out.print(" " + com.bridelin.util.WebdavUtil.getNamespaceDeclaration(l_namespace));
			}
		}
	}
	
	/**
	 * @return HashSet
	 */
	private HashSet getNamespacesFromPropList() throws InternalException
	{
		HashSet l_return = new HashSet(1);
		Enumeration l_e;
		
		if (m_selectedProperties != null)
		{
			for (l_e = m_selectedProperties.elements(); l_e.hasMoreElements();)
			{
				// Find Namespace context of selected property
				com.bridelin.fileSystem.properties.PropertyID l_qName = (com.bridelin.fileSystem.properties.PropertyID) l_e.nextElement();
				
				// The namespace is resolved in order: the PropertyID's own namespace, then the
				// registry by name, then this response's temporary table. If all of these fail, a
				// new temporary namespace is created. Caching it by name means later lookups for
				// the same name, here and in getPropertyExternalNamespaces, get that same object
				// back.
				Namespace l_namespace = l_qName.getNamespace();
				if (l_namespace == null)
				{
					l_namespace = Namespace.find(l_qName.getNamespaceName());
				}
				if (l_namespace == null)
				{
					l_namespace = (Namespace) m_tempNamespaces.get(l_qName.getNamespaceName());
					if (l_namespace == null)
					{
						l_namespace = Namespace.getTemporaryNamespace(l_qName.getNamespaceName());
						m_tempNamespaces.put(l_qName.getNamespaceName(), l_namespace);
					}
				}
				
				l_return.add(l_namespace);
			}
			return l_return;
		}
		else
			return l_return;
	}
	
	/**
	 * @param p_out
	 * @param p_resource
	 * @exception BridelinException
	 */
	private void printNodeWithRevisions(PrintWriter p_out, WebdavResource p_resource, HashSet p_namespacesInScope) throws RevisionNotFoundException, EntryConditionsException, EntryWriteException, EntryLockedException, StorageServerException, InvalidRequestException, InternalException, BridelinException
	{
		// Revisions are expanded only when requested and the resource is a Version or VCR. Its
		// entry is then treated as a File, and every file version gets its own response with a
		// constructed href.
		if (m_expandRevisions && (p_resource instanceof Version || p_resource instanceof VCR))
		{
			com.bridelin.fileSystem.File l_file = (com.bridelin.fileSystem.File) p_resource.getEntry();
			int l_rgVersions[] = l_file.getFileVersions();
			for (int i = 0; i < l_rgVersions.length; i++)
			{
				Version l_ver = Version.getWebdavVersion(l_file, l_rgVersions[ i]);
				String l_hrefNode = m_webdavReq.getConstructedHref(l_ver);
				printNode(p_out, l_ver, l_hrefNode, p_namespacesInScope);
			}
		}
		else
		{
			// Every other resource gives exactly one response, at the href of its entry.
			String l_hrefNode = m_webdavReq.getResourceHref(p_resource.getEntry());
			printNode(p_out, p_resource, l_hrefNode, p_namespacesInScope);
		}
	}
	
	/**
	 * @param p_resource
	 */
	private void printNode(PrintWriter p_out, WebdavResource p_resource, String p_hrefElement, HashSet p_namespacesInScope) throws InternalException, StorageServerException, BridelinException
	{
		p_out.print("<D:response");
		// In non-PROP modes the namespace declarations go on each response element, because each
		// resource can carry different namespaces.
		if (!m_type.equals("PROP"))
		{
			// only print namespaces at top-level if we are doing an "all props" search
			printNamespacesForEntry(p_resource, p_out);
		}
		p_out.println(">");
		// The href string is printed as given, with no element wrapped around it here.
		p_out.println(p_hrefElement);
		
		if (m_type.equals("PROP"))
		{
			printSelectedModePropstat(p_out, p_resource, p_namespacesInScope, p_resource.getContext());
		}
		else
		{
			printAllModePropstat(p_out, p_resource, p_namespacesInScope);
		}
		
		p_out.println("</D:response>");
	}
	
	private void printInsufficientStorageResponse(PrintWriter p_out, String p_hrefElement)
	{
		// This response carries only an href and a 507 status, with no propstat, to tell the
		// client that the result list was cut short.
		p_out.print("<D:response>");
		p_out.println(p_hrefElement);
		p_out.println("<D:status>HTTP/1.1 507 Insufficient Storage</D:status>");
		p_out.println("</D:response>");
	}
	
	/**
	 * @param p_out
	 * @param p_resource
	 */
	private void printAllModePropstat(PrintWriter p_out, WebdavResource p_resource, HashSet p_namespacesInScope) throws InternalException, StorageServerException, BridelinException
	{
		// Every property written in this method goes into one propstat with status 200; properties
		// that cannot be returned are left out rather than reported with an error status.
		p_out.println("     <D:propstat>");
		p_out.println("        <D:prop>");
		Property l_props[] = p_resource.getAllProperties();
		
		for (int i = 0; i < l_props.length; i++)
		{
			PropertyImpl l_prop = (PropertyImpl) l_props[ i];
			
			// PROPNAME writes an empty element for every property the resource returns, whether or
			// not it is readable.
			if (m_type.equals("PROPNAME"))
			{
				// IMPLICIT: return the NAME and EMPTY value of all known RETURN PROPERTIES for p_resource. Any applicable property not retrievable or not set should be ignored.
				p_out.print(com.bridelin.util.WebdavUtil.getPropElementEmpty(((PropertyDefinitionImpl) l_prop.getPropertyDefinition()).getPropertyID()));
			}
			else
			{
				// IMPLICIT: "allprop"
				// IMPLICIT: return the NAME and VALUE of all known "allprop" properties for p_resource. Any applicable property not retrievable or not set should be ignored.
				if (l_prop.isReadableProperty() && ((PropertyDefinitionImpl) l_prop.getPropertyDefinition()).isPropertyReturnedByAllprop())
				{
					boolean l_needsMSDatatyping = m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo();
					com.bridelin.util.WebdavUtil.printPropfindValue(l_prop, p_out, l_needsMSDatatyping, p_namespacesInScope);
				}
			}
		}
		p_out.println("       </D:prop>");
		p_out.println("       <D:status>HTTP/1.1 200 OK</D:status>");
		p_out.println("     </D:propstat>");
	}
	
	/**
	 * @param p_out
	 * @param p_resource
	 */
	private void printSelectedModePropstat(PrintWriter p_out, WebdavResource p_resource, HashSet p_namespacesInScope, com.bridelin.security.api.Context p_context) throws InternalException, StorageServerException
	{
		p_out.println("     <D:propstat>");
		p_out.println("        <D:prop>");
		
		// Lookup property (if it exists and is visible and return status)
		PropertyImpl l_found		= null;
		// Failures are collected in buffers, because the values are printed straight into the open
		// 200 propstat. The failure propstats can only follow after that propstat is closed.
		java.lang.StringBuffer l_NOTFOUND	= new java.lang.StringBuffer("");
		java.lang.StringBuffer l_FORBIDDEN = new java.lang.StringBuffer("");
		java.lang.StringBuffer l_NOTSUPP = new java.lang.StringBuffer("");
		
		if (m_selectedProperties != null)
		{
			for (Enumeration l_stuffToFind = m_selectedProperties.elements(); l_stuffToFind.hasMoreElements();)
			{
				// Lookup any registered property
				com.bridelin.fileSystem.properties.PropertyID l_findMe = (com.bridelin.fileSystem.properties.PropertyID) l_stuffToFind.nextElement();
				
				try
				{
					// A null result means the property does not exist on this resource, which is
					// reported as 404, not as an error.
					if ((l_found = p_resource.findProperty(l_findMe)) == null)
					{
						Namespace l_ns = l_findMe.getNamespace();
						if (l_ns == null)
						{
							// When the PropertyID carries no namespace, it is looked up by name in
							// the namespaces already in scope for this resource.
							l_ns = getNamespaceFromSet(p_namespacesInScope, l_findMe.getNamespaceName());
						}
						
						// A missing property whose namespace cannot be found stops the whole
						// response with an exception instead of a 404.
						if (l_ns == null)
							throw new StorageServerException("PropfindResponse:387  Namespace " + l_findMe.getNamespaceName() + " not found ", p_context);
						
						// Property not found => record in l_NOTFOUND and goto next
						l_NOTFOUND.append("<");
						l_NOTFOUND.append(com.bridelin.util.WebdavUtil.getNamespacePrefix(l_ns));
						l_NOTFOUND.append(l_findMe.getPropertyName());
						l_NOTFOUND.append("/>");
						continue;
					}
					else
					{
						// Property is readable/valid
						if (l_found.isReadableProperty())
						{
							boolean l_includeMSDatatyping = m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo();
							com.bridelin.util.WebdavUtil.printPropfindValue(l_found, p_out, l_includeMSDatatyping, p_namespacesInScope);
						}
						else
						{
							// Property is registered but not readable
							l_FORBIDDEN.append(com.bridelin.util.WebdavUtil.getPropElementEmpty(l_findMe));
						}
					}
				}
				catch (UnsupportedPropertyException l_upe)
				{
					// Unsupported properties and invalid requests are both reported under 501.
					l_NOTSUPP.append(com.bridelin.util.WebdavUtil.getPropElementEmpty(l_findMe));
				}
				catch (com.bridelin.storageServer.api.InvalidRequestException l_ire)
				{
					l_NOTSUPP.append(com.bridelin.util.WebdavUtil.getPropElementEmpty(l_findMe));
				}
			}
		}
		
		// Print propstats
		p_out.println("      </D:prop>");
		// The 200 propstat is always printed, even when empty. For example, three selected
		// properties where one is found, one is missing and one is unreadable give a 200 propstat
		// with one value, then a 404 and a 403 propstat; no 501 propstat is printed because its
		// buffer is empty.
		p_out.println("       <D:status>HTTP/1.1 200 OK</D:status>");
		p_out.println("     </D:propstat>");
		printPropstatWithPropList(p_out, l_NOTFOUND, "HTTP/1.1 404 Not Found");
		printPropstatWithPropList(p_out, l_FORBIDDEN, "HTTP/1.1 403 Forbidden");
		printPropstatWithPropList(p_out, l_NOTSUPP, "HTTP/1.1 501 NotSupported");
	}
	
	/**
	 * @param p_namespacesInScope
	 * @param p_namespaceName
	 * @return Namespace
	 */
	private Namespace getNamespaceFromSet(HashSet p_namespacesInScope, String p_namespaceName)
	{
		// This is a linear search by namespace name that returns the first match, or null when no
		// namespace in the set has that name.
		for (Iterator l_iter = p_namespacesInScope.iterator(); l_iter.hasNext();)
		{
			Namespace l_this = (Namespace) l_iter.next();
			if (l_this.getName().equals(p_namespaceName))
				return l_this;
		}
		
		return null;
	}
	
	/**
	 * @param p_out
	 * @param p_props
	 * @param p_status
	 */
	private void printPropstatWithPropList(PrintWriter p_out, StringBuffer p_props, String p_status)
	{
		// An empty buffer means no property had this status, so no propstat is written for it.
		if (p_props.length() > 0)
		{
			p_out.println("     <D:propstat>");
			p_out.println("        <D:prop>");
			p_out.println(p_props.toString());
			p_out.println("      </D:prop>");
			p_out.println("       <D:status>" + p_status + "</D:status>");
			p_out.println("     </D:propstat>");
		}
	}
	
	/**
	 * This is a per-response cache from namespace name to a temporary Namespace.
	 * getNamespacesFromPropList fills it, and getPropertyExternalNamespaces falls back to it.
	 */
	private Hashtable m_tempNamespaces = new Hashtable(1);
	private WebdavRequestImpl       m_webdavReq;
	private WebdavResponse 			m_webdavRes;
	/**
	 * This stays null when the instance is built from a property list; that null selects
	 * single-resource output and skips the stopped-query check.
	 */
	private DaslResultSetImpl		m_resultSet;
	private boolean					m_expandRevisions;
	private java.util.Vector 		m_selectedProperties;
	/**
	 * The value "PROP" selects named properties and "PROPNAME" selects names only; any other value
	 * gives allprop. It must not be null, because it is compared with equals.
	 */
	private String					m_type;
	
	// static members
	private static final String RCSVersion	= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/PropfindResponse.java,v 42.24 2005/02/12 01:53:49 kwiggen Exp $");
}
