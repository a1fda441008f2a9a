/*
 * Records the outcome of one WebDAV request and writes it to the servlet response. The outcome is
 * a status code, extra headers, a body type, and a message or ready-made body. Some operations
 * write to the response at once: success, redirect, OPTIONS, file, directory, lock and ticket
 * output. Error paths only record state, and send renders it later, and only while the error flag
 * is set and the response is not yet committed. doException sorts a caught exception into a status
 * and message after rolling back the request context. setHeaders runs before each write this class
 * makes itself, applying no-cache, Date and the caller-supplied header table.
 */
package com.bridelin.webdav;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.ContentEncodingException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.api.WebdavStatus;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.html.BandwidthExceededHtml;
import com.bridelin.webdav.html.DirectoryHtml;
import com.bridelin.webdav.server.FileHtml;
import com.bridelin.webdav.xml.DeleteXml;
import com.bridelin.webdav.xml.LockXml;
import com.bridelin.webdav.xml.MoveXml;
import com.bridelin.webdav.xml.OptionDocHandler;
import com.bridelin.webdav.xml.ProppatchXml;
import com.bridelin.webdav.xml.TicketXml;
import com.bridelin.webui.WebuiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * All state lives in unsynchronized instance fields that the do* and set* methods mutate and send
 * reads, so calls that record an error must come before send.
 */
public class WebdavStatusImpl implements WebdavStatus
{
    /**
     * Writes nothing unless m_errorFound is set and the container has not committed the response,
     * so success paths that already wrote output are left alone. The body is buffered first so
     * Content-Length can be set to its exact byte count.
     */
    public void send(BridelinServletContext p_context) throws BridelinException
    {
        HttpServletResponse l_res                    = p_context.getHttpServletResponse();

        if (m_errorFound && !l_res.isCommitted())
        {
            // Headers and status go on before any body bytes, while the response can still accept
            // them.
            setHeaders(l_res);

		    l_res.setStatus(m_sc);

            ByteArrayOutputStream l_bytes    = new ByteArrayOutputStream(1024);
            // The writer auto-flushes on println, so every println'd line is already encoded into
            // l_bytes when its size is read below.
            PrintWriter           l_out      = getPrintWriter(p_context, l_bytes);

            // Body types: HTML_MESSAGE is an HTML error page; XML_MESSAGE and XML_PRECONDITION wrap
            // m_message in DAV:error; HTML_BODY and XML_BODY send a prebuilt HTML or XML body from
            // m_responseBody; NO_BODY sends an empty HTML body.
            switch (m_type)
            {
	        case HTML_MESSAGE:
                {
                    l_res.setContentType("text/html; charset=UTF-8");
                    MessageBundle l_msgBun   = new InternalUser(p_context).getServerMessageBundle();

                    // For example m_sc 404 prints "Error: 404" followed by the bundle's NOT_FOUND
                    // text.
                    l_out.println("<html><title>Error " + m_sc + "</title><body>");
                    l_out.println("Error: " + m_sc);

                    if (m_sc == HttpServletResponse.SC_UNAUTHORIZED)
                    {
                        l_out.println(l_msgBun.getString("401_FORBIDDEN_RESPONSE"));
                    }
                    else if (m_sc == HttpServletResponse.SC_NOT_FOUND)
                    {
                        l_out.println(l_msgBun.getString("NOT_FOUND"));
                    }
                    else if (m_sc == HttpServletResponse.SC_BAD_REQUEST)
                    {
                        l_out.println(l_msgBun.getString("400_BADLY_FORMATTED_REQUEST"));
                    }

                    // m_message starts as "", so without a message this still prints an empty
                    // paragraph. Escaping matters because doException copies raw exception text
                    // into the message.
                    if (m_message != null)
                    {
                        l_out.println("<p><p>" + escapeHtml(m_message) + "</p></p>");
                    }

                    l_out.println("</body></html>");

                    break;
	        }
	        case XML_MESSAGE:
	        case XML_PRECONDITION:
		        l_res.setContentType(Xml.XML_CONTENT_TYPE);
                l_out.println(Xml.XML_HEADER);

		        // Here the message is inserted unescaped as an XML fragment, such as a
		        // precondition element. An empty message leaves only the XML header line as the
		        // body.
		        if (m_message!= null && m_message.length() > 0)
		        {
		            l_out.println("<D:error xmlns:D=\"DAV:\">");
		            l_out.println(m_message);
		            l_out.println("</D:error>");
		        }

		        break;
	        case HTML_BODY:
		        l_res.setContentType("text/html; charset=UTF-8");
		        l_out.println(m_responseBody);
		        break;
	        case XML_BODY:
		        l_res.setContentType(Xml.XML_CONTENT_TYPE);
		        l_out.println(m_responseBody);
                break;
	        case NO_BODY:
		        // Nothing is printed, so the Content-Length below comes out as 0.
		        l_res.setContentType("text/html; charset=UTF-8");
		        break;
	        default:
                // Reached for any m_type outside the five handled values; headers and status have
                // already been set on the response by this point.
                throw new StorageServerException("WebdavStatus:181 - invalid status type", p_context);
	        }

            // The length is the UTF-8 byte count, which differs from the character count for
            // non-ASCII text.
            l_res.setContentLength(l_bytes.size());

            try
            {
                l_bytes.writeTo(l_res.getOutputStream());
            }
            catch (Exception l_e)
            {
                throw new StorageServerIOException("WebdavStatusImpl:126", l_e, p_context);
            }

            if (XSSLog.m_bWebDavTrace)
            {
                XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:131", "HTTP Status = " + m_sc + ", requesting user = " + p_context.getContextUser().getPrincipalID() + ", message = " + m_message);
            }
        }
    }

	public  int getStatusCode()
	{
		return(m_sc);
	}
	/**
	 * Read only by printFile, which passes it to FileHtml.print, so it has to be called before
	 * printFile to take effect.
	 */
	public void doForceDownload() { m_forceDownload = true; }

	/**
	 * Any code of 400 or more turns on the error flag that send checks: 412 sets it, 207 does not.
	 * Nothing here clears it, so a later lower code keeps the flag on.
	 */
	public void setStatusCode(int p_statusCode) 
	{
		m_sc = p_statusCode;
		if (m_sc >= 400) m_errorFound = true;
     }
	/**
	 * Changes only the code; the error flag stays as it was, so send's decision to write is
	 * unaffected.
	 */
	public void setStatusCodeNoError(int p_statusCode) 
	{
		m_sc = p_statusCode;
	}
	
	public String getStatusCodeMessage()
	{
		return(m_message);
	}
	public int getStatusMessageType()
	{
		return(m_type);
	}
	/**
	 * Returns the same table given to the constructor, so entries added through it or through
	 * setHeader both reach setHeaders.
	 */
	public Properties getHeaders()
	{
		return(m_headers);
	}

	/**
	 * HTML_BODY and XML_BODY carry a ready-made body; every other type keeps the text as the
	 * message that send wraps.
	 */
	public void setStatusCodeMessage(int p_bodyType, String p_msg)
	{
		m_type = p_bodyType;
		if (m_type == XML_BODY || m_type == HTML_BODY)
			m_responseBody = p_msg;
		else
			m_message = p_msg;
	}
	
	/**
	 * Writes a 200 OPTIONS reply immediately, whatever m_errorFound holds, using a literal
	 * text/xml content type rather than Xml.XML_CONTENT_TYPE.
	 */
	public void doOptionsBody(BridelinServletContext p_context, WebdavRequestImpl p_wdReq,
                              OptionDocHandler p_requestBody) throws BridelinException
	{
		m_sc = HttpServletResponse.SC_OK;
		
		HttpServletResponse l_res = p_context.getHttpServletResponse();
        setHeaders(l_res);


		l_res.setStatus(m_sc);

        ByteArrayOutputStream l_bytes  = new ByteArrayOutputStream(1024);
        PrintWriter           l_out    = getPrintWriter(p_context, l_bytes);

		l_res.setContentType("text/xml; charset=UTF-8");

        // The document must be fully printed before setContentLength, because the length is taken
        // from the buffer.
        printXmlOptions(l_out, p_wdReq, p_requestBody, p_context);

        l_res.setContentLength(l_bytes.size());

        try
        {
            l_bytes.writeTo(l_res.getOutputStream());
        }
        catch (Exception l_e)
        {
            throw new StorageServerIOException("WebdavStatus:159", l_e, p_context);
        }
	}
	
    /**
     * The status code comes from SessionManager.generateHttpLoginResponse. PlugInException and
     * StorageServerException propagate unchanged, and other BridelinExceptions are wrapped. The
     * body is left for send, which renders it because the flag is set at the end.
     */
    public void doMustAuthenticateResponse(BridelinServletContext p_context) throws BridelinException
    {
        try
        {
            m_sc = SessionManager.generateHttpLoginResponse(p_context);
        }
        catch (BridelinException l_xe)
        {
            // instanceof order keeps the more specific exception types intact instead of wrapping
            // them.
            if (l_xe instanceof PlugInException)
                throw (PlugInException) l_xe;
            else if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("WebdavStatus:192", l_xe, p_context);
        }

        HttpServletResponse l_res   = p_context.getHttpServletResponse();
        setHeaders(l_res);

		m_errorFound = true;
	}

	/**
	 * Properties.setProperty replaces any earlier value for the same name; the change shows on the
	 * next setHeaders call.
	 */
	public void setHeader(String p_name, String p_value)
	{
		m_headers.setProperty(p_name, p_value);
	}
	public boolean isError()
	{
		return(m_errorFound);
	}

	/**
	 * Records the error and rolls back the request context without writing anything; send renders
	 * it later. The cast requires the context to be a ContextImpl.
	 */
	public void doError(BridelinServletContext p_context, int p_statusCode, String p_msg)
	{
		m_errorFound = true;
		
		m_sc = p_statusCode;
		m_message = p_msg;
		
		try
		{
		    ((ContextImpl) p_context).rollbackContext();
		}
		catch (StorageServerException l_sse)
		{
		    // A failed rollback is only logged, so the error code and message recorded above still
		    // stand.
		    XSSLog.logException(XSSLog.ERROR, "WebdavStatus:105", "Unable to roll back context", l_sse);
		}
	}

	/**
	 * Writes status, headers and a zero Content-Length at once; m_errorFound is not touched.
	 */
	public void doSuccess(BridelinServletContext p_context, int p_statusCode)
	{
		m_sc = p_statusCode;

        HttpServletResponse p_res = p_context.getHttpServletResponse();
		p_res.setStatus(m_sc);
		setHeaders(p_res);
		p_res.setContentLength(0);
	}
	
	/**
	 * sendRedirect commits the response, so a later send finds it committed and writes nothing;
	 * m_sc keeps its previous value.
	 */
	public void doRedirect(BridelinServletContext p_context, String p_redirectURI) throws BridelinException
	{
		try
		{
            HttpServletResponse p_res = p_context.getHttpServletResponse();
		    p_res.sendRedirect(p_redirectURI);
		}
		catch (IOException l_ioe)
		{
            throw new StorageServerException("WebdavStatusImpl:303", l_ioe, p_context);
		}
	}

    /**
     * BandwidthExceededHtml prints its page into the buffer and returns the code; the page is
     * stored as an HTML_BODY for send.
     */
    public void doBandwidthExceeded(BridelinServletContext p_context, WebdavRequestImpl p_wdReq) throws BridelinException
    {
        ByteArrayOutputStream l_outStream   = new ByteArrayOutputStream(1024);
        m_sc                                = BandwidthExceededHtml.print(l_outStream, p_context, p_wdReq.getRequestFullPath());
        m_type                              = HTML_BODY;
        m_responseBody                      = l_outStream.toString();
        m_errorFound                        = true;
    }

	/**
	 * DirectoryHtml writes the listing itself; only its returned code is kept here.
	 */
	public void doDirectoryListing(BridelinServletContext p_context, Directory p_dir) throws BridelinException
	{
		m_sc = DirectoryHtml.print(p_dir, p_context);
    }

    /**
     * FileHtml streams the file or revision directly and returns the code, honouring
     * m_forceDownload. An IOException becomes a StorageServerIOException.
     */
    public void printFile(BridelinServletContext p_context, File p_file, Revision p_revision, boolean p_commit, boolean p_ignoreRangeHeaders) throws StorageServerException
	{
        try
        {
            m_sc = FileHtml.print(p_file, p_revision, p_context.getHttpServletRequest(), p_context.getHttpServletResponse(), p_commit, true, p_ignoreRangeHeaders, m_forceDownload);
        }
        catch (IOException l_ioe)
        {
            throw new StorageServerIOException("WebdavStatus:349", l_ioe, p_context);
        }
	}
    /**
     * The unauthenticated principal gets a login challenge. Others get the exception's
     * precondition code and XML when it is a PreconditionException with non-empty text, and a 403
     * "Forbidden." otherwise. Any BridelinException raised on the way also ends in 403.
     */
    public void doAuthOrForbidden(BridelinServletContext p_context, EntryPermissionDeniedException l_epde) throws StorageServerException
	{
		try
	    {
            if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			    doMustAuthenticateResponse(p_context);
		    else
		    {
                if (l_epde instanceof PreconditionException)
                {
                    String l_precondition = ((PreconditionException) l_epde).getPrecondition();

                    // An empty precondition string falls through to the plain 403.
                    if (l_precondition.length() > 0)
                    {
                        // Going through setStatusCode means a code of 400 or more also turns on
                        // the error flag.
                        setStatusCode(((PreconditionException) l_epde).getStatusCode());
                        setStatusCodeMessage(XML_PRECONDITION, l_precondition);
                        return;
                    }
                }

                doError(p_context, HttpServletResponse.SC_FORBIDDEN, "Forbidden.");
		    }
	    }
	    catch (BridelinException l_xe)
	    {
		    doError(p_context, HttpServletResponse.SC_FORBIDDEN, "Forbidden.");
        }
	}
	
	/**
	 * Signed-in users see 404 with a null message, so the HTML page shows only the bundle text.
	 * Anonymous users get a login challenge instead, and any failure in either path becomes a 500.
	 */
	public void doAuthOrNotFound(BridelinServletContext p_context)
	{
	    try
	    {
            if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
				doMustAuthenticateResponse(p_context);
			else
				doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
	    }
	    catch (Exception l_e)
	    {
		    doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
        }
	}
	
	/**
	 * Starts at 200 with no error; the header table is kept by reference and may be null, which
	 * setHeaders allows.
	 */
	public WebdavStatusImpl(Properties p_headers)
	{
		m_headers = p_headers;
		m_errorFound = false;
		m_sc = HttpServletResponse.SC_OK;
	}

    public void doMultipleMoveError(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Enumeration p_errors)  throws StorageServerException
    {
        ByteArrayOutputStream l_outStream   = new ByteArrayOutputStream(1024);
        // MoveXml writes the per-resource error document into the buffer and returns the status to
        // send.
        m_sc                                = MoveXml.printError(p_wdReq, l_outStream, p_errors, p_context);
        m_type                              = XML_BODY;
        m_responseBody                      = l_outStream.toString();
        m_errorFound                        = true;
    }

    /**
     * Builds the PROPPATCH document. When p_isError is false it is sent at once, with the flag
     * raised only so that send will write, then cleared so a later send does not write again. When
     * p_isError is true the body waits for the caller's send.
     */
    public void doProppatchResponse(DirectoryEntry p_dirent, Vector p_propertyList, Hashtable p_namespaceList, WebdavRequestImpl p_wdReq, BridelinServletContext p_context, boolean p_isError) throws StorageServerException
    {
        ByteArrayOutputStream l_outStream   = new ByteArrayOutputStream(1024);
        m_sc                                = ProppatchXml.print(p_wdReq, p_dirent, l_outStream, p_propertyList, p_namespaceList, p_context);
        m_type                              = XML_BODY;
        m_responseBody                      = l_outStream.toString();
        m_errorFound                        = true;

        if (p_isError == false)
        {
            try
            {
                send(p_context);
                // Cleared only after a successful send; if send throws, the flag stays set.
                m_errorFound    = false;
            }
            catch (BridelinException l_xe)
            {
                if (l_xe instanceof StorageServerException)
                {
                    throw (StorageServerException) l_xe;
                }
                else
                {
                    throw new StorageServerException("WebdavStatusImpl:430", l_xe, p_context);
                }
            }
        }
    }


    /**
     * Same pattern as the move error: DeleteXml supplies both the body and the status code.
     */
    public void doDeleteError(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Enumeration p_errors) throws StorageServerException
    {
    	ByteArrayOutputStream l_outStream   = new ByteArrayOutputStream(1024);
    	m_sc                                = DeleteXml.printError(p_wdReq, l_outStream, p_errors, p_context);
    	m_type                              = XML_BODY;
    	m_responseBody                      = l_outStream.toString();
    	m_errorFound                        = true;
    }
    
	public void doLockSuccess(BridelinServletContext p_context, WebdavResource p_dirent, String p_newLockID) throws StorageServerException
	{
		// LockXml writes the lock response directly to the servlet response; only its code is
		// kept.
		m_sc = LockXml.printSuccess(p_dirent, p_newLockID, p_context.getHttpServletRequest(), p_context.getHttpServletResponse(), p_context);
	}

	public void doLockErrors(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavResource p_resource, Enumeration p_errors)  throws StorageServerException
	{
	    ByteArrayOutputStream l_outStream   = new ByteArrayOutputStream(1024);
	    // LockXml prints the error document for the resource into the buffer; it is kept as an
	    // XML_BODY for send, and its returned code becomes the status.
	    m_sc                                = LockXml.printError(p_wdReq, l_outStream, p_resource, p_errors, p_context);
	    m_type                              = XML_BODY;
	    m_responseBody                      = l_outStream.toString();
	    m_errorFound                        = true;
	}

	public void doTicketSuccess(BridelinServletContext p_context, Ticket p_ticket, WebdavResource p_dirent) throws StorageServerException
	{
		// TicketXml writes the ticket response directly; only its code is kept.
		m_sc = TicketXml.printSuccess(p_ticket, p_dirent, p_context.getHttpServletRequest(), p_context.getHttpServletResponse(), p_context);
	}


	/**
	 * Rolls back first, then maps the exception to a status. Most branches append to m_message,
	 * whose initial value is empty; a few replace it. The type stays HTML_MESSAGE unless a branch
	 * sets another, so send renders the message as an HTML page.
	 */
	public void doException(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Exception l_e)
	{
		m_errorFound = true;
		
		try
		{
			p_context.rollbackContext();
		}
		catch (Exception l_e2)
		{
			if (XSSLog.m_bInfo) XSSLog.logException(XSSLog.WEBDAV_INFO, "WebdavStatusImpl:472", "Unable to return WebDAV error", l_e2);
			// If rollback fails, classification is skipped and the reply is a 500 carrying the
			// exception's own message.
			m_sc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			m_message = l_e.getMessage();
			return;
		}
		
		try
		{
			// Check for access errors
			if (l_e instanceof EntryPermissionDeniedException)
			{
			    if (XSSLog.m_bWebDavTrace) 
			    {
			        XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:488", l_e.getClass() + " --> access error");
			    }
			    
				// These tests run only for exceptions that are also
				// EntryPermissionDeniedException; each branch returns before the checks further
				// down.
				if (l_e instanceof EntryLockedException)
				{
					m_sc = SC_LOCKED;
					// For example, with entry name "a.txt" the message ends "Resource name =
					// a.txt".
					m_message += "Resource locked. If header expected with lock token.  Resource name = ";
					m_message += (((EntryLockedException) l_e).getEntryName());
				}
				else if (l_e instanceof EntryConditionsException)
				{
					// Only the code changes; m_message keeps whatever it already held.
					m_sc = HttpServletResponse.SC_PRECONDITION_FAILED;
				}
				else if (l_e instanceof EntryReadException )
				{
					// Don't want clients to know files/folders exist if they shouldn't have read access to them.
					doAuthOrNotFound(p_context);
				}
				else
				{
					
					doAuthOrForbidden(p_context, (EntryPermissionDeniedException) l_e);
				}
				return;
			}

            // Checked before the other types; the code is applied through setStatusCode and the
            // precondition becomes an XML_PRECONDITION body.
            if (l_e instanceof PreconditionException)
            {
                setStatusCode(((PreconditionException) l_e).getStatusCode());
                setStatusCodeMessage(XML_PRECONDITION, ((PreconditionException) l_e).getPrecondition());

                if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:494", "Precondition failure: " + getStatusCodeMessage());

                return;
            }
            else if (l_e instanceof BadRequestException)
			{
				m_sc = HttpServletResponse.SC_BAD_REQUEST;
				m_message += l_e.getMessage();

				if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:513", "BadRequestException: " + m_message);
                return;
			}
			else if (l_e instanceof SAXException)
			{
                // A malformed or cut-off XML request body becomes a 400 whose message names the
                // parser exception class.
                m_sc = HttpServletResponse.SC_BAD_REQUEST;
                if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:520", "Possible client error or unterminated XML request body.");
                m_message += "  XML Parsing error: type " + l_e.getClass().getName() + ", " + l_e.getMessage();
                return;
			}
            else if (l_e instanceof UnprocessableEntityException)
            {
                m_sc = SC_UNPROCESSABLE_ENTITY;
                m_message += " " + l_e.getMessage();
                if (XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:526", "Possible client error in request body.");
                return;
            }
            else if (XSSLog.m_bWebDavTrace) XSSLog.logException(XSSLog.WEBDAV_TRACE, "WebdavStatusImpl:520", "Handling exception type " + l_e.getClass(), l_e);
            
            if (l_e instanceof NoSuchParentDirectoryException)
			{
				m_sc = HttpServletResponse.SC_CONFLICT;
				m_message += "  Parent directory does not exist.";
			}
			else if (l_e instanceof StorageServerIOException)
			{
				if (XSSLog.m_bInfo) XSSLog.log(XSSLog.WEBDAV_INFO, "WebDavStatusImpl:502", "StorageServerIOException: " + l_e.getMessage());
				// m_errorFound is already true from the start of this method, so setting it here
				// changes nothing.
				m_sc = HttpServletResponse.SC_BAD_REQUEST;
				m_errorFound = true;
			}
			else if (l_e instanceof ContentEncodingException)
			{
			    //415
			    m_sc = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
			}
			// Special treatment for recursive delete exception
			else if (l_e instanceof RecursiveDeleteException)
			{
				// pop the exception from the context before writing the XML response
				((ContextImpl) p_context).popException();
				
				ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
				m_sc = DeleteXml.printError(p_wdReq, l_outStream, ((RecursiveDeleteException) l_e).elements(), p_context);
				m_type = XML_BODY;
				m_responseBody = l_outStream.toString();
			}
			else if (l_e instanceof ScopeException)
			{
				m_sc = HttpServletResponse.SC_BAD_REQUEST;
			}
			else if (l_e instanceof MalformedURLException)
			{
				m_sc = HttpServletResponse.SC_BAD_REQUEST;
				m_message += "  Malformed URL in request or header.";
			}
			else if (l_e instanceof QuotaExceededException)
			{
				m_sc = SC_INSUFFICIENT_STORAGE;
				m_message += "  Directory quota exceeded.";
			}
			else if (l_e instanceof NoSuchVirtualServerException)
			{
				// The message replaces any earlier text, and this case is logged even when the
				// info flag is off.
				m_message = "Network Address used does not resolve into a valid VirtualServer";
				XSSLog.logException(XSSLog.WEBDAV_INFO, "WebdavStatus:154 "+m_message, l_e);
				m_sc = HttpServletResponse.SC_BAD_GATEWAY;
			}
			else if (l_e instanceof BandwidthExceededException)
			{
			    // Switches the reply to the bandwidth HTML page and its code; the type becomes
			    // HTML_BODY.
			    doBandwidthExceeded(p_context, p_wdReq);
			}
			else if (l_e instanceof InvalidRequestException)
			{
			    m_sc = HttpServletResponse.SC_BAD_REQUEST;
			    m_message = l_e.getMessage();
			}
			else
			{
				// Unrecognised exceptions are logged at ERROR, and the reply is a 500 carrying the
				// exception's own message.
				XSSLog.logException(XSSLog.ERROR, "WebdavStatusImpl:561 "+m_message, l_e);
				m_sc=HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				m_message = l_e.getMessage();
			}
		}
		catch (Exception l_e2)
		{
			if (XSSLog.m_bInfo) XSSLog.logException(XSSLog.WEBDAV_INFO, "WebdavStatusImpl:566", "Unable to return WebDAV error", l_e2);
			// Any failure during classification, such as the bandwidth page throwing, falls back
			// to a 500.
			m_sc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			m_message = l_e.getMessage();
		}
	}



    /**
     * Text that send wraps for HTML_MESSAGE and the XML types. Starting empty means appends such
     * as the parent-directory case yield "  Parent directory does not exist.".
     */
    private String          m_message            = "";
    /**
     * Complete body used only for HTML_BODY and XML_BODY.
     */
    private String          m_responseBody       = "";
    /**
     * The gate send checks; set by the error paths and by any code of 400 or more given to
     * setStatusCode.
     */
    private boolean         m_errorFound         = false;
    private int     	    m_sc;
    private Properties      m_headers;
    /**
     * Selects the rendering branch in send; defaults to an HTML error page.
     */
    private int     	    m_type               = HTML_MESSAGE;
    private boolean         m_forceDownload      = false;

    /**
     * Sets no-cache for both HTTP/1.1 and HTTP/1.0 caches plus the current GMT Date, then copies
     * the caller's headers. setHeader replaces earlier values, so a caller-supplied Cache-Control
     * overrides no-cache.
     */
    private void setHeaders(HttpServletResponse p_res)
    {
        p_res.setHeader("Cache-Control", "no-cache");
        p_res.setHeader("Pragma", "no-cache");
        p_res.setHeader("Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()));

        if (m_headers != null)
        {
            Enumeration l_e = m_headers.propertyNames();

            while (l_e.hasMoreElements())
            {
                String l_headerName = (String) l_e.nextElement();

                p_res.setHeader(l_headerName, m_headers.getProperty(l_headerName));
            }
        }
    }

    /**
     * Each optional element appears only when the parsed OPTIONS body asked for it. The history
     * set points at the top-level directory of the request path, and userhome at the user's home
     * directory. webuilinks is printed empty when the web UI is disabled.
     */
    private void printXmlOptions(PrintWriter p_out, WebdavRequestImpl p_wdReq, OptionDocHandler p_requestBody, BridelinServletContext p_context) throws BridelinException
    {
        p_out.println(Xml.XML_HEADER);
        p_out.println("<D:options-response xmlns:D=\"DAV:\" xmlns:x=\"" + com.bridelin.webdav.api.WebdavLogic.WFSNS + "\">");

        // check if the user wanted the VHCS property
        if (p_requestBody.isVHistCollSet())
        {
            String l_tldPath = FileSystemUtil.getTopLevelDirectory(p_wdReq.getRequestFullPath());
            p_out.println("<D:version-history-collection-set xmlns:D=\"DAV:\">");
            p_out.println(p_wdReq.getResourceHref(l_tldPath));
            p_out.println("</D:version-history-collection-set>");
        }

        // check if the user wanted userhome property
        if (p_requestBody.requestsUserHome())
        {
            String l_homePath = p_context.getContextUser().getHomeDirectoryName();
            p_out.println("<x:userhome>");
            p_out.println(p_wdReq.getResourceHref(l_homePath));
            p_out.println("</x:userhome>");
        }

        // check if the user wanted any webui links
        if (p_requestBody.requestsWebuiLinks())
        {
            p_out.println("<x:webuilinks>");
            if (Parameters.isWebUIEnabled())
            {
                WebuiUtil.printOptionsMenuItemList(p_out, p_context);                
            }
            p_out.println("</x:webuilinks>");
        }

        p_out.println("</D:options-response>");
    }

    /**
     * Escapes the five HTML-significant characters; for example "a<b" becomes "a&lt;b". The 16
     * extra capacity leaves room for a few entities. A null argument throws.
     */
    private static String escapeHtml(String p_text)
    {
        StringBuffer l_buf = new StringBuffer(p_text.length() + 16);

        for (int i = 0; i < p_text.length(); i++)
        {
            char l_c = p_text.charAt(i);

            switch (l_c)
            {
            case '<':  l_buf.append("&lt;");   break;
            case '>':  l_buf.append("&gt;");   break;
            case '&':  l_buf.append("&amp;");  break;
            case '"':  l_buf.append("&quot;"); break;
            case '\'': l_buf.append("&#39;");  break;
            default:   l_buf.append(l_c);
            }
        }

        return l_buf.toString();
    }

    private static PrintWriter getPrintWriter(BridelinServletContext p_context, ByteArrayOutputStream p_bytes) throws StorageServerException
    {
        try
        {
            // "UTF8" is Java's alias for UTF-8. Auto-flush is on, so each println pushes encoded
            // bytes into the buffer before callers read its size.
            PrintWriter l_out = new PrintWriter(new OutputStreamWriter(p_bytes, "UTF8"), true);

            return l_out;
        }
        catch (Exception l_e)
        {
            // A failure to build the writer is rethrown as a StorageServerException.
            throw new StorageServerException("WebdavStatus:113", l_e, p_context);
        }
    }

	/**
	 * Hands this class's header string to ClassVersionCache once, when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/WebdavStatusImpl.java,v 42.11 2004/10/18 15:36:05 devuser Exp $");
}
