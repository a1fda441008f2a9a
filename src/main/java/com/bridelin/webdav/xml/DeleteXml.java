/*
 * Writes the 207 Multi-Status XML body for a DELETE that hit errors, with one DAV:response per
 * error in the enumeration. Each exception's class chooses the status line, and precondition texts
 * from all errors are joined into one responsedescription. The document is built in memory first
 * and then copied to the output stream in a single write.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class DeleteXml
{
	public static int printError( WebdavRequestImpl p_webdavReq, OutputStream p_outStream, 
		Enumeration p_errors, Context p_context )
		throws com.bridelin.storageServer.api.StorageServerException
	{
		// Building into memory means p_outStream receives nothing if the writer cannot be created.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
		
		PrintWriter l_out;
		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
		} catch( InternalException l_ie )
		{
			throw new StorageServerException( "DeleteXml:5", l_ie, p_context );
		}
		
		l_out.println( Xml.XML_HEADER );
		l_out.println("<D:multistatus xmlns:D=\"DAV:\">");


		Parameters.getWebdavServletOutPrefix();

		String l_precondition = "";
		// Every element must be a FileSystemEntryException, or the cast throws ClassCastException.
		while (p_errors.hasMoreElements()) 
		{
			FileSystemEntryException l_dee = (FileSystemEntryException) p_errors.nextElement();
			String l_entryName = l_dee.getEntryName();
			String l_status;

			// The first matching type wins, and any other entry exception maps to 409 Conflict.
			if (l_dee instanceof EntryLockedException) 
			{
				l_status = "HTTP/1.1 423 Locked";

			} else if (l_dee instanceof EntryConditionsException) 
			{
				l_status = "HTTP/1.1 412 Precondition Failed";

			} else if (l_dee instanceof EntryPermissionDeniedException ) 
			{
				l_status = "HTTP/1.1 403 Forbidden";

			} else 
			{
				l_status = "HTTP/1.1 409 Conflict";
			}

			// Texts are appended with no separator, so two errors with preconditions "a" and "b"
			// yield "ab".
			if( l_dee instanceof PreconditionException )
				l_precondition += ((PreconditionException)l_dee).getPrecondition();

			// 'response' is required.
			l_out.print("<D:response>");

			// The entry name is turned into an href for this request.
			l_out.println( p_webdavReq.getResourceHref(l_entryName) );

			l_out.println("<D:status>");
			l_out.print( l_status );
			l_out.println("</D:status></D:response>");
		}
		
		// The description is emitted only when at least one precondition text was non-empty.
		if( l_precondition.length() > 0 )
		{
			l_out.println( Xml.DavElement("responsedescription", Xml.DavElement("error", l_precondition )));
		}

		l_out.println("</D:multistatus>");

		try
		{
			l_bytes.writeTo( p_outStream );
		} catch( java.io.IOException l_ioe )
		{
			throw new  StorageServerIOException( "DeleteXml:99", l_ioe, p_context );
		}
		// The method returns 207 even when the enumeration is empty, in which case the body is a
		// multistatus element with no responses.
		return 207;
	}

	
	private static final String RCSVersion = (com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/xml/DeleteXml.java,v 42.2 2004/09/22 20:00:23 asmith Exp $"));


}
