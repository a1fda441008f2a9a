package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPContextImpl extends BridelinServletContextImpl implements HTTPContext {

	public HTTPContextImpl(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop, String
			p_davInServletPrefix, String p_davOutServletPrefix) throws StorageServerException, InvalidRequestException, BridelinException {
		super(p_req, p_res, p_prop);

		//take the ticket ID out of the properties while the context is set up; it is restored below
		String l_ticketId = (String)getProperties().remove("Bridelin.Ticket.TicketID");

		m_ifHeaders = new IfHeaderValidator(this);
		m_baseOnPrincipalID = false;

		m_davInServletPrefix = p_davInServletPrefix;
		m_davOutServletPrefix = p_davOutServletPrefix;

		m_requestedResourceName = getEntryNameFromTargetURI(p_req.getRequestURI());

		if(l_ticketId != null) {
			getProperties().put("Bridelin.Ticket.TicketID", l_ticketId);
		}
	}

	/**
	 * Returns the name of the requested resource
	 */
	public String getRequestedResourceName() {
		return m_requestedResourceName;
	}

	/**
	 * Returns the requested resource
	 * @throws StorageServerException
	 */
	public FileSystemEntry getRequestedResource() throws StorageServerException {
		if (m_requestedResource == null)
			m_requestedResource = DirectoryEntry.find(getVirtualServer(),
				m_requestedResourceName, false, this);
		return m_requestedResource;
	}

	/**
	 * Checks if if a lockToken is provided when it is necessary.
	 * @param p_entry FileSystemEntry
	 * @return true if user has the principal and the lock token
	 */
	public boolean canUnlock(FileSystemEntry p_entry) throws BridelinException {

		//lock headers are ignored for this request
		if(m_dontCheckLockHeaders) {
			return super.canUnlock(p_entry);
		}

		boolean l_canUnlock;

		if (!p_entry.hasExistingLocks()) { //if there aren't any locks, don't need to do this check
			l_canUnlock = true;
		} else {
			l_canUnlock = m_ifHeaders.isLockTokenProvided(p_entry);
			l_canUnlock = l_canUnlock && doesUserOwnALock((DirectoryEntry) p_entry);
		}
		return l_canUnlock;
	}

	/**
	 * Validates HTTP 1.1 compliant If: headers in request
	 * @throws StorageServerException
	 * @return the result of the If: header validation
	 */
	public String checkHTTPConditionHeaders() throws StorageServerException {
		return m_ifHeaders.validateHTTPIfHeaders();
	}

	public FileSystemEntry getEntryFromRelativeUrl(String p_fullUrl)
			throws InvalidRequestException, StorageServerException {
		return DirectoryEntry.find(getVirtualServer(), getEntryNameFromRelativeUrl(p_fullUrl), false, this);
	}

	public boolean areConditionsValid(FileSystemEntry p_entry) throws StorageServerException, InvalidRequestException {
		if (!m_haveCalculatedIfHeader) {
			m_haveCalculatedIfHeader = true;
			//first check the overall if statement so it won't have to be calculated again later
			m_ifHeaderOverallPass = m_ifHeaders.checkIfHeader();
		}

		if(!m_ifHeaderOverallPass) {
			return false;
		}

		//then ensure an entry passes the conditions
		if(!m_ifHeaders.checkConditionsForEntry((DirectoryEntry)p_entry)) {
			return false;
		}

		return true;
	}

	public void removeLockFromRequest(String p_lockToken) {
		m_ifHeaders.removeLockToken(p_lockToken);
	}

		/**
	 * Returns the given request URI without the servlet prefix.
	 * Servlet prefix is specified as the HTTPContextImpl constructor arguments.
	 * 
	 * @return String representing the request URL without the servlet prefix.
	 */
	private String getEntryNameFromTargetURI(String p_fullUrl) throws InvalidRequestException {
		String l_return = "/";

		// "OPTIONS" on "*" or "/" and "PROPFIND" on "/" refer to the root
		if ((getHttpServletRequest().getMethod().equals("OPTIONS")) && (p_fullUrl.equals("*")) ||
				(getHttpServletRequest().getMethod().equals("OPTIONS")) && (p_fullUrl.equals("/")) ||
				(getHttpServletRequest().getMethod().equals("PROPFIND")) && (p_fullUrl.equals("/")))
			return l_return;

		// decode the URL only if the server group is configured to
		if (ServerGroup.getCurrentServerGroup().isDecodeURLs()) {
			l_return = ServletUtil.httpSafe2String(p_fullUrl);
		} else {
			l_return = p_fullUrl;
		}

		/* checks if the result decodes starts with davInServletPrefix */
		if (!l_return.startsWith(m_davInServletPrefix)) {
			throw new InvalidRequestException("HTTPContextImpl:166 - URI '" + p_fullUrl + "' does not begin with servlet prefix '"
					+ m_davInServletPrefix + "'.", this);
		}

		/** return the substring beyond the servlet prefix, is the file URI name */
		return l_return.substring(m_davInServletPrefix.length());
	}

	/**
	 * Returns the given URL without the outgoing servlet prefix.
	 * Servlet prefix is specified as the HTTPContextImpl constructor arguments.
	 * 
	 * @return String representing the URL without the servlet prefix.
	 */
	private String getEntryNameFromRelativeUrl(String p_fullUrl) throws InvalidRequestException {
		// decode the URL only if the server group is configured to
		String l_return;
		if (ServerGroup.getCurrentServerGroup().isDecodeURLs()) {
			l_return = ServletUtil.httpSafe2String(p_fullUrl);
		} else {
			l_return = p_fullUrl;
		}

		if(!l_return.startsWith(m_davOutServletPrefix)) {
			throw new InvalidRequestException(
				"DAVContextImpl:168 - URI '" + p_fullUrl + "' does not begin with servlet prefix '" + m_davOutServletPrefix + "'.", this);
		}

		return l_return.substring(m_davOutServletPrefix.length());
	}

	/** Object used to validate http precondition headers */
	private IfHeaderValidator m_ifHeaders;

	/** URL prefix stripped from request URIs */
	private String m_davInServletPrefix;
	/** URL prefix stripped from relative URLs */

	private String m_davOutServletPrefix;

	private String m_requestedResourceName;

	private FileSystemEntry m_requestedResource;

	private boolean m_ifHeaderOverallPass = false;

	private boolean m_haveCalculatedIfHeader = false;

		/*
	* Flag to signal that lock headers should be ignored on this request
	*/
	private boolean m_dontCheckLockHeaders = false;


	/** RCS version */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/HTTPContextImpl.java,v 42.2 2005/03/10 01:25:05 devtwo Exp $");
}
