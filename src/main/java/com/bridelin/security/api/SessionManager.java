/*
 * Exposes session handling as static methods that each fetch the plugin from
 * InstanceManager.getSessionManagerBaseInstance() on every call and forward their arguments to it,
 * so callers never hold the plugin themselves. Around that delegation it adds session trace
 * logging, guarded by XSSLog.m_bBridelinSessionTrace so message strings are built only when
 * tracing is on. It also marks the request with the attributes "userAuthenticated" and
 * "sessionAdded" when authentication succeeds or a session is created. The class keeps no state of
 * its own.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.util.XSSLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionManager
	{

	/**
	 * Private so the class is never instantiated; all access is through the static methods.
	 */
	private SessionManager()
		{
		}


	/**
	 * Returns the user bound to the given session, or null if none.
	 *
	 * @param: p_sessionID
	 * @param: p_req
	 */
	public static UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req)
			throws BridelinException {
		// Only the two session lookups check for a missing plugin, turning it into an
		// InternalException here instead of a failure on the delegated call below.
		if (InstanceManager.getSessionManagerBaseInstance() == null) {
			throw new InternalException("SessionManager:89 - error initializing plugin class for session management.  Check parameters.");
		}

		// A null result means no user is bound to the session; it is returned as is and not
		// traced.
		UserBase l_user = InstanceManager.getSessionManagerBaseInstance().getUserFromSession(p_sessionID, p_req);

		if (l_user != null && XSSLog.m_bBridelinSessionTrace) {
			XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:94", "Found existing session for user "+l_user.getPrincipalID());
		}

		return(l_user);
	}
	
	/**
	 * Returns the principal bound to the given session, or null if none.
	 *
	 * @param: p_sessionID
	 * @param: p_req
	 */
	public static Principal getPrincipalFromSession(String p_sessionID, HttpServletRequest p_req)
			throws BridelinException {
		if (InstanceManager.getSessionManagerBaseInstance() == null) {
			throw new InternalException("SessionManager:89 - error initializing plugin class for session management.  Check parameters.");
		}

		// Same guard and trace as getUserFromSession, but asks the plugin for a Principal rather
		// than a UserBase; null means no principal is bound.
		Principal l_principal = InstanceManager.getSessionManagerBaseInstance().getPrincipalFromSession(p_sessionID, p_req);

		if (l_principal != null && XSSLog.m_bBridelinSessionTrace) {
			XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:94", "Found existing session for user "+l_principal.getPrincipalID());
		}

		return l_principal;
	}

	public static String getSessionID(HttpServletRequest p_req) throws WFSSecurityException {
		return InstanceManager.getSessionManagerBaseInstance().getSessionID(p_req);
	}


	/**
	 * Authenticates the user from the request's authentication info.
	 *
	 * @param: p_req
	 */
	public static UserBase getUserFromAuthentication(HttpServletRequest p_req) throws BridelinException {
		UserBase l_user=null;

		try {
			// l_user stays null if the plugin finds no authentication info in the request; that is
			// a normal result, not an exception.
			l_user = InstanceManager.getSessionManagerBaseInstance().getUserFromAuthentication(p_req);
		} catch(BridelinException l_xe) {
			// Every BridelinException is rethrown unchanged; only AuthenticationException failures
			// are traced, with their message as the reason.
			if(l_xe instanceof AuthenticationException && XSSLog.m_bBridelinSessionTrace) {
				XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:147", "HTTP authentication failed with reason "+l_xe.getMessage());
			}
			throw l_xe;
		}

		// The attribute is set only on success, so a request with no auth info leaves it unset and
		// the caller receives null.
		if (l_user != null) {
			p_req.setAttribute("userAuthenticated", new Boolean(true));
		}
		if(XSSLog.m_bBridelinSessionTrace){
			if (l_user == null) {
				XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:146", "Attempted to authenticate HTTP user, but no auth info found");
			} else {
				XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:145", "Authenticated HTTP request for user "+l_user.getPrincipalID());
			}
		}
		return(l_user);
	}


	/**
	 * Creates a new session for the user and marks the request as having one added.
	 *
	 * @param: p_user
	 * @param: p_req
	 */
	public static String createSession(UserBase p_user, HttpServletRequest p_req) throws BridelinException {
			// The session ID comes from the plugin; if creation throws, nothing is logged and
			// "sessionAdded" is not set.
			String l_sessionID = InstanceManager.getSessionManagerBaseInstance().createSession(p_user, p_req);
			if(XSSLog.m_bBridelinSessionTrace){
				XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:151", "Created new session "+l_sessionID+" for user "+p_user.getPrincipalID()+".");
			}
			// Set only after the plugin has returned a session ID, so the attribute is present
			// only when creation did not throw.
			p_req.setAttribute("sessionAdded", new Boolean(true));
		return(l_sessionID);  
	}

	public static String findValidSession(UserBase p_user)
			throws BridelinException {
		return(InstanceManager.getSessionManagerBaseInstance().findValidSession(p_user));
	}

	public static void addSessionToResponse(HttpServletRequest p_req, HttpServletResponse p_res, String p_sessionID) {
		InstanceManager.getSessionManagerBaseInstance().addSessionToResponse(p_req, p_res, p_sessionID);
	}

	public static void deleteSession(String p_sessionID, HttpServletRequest p_req)
			throws BridelinException {
		// The trace line is written only after the plugin deletion returns normally; a thrown
		// exception skips it.
		InstanceManager.getSessionManagerBaseInstance().deleteSession(p_sessionID, p_req);
		if(XSSLog.m_bBridelinSessionTrace){
			XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManager:186", "Deleted session "+p_sessionID);
		}
	}

	public static int generateHttpLoginResponse(BridelinServletContext p_context)
			throws BridelinException {
		return(InstanceManager.getSessionManagerBaseInstance().generateHttpLoginResponse(p_context));
	}

	public static void removeSessionFromResponse(HttpServletRequest p_req, HttpServletResponse p_res)
			throws BridelinException {
		InstanceManager.getSessionManagerBaseInstance().removeSessionFromResponse(p_req, p_res);
	}

	public static String getPrincipalIDFromSessionID(String p_sessionID) throws WFSSecurityException {
		return(InstanceManager.getSessionManagerBaseInstance().getPrincipalIDFromSessionID(p_sessionID));
	}

	//---------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------

	/** RCS Version String */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/SessionManager.java,v 42.2 2004/07/02 00:27:15 devuser1 Exp $");

}
