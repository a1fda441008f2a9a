package com.bridelin.security.servlet;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PrincipalPropfindXml;
import com.bridelin.webdav.xml.PropfindDocHandler;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * This servlet handles the PROPFIND, REPORT and OPTIONS methods for the
 * principal URL Space. Other methods are not supported and will
 * return an HTTP error.
 */
public class PrincipalServlet extends HttpServlet {
    
	public PrincipalServlet() {
		super();
	}	

	/**
	 * Get Servlet information
	 */
	public String getServletInfo() {
		return "Principal URLspace servlet";
	}

	public void init() {
		AdminUtil.loadParameters();
	}
	
	public void destroy() {
		AdminUtil.shutdownServer();
	}	

	/////////////////////////////////////////////////////////////////////////////
	// WebDAV request handler. This method is called for all DAV
	// methods received by the URL space (and for this reason it hides 
	// the superclass utility function with the same name).
	/////////////////////////////////////////////////////////////////////////////

	protected void service(HttpServletRequest p_req, HttpServletResponse p_res)
		throws ServletException, IOException 
	{
		if (XSSLog.m_bWebDavTrace) {
			XSSLog.log(XSSLog.WEBDAV_TRACE, "PrincipalServlet:112", p_req.getMethod()+" request to '"+p_req.getRequestURI()+"' on "+p_req.getServerName()+":"+p_req.getServerPort());
		}	
		
		BridelinServletContext l_context = null;
		WebdavRequestImpl    l_webdavRequest = null;
			
		try {
			try {
				// Build the context
				l_context = setup(p_req, p_res);

				// Build the response
				WebdavStatusImpl l_status = new WebdavStatusImpl(null);

				// Parse incoming WebDAV request and get info about it from the context.
				l_webdavRequest = new WebdavRequestImpl(l_context, getServletContext());
				// Thrown here so the outer catch answers 400 after the finally block rolls back.
				if (l_webdavRequest.isBadRequest()) {
					throw new InvalidRequestException("Bad request", l_context);
				}
				
				// forceAuthentication has already set the challenge or a 500 status. Returning
				// skips sendAndCommit, while the finally block still rolls back.
				if (!forceAuthentication(l_context, l_status)) {
					return;
				}
				
				// Get the principal URL mapping
				URLMap l_maps[] = PrincipalManager.mapPrincipalURLSpace(l_webdavRequest.getRequestFullPath(), "0", l_context);
				// Depth "0" here only checks that the path maps. The error status set on a miss
				// makes the method dispatch below skipped.
				if (l_maps==null || l_maps.length==0) {
					l_status.doError(l_context, HttpServletResponse.SC_NOT_FOUND, null);
					l_status.send(l_context);
				}

				if (!l_status.isError()) {
					/////////////////////////////////////////////////////////////
					// Handle the WebDAV operations
					/////////////////////////////////////////////////////////////
					String l_method = p_req.getMethod();
					try {
						// Method names are compared case-sensitively, so for example "propfind"
						// gets 405.
						if (l_method.equals("PROPFIND")) {
							doPrincipalPropfind(l_context, l_webdavRequest, l_status);
						} else if (l_method.equals("REPORT")) {
							doPrincipalReport(l_context, l_webdavRequest, l_status);
						} else if (l_method.equals("OPTIONS")) {
							doPrincipalOptions(l_context, l_webdavRequest, l_status);
						} else {
							l_status.doError(l_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
								 l_method + " not allowed for this URL.");
						}
					} catch (BridelinException l_xe) {
						// Failures inside a handler become a WebDAV error status, not the 400 page
						// from the outer catch.
						l_status.doException(l_context, l_webdavRequest, l_xe);
					}
				}	
				// Send the XML response to the client and commit or rollback transaction.
				sendAndCommit(p_res, l_context, l_status);
			} finally {
				// Always roll back whatever the context has not committed
				if (l_context != null) {
					// Runs on every path, including the early return after an authentication
					// challenge and thrown exceptions. After a successful commit in sendAndCommit
					// there is nothing left to roll back.
					l_context.rollbackContext();
				}
			}
	
		} catch (BridelinException l_ire) {
			//Problem with the request or some other something, return bad request
			p_res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The body is buffered first so Content-Length can be set to the exact UTF-8 byte
			// count. The autoflush PrintWriter flushes on println, so the bytes reach l_bytes
			// before size() is read.
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024); 
			PrintWriter l_out = new PrintWriter(new OutputStreamWriter(l_bytes,"UTF8"),true);
			// The exception message may carry request text, and it is written into HTML, so it is
			// escaped first.
			l_out.println("<P>The request could not be handled.  Possibly the request was badly formatted: "+escapeHtml(l_ire.getMessage())+"</P>");
			p_res.setContentType("text/html; charset=UTF-8");
			p_res.setContentLength(l_bytes.size());
			l_bytes.writeTo(p_res.getOutputStream());
			
			if (XSSLog.m_bWebDavTrace) {
				XSSLog.log(XSSLog.WEBDAV_TRACE, "PrincipalServlet:161", "Invalid request or other request problem handled by PrincipalServlet", l_ire.getMessage());
			}
		} 
		
	} // service

	/**
	 * Escapes the characters that have a meaning in HTML.
	 */
	private static String escapeHtml(String p_text) {
		// Null is returned unchanged, so the caller's concatenation prints "null".
		if (p_text == null) {
			return null;
		}
		// The length is only the starting capacity, because escapes grow the text. For example,
		// "a<b" becomes "a&lt;b", 6 characters.
		StringBuffer l_buf = new StringBuffer(p_text.length());
		for (int i = 0; i < p_text.length(); i++) {
			char l_c = p_text.charAt(i);
			switch (l_c) {
				case '<': l_buf.append("&lt;"); break;
				case '>': l_buf.append("&gt;"); break;
				case '&': l_buf.append("&amp;"); break;
				case '"': l_buf.append("&quot;"); break;
				case '\'': l_buf.append("&#39;"); break;
				default: l_buf.append(l_c);
			}
		}
		return l_buf.toString();
	}

	/////////////////////////////////////////////////////////////////////////////
	// OPTIONS method
	/////////////////////////////////////////////////////////////////////////////

	protected void doPrincipalOptions(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
	   throws ServletException, IOException {

		// OPTIONS sets headers directly and leaves the status untouched, so sendAndCommit still
		// sends and commits.
		HttpServletResponse l_res = p_context.getHttpServletResponse();
		
		// We don't really do anything for the URL space like this, but we need to 
		// send the options response.
		l_res.setHeader(     "DAV","1");
		l_res.setHeader("MS-Author-Via", "DAV");
		// Lists exactly the three methods that service dispatches.
		l_res.setHeader("Allow", "PROPFIND, OPTIONS, REPORT");
		l_res.setHeader("Content-Length", "0");
		l_res.setHeader(  "Accept-Ranges", "bytes");
		l_res.setStatus(HttpServletResponse.SC_OK);
	}

	/////////////////////////////////////////////////////////////////////////////
	// PROPFIND method
	/////////////////////////////////////////////////////////////////////////////

	protected static void doPrincipalPropfind(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
	   throws ServletException, IOException, BridelinException 
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		Vector      	 l_requestedPropertyIDs = null;
		// A request without a body is treated as ALLPROP with an empty property list.
		String 			 l_propFindType = "ALLPROP";
		
		if (p_wdReq.hasBody()) {
			PropfindDocHandler l_docHandler = new PropfindDocHandler(l_req.getInputStream(), p_context);
			try {
				l_docHandler.parse();
			} catch (SAXException l_se) {
				p_status.doException(p_context, p_wdReq, l_se);
				return;
			}

			l_propFindType = l_docHandler.getPropfindType();
			// Only a PROP request carries a property list. Other types reach the printer with an
			// empty array.
			if (l_propFindType.equals("PROP")) {
				l_requestedPropertyIDs = l_docHandler.getPropList();
			}
		}			

		// Get the URL mapping
		URLMap[] l_maps = PrincipalManager.mapPrincipalURLSpace(p_wdReq.getRequestFullPath(), l_req.getHeader("Depth"), p_context);
		if (l_maps==null || l_maps.length==0) {
			p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
			return;
		}

		// Convert all properties passed in to PropertyName objects
		int 		  	l_size = (l_requestedPropertyIDs == null)? 0 : l_requestedPropertyIDs.size();
		PropertyName[] 	l_props = new PropertyName[l_size];
		for (int i = 0; i < l_size; i++) {
			l_props[i] = new PropertyNameImpl((PropertyID)l_requestedPropertyIDs.elementAt(i));
		}
		
		// Build all propstat XML elements
		PrincipalPropfindXml.print(p_context, l_maps, p_status, l_props, l_propFindType);						
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// REPORT method
	/////////////////////////////////////////////////////////////////////////////
	
	protected static void doPrincipalReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
	   throws ServletException, IOException, BridelinException 
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		// A report needs a body
		if (!p_wdReq.hasBody()) {
			p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
			return;
		}

		// Parse incoming request document body (stored in an input stream) 
		// and build our "document request" object.
		ReportDocHandler l_docHandler = new ReportDocHandler(l_req.getInputStream(), p_context);
		try {
			l_docHandler.parse();
		} catch (SAXException l_se) {
			// A SAXException may wrap the real cause. The cause is reported when present, else the
			// SAXException itself.
			Exception l_e = l_se.getException();
			p_status.doException(p_context, p_wdReq, (l_e == null)? (Exception)l_se : l_e);
			return;
		}

		// Do the report.
		String l_depth = l_req.getHeader("Depth");
		// An absent Depth header defaults to "0" here, while PROPFIND passes the header through
		// unchanged, including null.
		l_docHandler.getReport().doReport(p_context, p_wdReq, p_status, (l_depth == null)? "0" : l_depth);
	}

	/**
	 * All principal commands require authentication
	 * of some kind.  If there is no authentication,
	 * the user or client MUST authenticate.  Anonymous access is not
	 * allowed for principal operations.
	 * @param p_context the context for this request
	 * @return true if the request is authenticated
	 */
	private static boolean forceAuthentication(BridelinServletContext p_context, WebdavStatusImpl p_status) {
		// Both a failed authentication and the unauthenticated principal lead to the challenge, so
		// anonymous access never reaches the handlers.
		if (!p_context.getAuthFailed() &&
				!p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
			return true;
		}
	
		//auth missing or auth failed
		//show the authentication challenge and stop
		try {
			// If the challenge cannot be built, the status falls back to 500 and false is still
			// returned, so the request stops either way.
			p_status.doMustAuthenticateResponse(p_context);
		} catch (BridelinException l_e) {
			HttpServletResponse l_res = p_context.getHttpServletResponse();
			XSSLog.logException(XSSLog.WEBDAV_TRACE, "PrincipalServlet:297", l_e);
			l_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return false;
	}
	
	
	/** Setup is called for every request.  It creates the
	 * context object for the request.
	 */	
	private BridelinServletContext setup(HttpServletRequest p_req, HttpServletResponse p_res) 
		throws BridelinException 
	{
		Properties l_prop = new Properties();
		// The client address reaches the context under this key for logging.
		l_prop.put("Bridelin.Logger.IPAddress", p_req.getRemoteAddr());
		BridelinServletContext l_return = null;

		try {
			l_return = ContextFactory.create(p_req, p_res, l_prop);
		} catch(BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else if (l_xe instanceof InternalException) {
	        	throw (InternalException) l_xe;
            } else if (l_xe instanceof InvalidRequestException) {
            	throw (InvalidRequestException) l_xe;
            } else {	//Any other Bridelin Exceptions
				throw l_xe;
            }
		}
		return l_return;
	}

	/**
	 * If there was exception or system error we need to make sure the transaction
	 * never gets committed. 
	 */
	private void sendAndCommit(HttpServletResponse p_res, BridelinServletContext p_context, WebdavStatusImpl p_return) {
		try {
			// Send the data back to client and finish the transaction (roll it back if 
			// an error occurred, else commit.
			p_return.send(p_context);
			// Sending comes before commit. If commit then fails, the response may already be
			// committed, which is why the catch checks isCommitted.
			if (p_return.isError()) {
				p_context.rollbackContext();
			} else {
				p_context.commitContext();
			}
		} catch (BridelinException l_xe) {
			if (p_context != null) {
				try{ p_context.rollbackContext(); } catch(Exception l_e) {}
			}
			XSSLog.logException(XSSLog.WEBDAV_ERROR, "PrincipalServlet:321", "Failure to commit or rollback context", l_xe);

			try {
				// sendError is only possible before the response is committed. Otherwise the
				// failure is only logged.
				if (!p_res.isCommitted()) {
					//It does not matter what the exact status was in this case, the response has that have been sent already.
					p_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error");
				}
			} catch (Exception l_e) {
			}
		}
	}

	/******************************************************************************
	 *                       CVS VERSION INFORMATION
	 ******************************************************************************/
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/servlet/PrincipalServlet.java,v 42.1 2004/01/03 22:10:42 devuser2 Exp $");
}
