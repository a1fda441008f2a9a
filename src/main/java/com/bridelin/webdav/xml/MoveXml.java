package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
* MoveXml - contains utilities to generate and send the xml Document in a move
*/
public class MoveXml
	{

	/**
	* printError - takes an Enumeration of FileSystemEntryExceptions and prints out a multistatus xml document
	* with a response for every entry that failed, whether it was locked, failed a precondition,
	* was denied access or failed for any other reason<br>
	* @param p_outStream - The OutputStream to print the xml document to
	* @param p_errors - An enumeration of StorageServer FileSystemEntryExceptions the store throws up when it get's conflicts
	* @returns the response code to be passed onto the remote client
	*/
	public static int printError( WebdavRequestImpl p_webdavReq, OutputStream p_outStream, Enumeration p_errors, Context p_context  )
		throws StorageServerException
		{
		// The document is buffered, so a failure before the final write leaves p_outStream
		// untouched.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );

		PrintWriter l_out;
		try
			{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
			}
		catch( com.bridelin.common.InternalException l_ie )
			{
			throw new StorageServerException( "MoveXml:5", l_ie, p_context );
			}

		// start printing the XML document
		l_out.println( Xml.XML_HEADER );
		l_out.println( "<D:multistatus xmlns:D=\"DAV:\">" );

		String l_precondition = "";

		while( p_errors.hasMoreElements() )
			{
			FileSystemEntryException l_dee = ( FileSystemEntryException ) p_errors.nextElement();

			// print out the hrefs all the entries that are failed for whatever reason
			String l_entryName = l_dee.getEntryName();

			// The order of the tests decides the status when an exception matches several types:
			// 423 wins over 412, and 412 over 403. Any other type gives 409.
			String l_status;

			// look to see what we are supposed to return
			if( l_dee instanceof EntryLockedException )
				l_status = "HTTP/1.1 423 Locked";
			else if( l_dee instanceof EntryConditionsException )
				l_status = "HTTP/1.1 412 Precondition Failed";
			else if( l_dee instanceof EntryPermissionDeniedException )
				l_status = "HTTP/1.1 403 Forbidden";
			else
				l_status = "HTTP/1.1 409 Conflict";

			// check to see if this is a Precondition exception
			if( l_dee instanceof PreconditionException )
				{
				// All precondition strings are joined with no separator into one error element
				// after the responses.
				l_precondition += ( ( PreconditionException ) l_dee ).getPrecondition();
				}

		 	l_out.print( "<D:response>" );
			l_out.println( p_webdavReq.getResourceHref( l_entryName ) );
			l_out.println( "<D:status>" );
			l_out.print( l_status );
			l_out.println( "</D:status></D:response>" );
			}

		if( l_precondition.length() > 0 )
			l_out.println( Xml.DavElement( "responsedescription", Xml.DavElement( "error", l_precondition ) ) );

		l_out.println( "</D:multistatus>" );

		try
			{
			// One write of the complete document; p_outStream is not flushed or closed here.
			l_bytes.writeTo( p_outStream );
			}
		catch( IOException l_ioe )
			{
			throw new StorageServerIOException( "MoveXml:112", l_ioe, p_context );
			}

		// 207 Multi-Status
		return 207;
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/MoveXml.java,v 42.2 2004/09/22 20:00:23 devtwo Exp $");
	}
