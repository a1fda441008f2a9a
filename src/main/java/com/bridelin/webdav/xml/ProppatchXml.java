package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.webdav.WebdavRequestImpl;

/**
 * WebDAV Proppatch helper methods
 */
public class ProppatchXml
{
	/**
	 * Main entry to print a WebDAV response to a PROPPATCH request
	 *
	 * <BR> Execution Flow:<OL>
	 * <LI> Creates the header and starts the multi-status element for the response
	 * <LI> Prints the namespaces that will be used, based on the properties that were processed
	 * <LI> For each processed property, the status is printed along with property information about it
	 * <LI> Ends the XML document and returns
	 * (/OL)
	 *
	 * @param	p_webdavReq Request object
	 * @param	p_dirent	Entry being proppatch'd
	 * @param	p_outStream	Stream the response is written to
	 * @param	p_propList	Processed properties of a proppatch request
	 * @param	p_namespaces	Namespaces used in the packet (or known to server)
	 * @param	p_context	Context of request
	 */
	public static int print(WebdavRequestImpl p_webdavReq, DirectoryEntry p_dirent, java.io.OutputStream p_outStream, java.util.Vector p_propList, java.util.Hashtable p_namespaces, BridelinServletContext p_context) throws com.bridelin.storageServer.api.StorageServerException
	{

		// The whole body is built in memory and copied to p_outStream only at the end, so a
		// failure while building sends nothing; the 1024-byte buffer grows as needed.
		java.io.ByteArrayOutputStream l_bytes = new java.io.ByteArrayOutputStream(1024);
		java.io.PrintWriter l_out;
		try
		{
			l_out = com.bridelin.util.WebdavUtil.getBufferedPrintWriter(l_bytes);
		}
		catch(InternalException l_ie)
		{
			throw new com.bridelin.storageServer.api.StorageServerException("ProppatchXml:5", l_ie, p_context);
		}

		//STEP 1.  Creates the header and starts the multi-status element for the response
		l_out.println(com.bridelin.common.api.Xml.XML_HEADER);
		l_out.print("<D:multistatus xmlns:D=\"DAV:\"");

		//STEP 2.  Prints the namespaces that will be used, based on the properties that were processed
		for (java.util.Enumeration l_e = p_namespaces.elements (); l_e.hasMoreElements ();)
		{
			Namespace l_ns = (Namespace)l_e.nextElement();
			// DAV: is bound to D on the root, and an empty name gets no declaration.
			if(!l_ns.getName().equals("DAV:") && l_ns.getName().length() > 0)
				l_out.print(" " + com.bridelin.util.WebdavUtil.getNamespaceDeclaration(l_ns));

		}
		l_out.println(	">");

		//STEP 3.  For each processed property, the status is printed along with property information about it
		String l_nameID = "";
		l_out.println("<D:response>");
		l_out.print(p_webdavReq.getResourceHref(p_dirent));

		for (java.util.Enumeration l_enum = p_propList.elements (); l_enum.hasMoreElements ();)
		{
			ProppatchProperty l_prop = (ProppatchProperty)l_enum.nextElement();

			Namespace l_ns = l_prop.getNamespace();
			if(l_ns.getName().equals("DAV:"))
			{
				l_nameID = "D:";
			}
			else if(l_ns.getName().equals(""))
			{
				l_nameID = "";
			}
			else
			{
				l_nameID = "ns" + l_ns.getID() + ":";
			}

			// One propstat per property in list order, each with its own status, all inside a
			// single response for p_dirent.
			l_out.println(	"<D:propstat>");
			l_out.print(	"   <D:prop><");
			l_out.print(l_nameID);
			l_out.print(	getPropertyName(l_prop));
			l_out.print(l_prop.getDatatype());
			l_out.println( "/></D:prop>");
			l_out.print(	"   <D:status>");
			l_out.print(l_prop.getStatus());
			l_out.println( "</D:status>" );
			l_out.println(	"</D:propstat>");
		}

		//STEP 4.  Ends the XML document and returns
		l_out.println("</D:response>");
		l_out.println("</D:multistatus>");

		try
		{
			l_bytes.writeTo(p_outStream);
			// 207 is returned for the caller to set as the HTTP status; an IOException while
			// copying becomes StorageServerIOException.
			return 207;
		}
		catch(java.io.IOException l_ioe)
		{
			throw new com.bridelin.storageServer.api.StorageServerIOException("ProppatchXml:99", l_ioe, p_context);
		}
	}

	/**
   * <b>private static String getPropertyName(ProppatchProperty)</b>
	 * Helper function to make property name XML compatible.
	 *
	 * @param	p_prop	Property
	 * @return	String	Property name
	 */
	private static String getPropertyName(ProppatchProperty p_prop)
	{
		// The name is escaped so it is valid as an XML element name.
		return com.bridelin.common.api.Xml.escapeStringForXmlElementName(p_prop.getProperty().getPropertyName());
	}

	// static data
	private static final String RCSVersion			= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/ProppatchXml.java,v 42.4 2004/07/12 21:41:46 estlawre Exp $");
}
