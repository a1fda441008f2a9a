package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.fileSystem.properties.UnsupportedPropertyException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavNullResource;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.properties.LockDiscoveryProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Utilities to process a lock to generate the xml
* document describing a lock
*/
public class LockXml
	{
	/**
	* printSuccess - sets the lock token header in the HTTP response as necessary
	* and prints the lock XML (elements lockdiscovery) response documet to the
	* output stream and also sets the return status on the http response
	* @param p_resource - the source element that was locked and now about to
	* send it's XML representation for
	* @param p_newLockID - the id of the lock created.
	* @param p_res - the HttpServletResponse to set headers on and to write to
	* @returns the int of the response code that should be returned to remote client
	*/
	public static int printSuccess( WebdavResource p_resource, String p_newLockID, HttpServletRequest p_req, HttpServletResponse p_res, Context p_context )
		throws StorageServerException
		{
		// get the resource this operation was performed on
		// check to see if it's a null resource
		boolean l_nullRes = p_resource instanceof WebdavNullResource;

		// now print an XML representation of the description
		if( p_newLockID != null )
			{
			// The id is wrapped as a URI in angle brackets: an id of abc gives
			// "<opaquelocktoken:abc>". When the id is null, no header is sent.
			p_res.setHeader( "Lock-Token", "<opaquelocktoken:"+p_newLockID+">");
			}

		// A WebdavNullResource answers 201 Created, any other resource 200 OK; the value returned
		// below must match this status.
		if( l_nullRes )
			p_res.setStatus( HttpServletResponse.SC_CREATED );
		else
			p_res.setStatus( HttpServletResponse.SC_OK );

		p_res.setContentType( Xml.XML_CONTENT_TYPE );

		p_res.setHeader( "Date", WebdavUtil.formatHTTPDate( ServletUtil.getGMT() ));

		// The body is built in memory first so Content-Length can be set before any byte reaches
		// the client.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );

		PrintWriter l_out;
		try
			{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
			}
		catch( com.bridelin.common.InternalException l_ie )
			{
			throw new StorageServerException( "LockXml:5", l_ie, p_context );
			}

		PropertyImpl l_lockDiscovery;
		try
			{
			l_lockDiscovery = p_resource.findProperty( LockDiscoveryProperty.LOCK_DISCOVERY.getPropertyID() );
			}
		catch( UnsupportedPropertyException l_upe )
			{
			throw new StorageServerException( "LockXml:75", l_upe, p_context );
			}
		catch( InvalidRequestException l_ire )
			{
			throw new StorageServerException( "LockXml:98", l_ire, p_context );
			}

		l_out.println( Xml.XML_HEADER );
		l_out.println( "<D:prop xmlns:D=\"DAV:\">" );
		l_out.println( "<D:lockdiscovery>" );
		// The property value is inserted verbatim and must already be well-formed XML for the
		// lockdiscovery element.
		l_out.println( l_lockDiscovery.getValue() );
		l_out.println( "</D:lockdiscovery>" );
		l_out.println( "</D:prop>" );
		p_res.setContentLength( l_bytes.size() );

		try
			{
			l_bytes.writeTo( p_res.getOutputStream() );
			}
		catch( IOException l_ioe )
			{
			throw new StorageServerException( "LockXml:10", l_ioe, p_context );
			}

		// Keep this return in step with the status set above.
		if( l_nullRes )
			return HttpServletResponse.SC_CREATED;
		return HttpServletResponse.SC_OK;
		}

	/**
	* printError - takes an Enumeration of FileSystemEntryExceptions and prints out a multistatus xml document
	* with a response for each failed entry<br>
	* A response with the lockdiscovery of the base resource is returned as well<br>
	* @param p_webdavReq - The request used to build the hrefs
	* @param p_outStream - The OutputStream to print the xml document to
	* @param p_resource - The resource that the lockdiscovery should be displayed for
	* @param p_errors - An enumeration of FileSystemEntryExceptions the store throws up
	* @param p_context - The context that we are currently operating under
	* @returns the response code to be passed onto the remote client
	*/
	public static int printError( WebdavRequestImpl p_webdavReq, OutputStream p_outStream, WebdavResource p_resource, Enumeration p_errors, Context p_context  )
		throws StorageServerException
		{
		// get the lockdiscovery info for the resource
		PropertyImpl l_lockDiscovery;
		try
			{
			l_lockDiscovery = p_resource.findProperty( LockDiscoveryProperty.LOCK_DISCOVERY.getPropertyID() );
			}
		catch( UnsupportedPropertyException l_upe )
			{
			throw new StorageServerException( "LockXml:135", l_upe, p_context );
			}
		catch( InvalidRequestException l_ire )
			{
			throw new StorageServerException( "LockXml:139", l_ire, p_context );
			}

		// A missing lockdiscovery aborts before anything is written to p_outStream.
		if ( l_lockDiscovery == null )
			{
			throw new StorageServerException("LockXml:20", p_context );
			}
		Parameters.getWebdavServletOutPrefix();

		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );

		PrintWriter l_out;
		try
			{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
			}
		catch( com.bridelin.common.InternalException l_ie )
			{
			throw new StorageServerException( "LockXml:25", l_ie, p_context );
			}

		// start printing the XML document
		l_out.println( Xml.XML_HEADER );
		l_out.println( "<D:multistatus xmlns:D=\"DAV:\">" );

		String l_precondition = "";

		// run through the exceptions and get the failed entries
		while( p_errors.hasMoreElements() )
			{
			// Every element must be a FileSystemEntryException, or the cast throws
			// ClassCastException.
			FileSystemEntryException l_dee = ( FileSystemEntryException ) p_errors.nextElement();

			// print out the hrefs of all the entries that failed
			String l_entryName = l_dee.getEntryName();

			// The locked check comes first, so an exception that is both locked and permission
			// denied reports 423. Anything not recognised becomes 409.
			String l_status;

			// look to see what we are supposed to return
			if( l_dee instanceof EntryLockedException )
				l_status = "HTTP/1.1 423 Locked";
			else if( l_dee instanceof EntryPermissionDeniedException )
				l_status = "HTTP/1.1 403 Forbidden";
			else
				l_status = "HTTP/1.1 409 Conflict";

			// check to see if this is a Precondition exception
			if( l_dee instanceof PreconditionException )
				{
				// Precondition strings are joined with no separator and reported once, in one
				// error element after all the responses.
				l_precondition += ( ( PreconditionException ) l_dee ).getPrecondition();
				}

			// write the response
			l_out.print( "<D:response>" );
			// The href text follows <D:response> directly, so getResourceHref must return the
			// complete href element.
			l_out.print( p_webdavReq.getResourceHref( l_entryName ) );
			l_out.println( "<D:status>" );
			l_out.print( l_status );
			l_out.println( "</D:status></D:response>" );
			}

		if( l_precondition.length() > 0 )
			l_out.println( Xml.DavElement( "responsedescription", Xml.DavElement( "error", l_precondition ) ) );

		// now add an href for the resource the lock discovery is being returned for
		l_out.print( "<D:response>" );
		// substring(1) drops the first character of the name; an empty name throws
		// StringIndexOutOfBoundsException.
		l_out.print( p_webdavReq.getResourceHref( p_resource.getName().substring(1) ) );

		// now print the lockdiscovery info for the resource
		l_out.println( "<D:propstat><D:prop>" );
		l_out.println( "<D:lockdiscovery>" );
		l_out.println( l_lockDiscovery.getValue() );
		l_out.println( "</D:lockdiscovery>" );
		// The base resource is reported as 424 Failed Dependency alongside its current
		// lockdiscovery.
		l_out.println( "</D:prop><D:status>HTTP/1.1 424 Failed Dependency</D:status>" );
		l_out.println( "</D:propstat></D:response></D:multistatus>");

		try
			{
			// The whole document is written in one call; the stream is neither flushed nor closed
			// here.
			l_bytes.writeTo( p_outStream );
			}
		catch( IOException l_ioe )
			{
			throw new StorageServerIOException( "BandwidthExceededHtml:99", l_ioe, p_context );
			}

		// 207 Multi-Status
		return 207;
		}

	/**
	 * Builds a lockinfo body whose locktype is always write. p_scope becomes the element name, so
	 * "exclusive" gives <D:exclusive/>. p_owner is inserted without escaping and must already be
	 * valid XML content.
	 */
	public static String genRequest( String p_scope, String p_owner )
		{
		String l_XML =  new String(Xml.XML_HEADER);
		l_XML += "<D:lockinfo xmlns:D=\"DAV:\">\n"
		 		+"<D:lockscope><D:" + p_scope + "/></D:lockscope>\n"
				+"<D:locktype><D:write/></D:locktype>\n"
				+"<D:owner>" + p_owner + "</D:owner>\n"
				+"</D:lockinfo>";
		return l_XML;
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/LockXml.java,v 42.7 2004/09/22 20:00:23 devtwo Exp $");
	}
