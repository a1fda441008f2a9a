package com.bridelin.webdav.server;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.QuirkyUserAgent;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* UI class to show file contents. 
*/
public class FileHtml 
{
	/**
	 * This boundary appears both in the multipart Content-Type header and in every preamble, so a
	 * change here changes both.
	 */
	private static final String m_boundary = "--------BEST_PRODUCT----IS----BRIDELIN-----BRIDELIN_IS_COOL";


	/**
	* Prints the contents of specified file into servlet output. 
	* <br>
	* <code>setStatus</code>, <code>setHeader</code>, etc. are
	* delegated to corresponding methods in the servlet response. 
	* 
	* @param p_file                a valid and opened File instance to
	*                              send as servlet response 
	* @param p_revision            Revision to show
	* @param p_req                 request to take headers (e.g. Range) from
	* @param p_res                 response to send content to
	* @param p_commit              True if you want to commit the context - almost always true if called directly by a servlet
	* @param p_bandwidthUsed       True if you want the bandwidth usage to be logged (if bandwidth logging is enabled) - can be true or false if this is a preview
	* @param p_ignoreRangeHeader 
	* <ul> 
	* <li>   TRUE:  Ignore Range request headers.  Use if you know the servlet
	*               is going to return a "processed" (i.e. filtered, compiled, etc.)
	*               version of the file in the servlet-specific section of GetHandler
	* <li>   FALSE: Use Range request headers per http spec.
	* </ul>
	* @param p_bridelinDownload 
	* <ul> 
	* <li>   TRUE     use bridelin custom download headers (Content-type; name=, Content-disposition; filename=)
	* <li>   FALSE    use vanilla Content-type, no Content-disposition
	* </ul> 
	* @return the HTTP status code set on the response
	* @exception <code>StorageServerException</code>
	*	XSS specific exception
	* @exception <code>IOException</code>
	*	Cannot send data to encapsulated servlet where it attempts to either:
	*                            <li> set request status</li>
	*                            <li> set header</li>
	*                            <li> set content type/length</li>
	*                            <li> get and output stream
	*/
	public static int print( File p_file, Revision p_revision, HttpServletRequest p_req, 
							 HttpServletResponse p_res, boolean p_commit, boolean p_bandwidthUsed, 
							 boolean p_ignoreRangeHeader, boolean p_bridelinDownload )
		throws StorageServerException, IOException
	{
		String l_range = p_req.getHeader("Range");
		long l_totalSize = p_revision.getSize();
		long l_contentLength = 0L;
		// These three vectors are parallel: index i in each describes one range. l_contentLength
		// counts the bytes of every range plus the size of every preamble.
		Vector l_startRanges = new Vector( 5 );
		Vector l_endRanges = new Vector( 5 );
		Vector l_preambles = new Vector( 5 );

		// This only logs; a Range header with another unit is then ignored by the check below.
		if( ( l_range != null ) && ! l_range.startsWith( "bytes=" ) )
		{
			if ( XSSLog.m_bInfo )
				XSSLog.log( XSSLog.WEBDAV_INFO, "FileHtml:75", "Range header in request does not include 'bytes' keyword; could be client error.  Range header was ignored." );
		}

		// Ranges are honoured only when the caller allows them and the unit is "bytes="; the 6
		// characters of that prefix are stripped below.
		if ( ! p_ignoreRangeHeader && ( l_range != null ) && l_range.startsWith( "bytes=" ) )
		{
			l_range = l_range.substring( 6 ).trim();
			StringTokenizer l_stringTokenizer = new StringTokenizer( l_range, "," );
			rangeParse: while( l_stringTokenizer.hasMoreTokens() )
			{		
				String l_thisRange = l_stringTokenizer.nextToken();

				Long l_beforeDash;
				Long l_afterDash;
				int l_dash = l_thisRange.indexOf( "-" );

				// if there's no dash in the request for some reason - this
				// is not a set of range requests, so the set is invalid, and
				// we'll just return the entire file.
				if( l_dash == -1 )
				{
					// clear out everything
					l_startRanges.setSize( 0 );
					// Any malformed or unsatisfiable part drops every range parsed so far, so the
					// whole file is sent with 200 instead of a partial response.
					l_endRanges.setSize( 0 );
					l_preambles.setSize( 0 );
					// break out of the labeled range parsing loop
					break rangeParse;
				}

				// these are the strings we'll be parsing
				String l_bd = null;

				// process beforeDash, or null if "-<num>" syntax
				l_bd = l_thisRange.substring( 0, l_dash ).trim();
				l_beforeDash = null;
				if ( ! l_bd.equals( "" ) )
				{
					try
					{
						// try to parse number before dash
						l_beforeDash = new Long( l_bd );
					}
					catch( NumberFormatException l_nfe )
					{
						// if there's an error, ignore the range header 
						l_startRanges.setSize( 0 );
						l_endRanges.setSize( 0 );
						l_preambles.setSize( 0 );
						// break out of the labeled range parsing loop
						break rangeParse;
					}
				}
				// process afterDash, or null if "<num>-" syntax
				l_bd = l_thisRange.substring( l_dash + 1 ).trim();
				l_afterDash = null;
				if ( ! l_bd.equals( "" ) )
				{
					try
					{
						// try to parse number after dash
						l_afterDash = new Long( l_bd );
					}
					catch( NumberFormatException l_nfe )
					{
						// if there's an error, ignore the range header 
						l_startRanges.setSize( 0 );
						l_endRanges.setSize( 0 );
						l_preambles.setSize( 0 );
						// break out of the labeled range parsing loop
						break rangeParse;
					}
				}

				if( l_beforeDash == null )
				{
					// this is the "-<num>" syntax
					if( l_afterDash == null )
					{
						// invalid syntax: "-"
						// return everything
						// clear out everything
						l_startRanges.setSize( 0 );
						l_endRanges.setSize( 0 );
						l_preambles.setSize( 0 );
						// break out of the labeled range parsing loop
						break rangeParse;
					}

					// handle too-large size
					if( l_afterDash > l_totalSize )
					{
						l_beforeDash = new Long( 0 );
					}
					else
					{
						// use subtraction to get beforeDash relative to totalSize
						l_beforeDash = new Long( l_totalSize - l_afterDash.longValue() );
					}

					// this covers end of beforeDash onward
					l_afterDash = new Long( l_totalSize - 1 );
				}
				else
				{
					if( l_afterDash == null )
					{
						// range syntax "<num>-":  any beforeDash not less than
						// totalSize represents an unsatisfiable range
						if( l_beforeDash >= l_totalSize )
						{
							// clear out everything
							l_startRanges.setSize( 0 );
							l_endRanges.setSize( 0 );
							l_preambles.setSize( 0 );
							// break out of the labeled range parsing loop
							break rangeParse;
						}

						// note that this works well even when beforeDash is
						// less than totalSize:  e.g. "5-" with a totalSize
						// of 3000 will become afterDash 2999
						l_afterDash = new Long( l_totalSize - 1 );
					}
					else
					{
						// afterDash before beforeDash is an invalid range,
						// so it will be ignored and return the entire file
						if( ( l_afterDash < l_beforeDash )
							||
								// beforeDash not less than totalSize is also invalid
							 ( l_beforeDash >= l_totalSize ) )
						{
							// clear out everything
							l_startRanges.setSize( 0 );
							l_endRanges.setSize( 0 );
							l_preambles.setSize( 0 );
							// break out of the labeled range parsing loop
							break rangeParse;
						}
					}
				}
				// now check if afterDash is at totalSize, which
				// has a range that equals beforeDash.  This could be
				// the result of syntax that's not caught above
				// (e.g. 4150-4151 where size is 4151)
				if( l_afterDash >= l_totalSize )
				{
					// reduce afterDash by one to be the last
					// byte that may be sent (i.e. totalSize - 1)
					l_afterDash = new Long( l_totalSize - 1 );
				}

				// see if this range will overlap any existing ranges
				boolean l_setInLoop = false;
				// Only the first existing range that overlaps is merged, and the loop then stops;
				// the merged range is appended at the end and the old one removed, so the vectors
				// are not in request order and the merged range is not checked against the other
				// ranges.
				for ( int i = 0; i < l_startRanges.size(); i++ )
				{
					// check if first part of this abutts an old range
					if( ( (Long)l_startRanges.elementAt( i ) ).longValue() <= l_beforeDash.longValue() &&
						((Long)l_endRanges.elementAt( i ) ).longValue() >= l_beforeDash.longValue() )
					{
						// this is a new end, and the old start stays
						l_setInLoop = true;
						// When the new range lies inside the old one, nothing is added and the old
						// range stays as it is.
						if ( ((Long)l_endRanges.elementAt( i ) ).longValue() < l_afterDash.longValue() )
						{
							// add on a new range extending past the old range
							l_contentLength = addRange( l_startRanges, l_endRanges, l_preambles,
														l_contentLength, (Long)l_startRanges.elementAt( i ),
														l_afterDash, p_file, l_totalSize );
							// remove the old range
							l_contentLength = removeRange( l_startRanges, l_endRanges, l_preambles,
														   l_contentLength, i );
						}
						// break out of the for loop
						break;
					}
					// check if end part of this abutts an old range
					else if( ( (Long)l_startRanges.elementAt( i ) ).longValue() <= l_afterDash.longValue() &&
							( (Long)l_endRanges.elementAt( i ) ).longValue() >= l_afterDash.longValue() )
					{
						// add on a new range extending past the old range
						l_setInLoop = true;
						l_contentLength = addRange( l_startRanges, l_endRanges, l_preambles,
													l_contentLength, l_beforeDash,
													(Long)l_endRanges.elementAt( i ), p_file,
													l_totalSize );
						// remove the old range
						l_contentLength = removeRange( l_startRanges, l_endRanges, l_preambles,
													   l_contentLength, i );
						// break out of the for loop
						break;
					}
					// check if this is a superset of an old range
					else if( ( (Long)l_startRanges.elementAt( i ) ).longValue() >= l_beforeDash.longValue() &&
							( (Long)l_endRanges.elementAt( i ) ).longValue() <= l_afterDash.longValue() )
					{
						// remove the old range, and 
						// add on a new range of this range
						l_setInLoop = true;
						l_contentLength = addRange( l_startRanges, l_endRanges, l_preambles,
													l_contentLength, l_beforeDash, l_afterDash,
													p_file, l_totalSize );
						// remove the old range
						l_contentLength = removeRange( l_startRanges, l_endRanges, l_preambles,
													   l_contentLength, i );
						// break out of the for loop
						break;
					}
				}

				if ( ! l_setInLoop )
				{
					// add on a new range
					l_contentLength = addRange( l_startRanges, l_endRanges, l_preambles,
												l_contentLength, l_beforeDash, l_afterDash,
												p_file, l_totalSize );
				}
			}

			// if there's one, add the last multi-part ending boundary preamble
			if ( l_startRanges.size() > 1 )
			{
				// add the ending boundary to the preamble section of the MIME
				ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
				PrintWriter l_out;
				try
				{
					l_out= WebdavUtil.getBufferedPrintWriter( l_bytes );
				}
				catch( com.bridelin.common.InternalException l_ie )
				{
					throw new StorageServerException( "FileHtml:20", l_ie, p_file.getContext() );
				}

				l_out.println();
				l_out.print( "--" );
				l_out.print( m_boundary );
				l_out.println( "--" );

				l_contentLength += l_bytes.size();
				l_preambles.addElement( l_bytes );
			}
			else if ( l_preambles.size() > 0 )
			{
				// the size includes the extra plumbing required for multiparts
				// even if these aren't sent.  we'll subtract the size of the
				// overhead here, so that we don't actually add an extra preamble
				// block
				l_contentLength -= ( (ByteArrayOutputStream)l_preambles.elementAt( 0 ) ).size();
			}
		}
		else
		{
			l_contentLength = l_totalSize;
		}

		// if the method used was a HEAD request, just return the header
		if( p_req.getMethod().equals( "HEAD" ) )
		{
			// return OK
			p_res.setStatus( HttpServletResponse.SC_OK );
			// the type always needs to be set
			p_res.setContentType( p_file.getFileContentType() );
			setCommonHeaders( p_req, p_res, p_file, p_revision, p_bridelinDownload );
			setContentLength( p_res, l_contentLength );

			return HttpServletResponse.SC_OK;
		}

		// Get a read ticket on the content if necessary.
		p_file.useReadTicketIfNecessary();

		// Return content one way if multiple ranges, and another way if single range or no range
		if ( l_startRanges.size() > 0 )
		{
			// the user wants a range which we're willing to supply

			// indicate that a partial response is being returned
			p_res.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );

			// set up and return multiple ranges
			if ( l_startRanges.size() != 1 )
			{
				p_res.setContentType( "multipart/byteranges; boundary=" + m_boundary );

				setCommonHeaders( p_req, p_res, p_file, p_revision, p_bridelinDownload );
				setContentLength( p_res, l_contentLength );

				// now write all that content
				OutputStream l_out = p_res.getOutputStream();
				int i;
				for ( i = 0; i < l_startRanges.size(); i++ )
				{
					// send vector version of the headers
					try
					{
						( (ByteArrayOutputStream)l_preambles.elementAt( i ) ).writeTo( l_out );
					}
					catch( IOException l_ioe )
					{
						throw new StorageServerIOException( "FileHtml:20 Cannot write to outputStream", l_ioe, p_file.getContext() );
					}
					// send just the relevant part
					p_revision.getBytes( l_out, ((Long)l_startRanges.elementAt( i )).longValue(),
										 ((Long)l_endRanges.elementAt( i )).longValue() -
										 ((Long)l_startRanges.elementAt( i )).longValue() + 1,
										 p_commit, p_bandwidthUsed, true, i == 0 );
				}
				// send the last part of the MIME, which is the end marker
				try
				{
					( (ByteArrayOutputStream)l_preambles.elementAt( i ) ).writeTo( l_out );
				}
				catch( IOException l_ioe )
				{
					throw new StorageServerIOException( "FileHtml:21 Cannot write to outputStream", l_ioe, p_file.getContext() );
				}
			}
			// set up and return a range
			else
			{
				p_res.setContentType( p_file.getFileContentType() );
				StringBuffer l_rangeString = new StringBuffer( "bytes " );
				l_rangeString.append( ((Long)l_startRanges.elementAt( 0 )).longValue() );
				l_rangeString.append( "-" );
				l_rangeString.append( ((Long)l_endRanges.elementAt( 0 )).longValue() );
				l_rangeString.append( "/" );
				l_rangeString.append( l_totalSize );
				p_res.setHeader( "Content-Range", l_rangeString.toString() );

				setCommonHeaders( p_req, p_res, p_file, p_revision, p_bridelinDownload );
				setContentLength( p_res, l_contentLength );

				// get the output stream
				OutputStream l_out = p_res.getOutputStream();
				// l_contentLength is used as the byte count here because, after the preamble was
				// subtracted, it equals end minus start plus one for the only range.
				p_revision.getBytes( l_out, ((Long)l_startRanges.elementAt( 0 )).longValue(),
									 l_contentLength, p_commit, p_bandwidthUsed, true );
				l_out.flush();
			}

			// commit the context if requested
			if ( p_commit )
			{
				try
				{
					p_file.getContext().commitContext();
				}
				catch( BridelinException l_xe )
				{
					// A StorageServerException is rethrown as is so that callers still see its
					// type; any other BridelinException is wrapped.
					if( l_xe instanceof StorageServerException )
					{
						throw (StorageServerException)l_xe;
					}
					else
					{
						throw new StorageServerException( "FileHtml:309", l_xe, p_file.getContext() );
					}
				}
			}
			// return the resource content partial success code
			return HttpServletResponse.SC_PARTIAL_CONTENT;
		}
		else
		{
			boolean l_bUseGzip = EncodingUtil.doWeGzipThisFile( p_req, p_file, l_totalSize );

			// return OK
			p_res.setStatus( HttpServletResponse.SC_OK );

			// the type always needs to be set
			p_res.setContentType( p_file.getFileContentType() );

			setCommonHeaders( p_req, p_res, p_file, p_revision, p_bridelinDownload );

			OutputStream l_out=null;

			// setContentLength takes an int, so only files up to Integer.MAX_VALUE that are not
			// gzipped get a fixed length; the rest go through the chunked path below.
			if ( ! l_bUseGzip && l_totalSize <= Integer.MAX_VALUE )
			{
				p_res.setContentLength( (int)l_totalSize );

				// get the output stream
				l_out = p_res.getOutputStream();

				p_revision.getBytes( l_out, 0, l_totalSize, p_commit, p_bandwidthUsed, true );
				l_out.flush();

				return HttpServletResponse.SC_OK;
			}

			// if we're here then either it's gzipped or a giant file, which means chunking 
			long l_iOffset = 0;
			// Content is read in blocks of 100000 bytes. For a 250000 byte file the loop reads
			// offsets 0 and 100000, stops because 300000 is not below 250000, and the final read
			// takes the remaining 50000 from offset 200000.
			long l_iChunk = 100000;

			long l_iWritten = 0;

			// The initial capacity is the file size or one chunk, whichever is smaller.
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( ( l_totalSize > l_iChunk ? (int)l_iChunk : (int)l_totalSize ) );

			EncodingUtil l_chunk = new EncodingUtil( p_res, EncodingUtil.isChunkedAllowed( p_req ) );

			GZIPOutputStream l_gzip = null;
			if ( l_bUseGzip )
			{
				l_gzip = new GZIPOutputStream( l_bytes, 10000 );

				p_res.setHeader( "Content-Encoding", "gzip" );

				l_out = l_gzip;
			}
			else
			{
				l_out = l_bytes;
			}

			while ( (l_iOffset + l_iChunk) < l_totalSize )
			{	
				p_revision.getBytes( l_out, l_iOffset, l_iChunk, p_commit, p_bandwidthUsed, true );

				l_iOffset += l_iChunk;

				// Gzip output can be smaller than what was read, so the buffer is flushed only
				// once it holds at least a full chunk and may build up across several reads.
				if ( l_bytes.size() >= l_iChunk )
				{
					l_iWritten += l_bytes.size();

					l_chunk.flush( l_bytes );
				}
			}

			p_revision.getBytes( l_out, l_iOffset, l_totalSize - l_iOffset, p_commit, p_bandwidthUsed, true );

			if ( l_bUseGzip )
			{
				// finish writes the gzip trailer into l_bytes, so it has to come before the last
				// flush.
				l_gzip.finish();
			}

			l_iWritten += l_bytes.size();

			l_chunk.finish( l_bytes );

			return HttpServletResponse.SC_OK;
		}
	}


	//********************************************************* PRIVATE FINALS

	private FileHtml()
	{
	}


	//********************************************************* PRIVATE STATICS

	private static long addRange( Vector p_startRanges, Vector p_endRanges, Vector p_preambles, long p_rangesSize, Long p_beforeDash, Long p_afterDash,
								  File p_file, long p_totalSize )
		throws StorageServerException
	{
		// set up the ranges structs
		p_startRanges.addElement( p_beforeDash );
		p_endRanges.addElement( p_afterDash );
		// The range length counts both ends, so "0-0" adds 1 byte.
		long l_return = p_rangesSize + ( p_afterDash.longValue() - p_beforeDash.longValue() + 1 );

		// set up the multi-part MIME headers if required
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
		PrintWriter l_out;
		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
		}
		catch( com.bridelin.common.InternalException l_ie )
		{
			throw new StorageServerException( "FileHtml:20", l_ie, p_file.getContext() );
		}

		// The range was added to the vectors above, so this check is always true and every
		// preamble, including the first, begins with a line break.
		if ( p_startRanges.size() > 0 )
		{
			l_out.println();
		}

		// add the separating boundary
		l_out.print( "--" );
		l_out.println( m_boundary );

		// set content-type
		l_out.print( "Content-type: " );
		l_out.println( p_file.getFileContentType() );

		// set content-range
		l_out.print( "Content-Range: bytes " );
		l_out.print( p_beforeDash.toString() );
		l_out.print( "-" );
		l_out.print( p_afterDash.toString() );
		l_out.print( "/" );
		l_out.println( p_totalSize );

		l_out.println();

		l_return += l_bytes.size();

		p_preambles.addElement( l_bytes );

		return l_return;
	}


	/**
	 * Undoes one addRange: subtracts that range's preamble size and byte count from the total,
	 * then removes index p_number from all three vectors so they stay parallel.
	 */
	private static long removeRange( Vector p_startRanges, Vector p_endRanges, Vector p_preambles, long p_rangesSize, int p_number )
	{
		long l_return = p_rangesSize;
		// subtract the size of the old content
		l_return -= ( (ByteArrayOutputStream)p_preambles.elementAt( p_number ) ).size();
		// subtract the old range
		l_return -= ( ((Long)p_endRanges.elementAt( p_number )).longValue() -
					  ((Long)p_startRanges.elementAt( p_number )).longValue() + 1 );
		// remove the old range
		p_startRanges.removeElementAt( p_number );
		p_endRanges.removeElementAt( p_number);
		p_preambles.removeElementAt( p_number );

		return l_return;
	}


	private static void setCommonHeaders( HttpServletRequest p_req, HttpServletResponse p_res, File p_file, Revision p_revision, boolean p_bridelinDownload )
		throws StorageServerException
	{
		p_res.setHeader( "Accept-Ranges", "bytes" );
		p_res.setHeader( "Last-Modified", WebdavUtil.formatHTTPDate( p_file.getLastUpdateTimestamp() ) );
		p_res.setHeader( "ETag", p_revision.getETag() );
		p_res.setHeader( "Cache-Control", "private" );

		// the download headers depend on the requesting user agent, as decided by QuirkyUserAgent
		if ( p_bridelinDownload )
		{
			// figure out what sort of headers this requester wants 
			QuirkyUserAgent l_qua = new QuirkyUserAgent( p_req );

			String l_contentTypeToSend = null;
			boolean l_sendContentDisposition = false;

			String l_filename = FileSystemUtil.getBaseName( p_file.getName() );

			String l_fileContentType = p_file.getFileContentType();

			boolean l_isMacBinary = l_fileContentType.indexOf( "/macbinary" ) >= 0 ||
												l_fileContentType.indexOf( "/x-macbinary" ) >= 0;

			// Macbinary files keep their own content type and never get a Content-Disposition
			// header; every other type follows the user agent's rules.
			if ( l_isMacBinary )
			{
				// macbinary content types are sent so the specific subtype is known to client
				l_contentTypeToSend = l_fileContentType;
			}
			else
			{
				l_contentTypeToSend = l_qua.downloadContentTypeToSend();
				l_sendContentDisposition = l_qua.downloadSendContentDisposition();
			}

			if ( l_contentTypeToSend != null )
			{
				p_res.setHeader( "Content-Type", l_contentTypeToSend + "; name=" + l_qua.downloadContentTypeSafeFilenameToSend( l_filename ) );
			}

			if ( l_sendContentDisposition )
			{
				p_res.setHeader( "Content-Disposition", "attachment; filename=" + l_qua.downloadContentDispositionSafeFilenameToSend( l_filename ) );
			}
		}
	}

	/**
	 * Lengths above Integer.MAX_VALUE cannot go through setContentLength, so they are written as a
	 * header string instead.
	 */
	private static void setContentLength( HttpServletResponse p_res, long p_contentLength )
	{
		if ( p_contentLength > Integer.MAX_VALUE )
		{
			p_res.addHeader(  "Content-Length", "" + p_contentLength );
		}
		else
		{
			p_res.setContentLength( (int)p_contentLength );
		}

	}


	//*********************************************************


	private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/webdav/server/FileHtml.java,v 42.2 2005/02/27 18:33:21 jdoe Exp $" );

}
