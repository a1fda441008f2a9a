/*
 * Builds the security context for one servlet request: the constructor authenticates the caller,
 * writes or clears the session cookie, then resolves the virtual server. setSessionUser tries an
 * existing session first, then credentials in the request, then a directory ticket named in the
 * properties, and ends by calling setUser with the unauthenticated principal as a fallback. Failed
 * authentication does not stop construction; it only sets the two auth-failed flags for callers to
 * read, while any BridelinException raised along the way is rethrown as InvalidRequestException.
 * The stored request, response and server feed the getters and getBaseResourceURL.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrivateGroup;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.NoSuchVirtualServerException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BridelinServletContextImpl extends ContextImpl implements BridelinServletContext
	{

private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/BridelinServletContextImpl.java,v 42.13 2004/09/23 17:00:38 jsmith Exp $");
	
	protected boolean m_baseOnPrincipalID = false;

	/**
	 * Writes every request header to the admin log by handing each header name to logThisHeader.
	 */
	private void logTheHeaders(HttpServletRequest p_req)
		{
		Enumeration e = p_req.getHeaderNames();
		while(e.hasMoreElements())
			this.logThisHeader(p_req,(String)e.nextElement());
		}
		
	/**
	 * Logs one line per value, so a header sent twice, such as two Accept lines, gives two log
	 * entries of the form "name: value".
	 */
	private void logThisHeader(HttpServletRequest p_req, String p_header)
		{
		Enumeration e = p_req.getHeaders(p_header);
		while(e.hasMoreElements())
			XSSLog.log(XSSLog.ADMIN_INFO,"BridelinServletContextImpl",p_header + ": " + ((String)e.nextElement()));
		}

	/**
	 * Constructor for BridelinServletContextImpl
	 *
	 * @param p_req not null
	 * @param p_res not null
	 * @param p_prop not null for servlets
	 */
	public BridelinServletContextImpl(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop) throws StorageServerException, InvalidRequestException
		{
		// The properties must reach the superclass first, because setSessionUser reads the
		// directory ticket keys through getProperties.
		super( p_prop );
		
		this.m_req  = p_req;
		this.m_res = p_res;

		// Runs before the virtual server lookup, so even when no server matches, the session has
		// already been added to or removed from the response.
		setSessionUser( p_req, p_res );
        
        this.m_server = NetworkAddress.findVirtualServer(p_req);
        
        if (this.m_server == null) 
        	throw new NoSuchVirtualServerException("BridelinServletContextImpl:69",this);
		}
		
	public HttpServletRequest getHttpServletRequest()
	  { return m_req; }

	public HttpServletResponse getHttpServletResponse()
	  { return m_res; }

    public VirtualServer getVirtualServer()
        { return m_server; }

	/**
	 * If the file is not locked, then this will return true
	 * If there is a lock on the file, then it calls doesUserOwnALock
	 */
	public boolean canUnlock(FileSystemEntry p_entry) throws BridelinException
		{
		if(p_entry.hasExistingLocks())
			return doesUserOwnALock((DirectoryEntry)p_entry);
    	else
        	return(true);
		}

	/**
	 * Accepts every entry without checking any conditions.
	 */
	public boolean areConditionsValid(FileSystemEntry p_entry) throws StorageServerException, InvalidRequestException
		{ return true; }


	public boolean getAuthFailed() {
		return m_authFailed;
	}
    
	public void setAuthFailed(boolean p_authFailed) {
		m_authFailed = p_authFailed;
	}


	public boolean getAuthFailedDueToStaleNonce() {
		return m_authFailedDueToStaleNonce;
	}
    

	public void setAuthFailedDueToStaleNonce(boolean p_authFailedDueToStaleNonce) {
		m_authFailedDueToStaleNonce = p_authFailedDueToStaleNonce;
        // note: do not toggle m_authFailed flag
	}
    
    
	public String getBaseResourceURL() {
		HttpServletRequest l_req = getHttpServletRequest();
		String l_protocol = l_req.getScheme();
		String l_host = l_req.getServerName();
		int l_port = l_req.getServerPort();
		
		StringBuffer l_strBuf = new StringBuffer(l_protocol + "://" + l_host);
		//only append port if it is known and not the default http port 80
		if(l_port>-1 && l_port!=80)
			{
			l_strBuf.append(":");
			l_strBuf.append(l_port);
			}
		return (l_strBuf.toString());
		}
		

	// Private //

    /**
	* This method authenticates the user as specified by the HttpServletRequest, and sets m_user.
	* The method tries several different methods to obtain the Principal information.
	*
	* @throws StorageServerException
	* @throws InvalidRequestException 
	*/
	private void setSessionUser(HttpServletRequest p_req, HttpServletResponse p_res) 
        throws StorageServerException, InvalidRequestException 
		{
        UserBase l_user = null;
        String l_sessionID;
        
        Principal l_principal = null;
        
        // Both flags are reset because setSessionUser decides them afresh for each context.
        m_authFailed = false;
        m_authFailedDueToStaleNonce = false;
        
        boolean l_removeSession = false;
        
         try
            {
            l_sessionID = SessionManager.getSessionID(p_req);
            if(l_sessionID!=null)//look up the session
                {
                l_principal = SessionManager.getPrincipalFromSession(l_sessionID, p_req);
                if (l_principal!=null)
                    {
					// A Group taken from the session is wrapped in a PrivateGroupUser built from
					// its ID and display name; any other principal is cast to UserBase.
					if ( l_principal instanceof Group )
						{
						l_user = new PrivateGroupUser(l_principal.getPrincipalID(), l_principal.getDisplayName());
						}
					else
						{
						l_user = (UserBase)l_principal;
						}

                    if (XSSLog.m_bBridelinSessionTrace)
                        XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE,"BridelinServletContextImpl:232","User is "+l_user +", principalID "+l_user.getPrincipalID());
                    }

                else  // principal = null
                    {
                    if (XSSLog.m_bBridelinSessionTrace)
                        XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE,"XSCI:233","Did not find a PrincipalID for the sessions we are looking up.");
                    }
                    
                
                // A session ID whose principal cannot be found is dropped, the request is marked
                // with the "sessionRemoved" attribute, and the cookie is flagged for removal, so
                // the credential lookup below runs instead.
                if (l_user==null)
                    {
                    p_req.setAttribute("sessionRemoved", new Boolean(true));
                    if(XSSLog.m_bBridelinSessionTrace)
                        XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE,"BridelinServletContextImpl:215","Session not found "+l_sessionID);

                    l_removeSession = true;
                    l_sessionID=null;
                    }
                }

            if (l_user == null) //try to get user again
                {
                try 
                    {
                    // A session is created only when the credentials yield a user; a null result
                    // leaves both user and session ID unchanged.
                    l_user = SessionManager.getUserFromAuthentication(p_req);

                    if (l_user!=null) 
                        l_sessionID = SessionManager.createSession(l_user, p_req);

                    } 
                    
                    catch (StaleNonceAuthenticationException l_ae)
                        {
						// A stale digest nonce sets both flags, so the caller can re-challenge
						// rather than report a wrong password.
						if (XSSLog.m_bBridelinUserTrace)
							XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "BridelinServletContextImpl:241", "Digest login failure due to expired nonce.  Rechallenging.");

						setAuthFailed(true);
						setAuthFailedDueToStaleNonce(true);
                        }
					catch (AuthenticationException l_ae) 
						{
						
						// Any other authentication failure sets only m_authFailed; the user stays
						// null and later becomes the unauthenticated principal.
						if (XSSLog.m_bBridelinUserTrace)
							XSSLog.logException(XSSLog.BRIDELIN_USER_TRACE, "BridelinServletContextImpl:234", "Login failure (bad password)\n", l_ae);

						setAuthFailed(true);
						setAuthFailedDueToStaleNonce(false);
						}


                }
                
            //LOOK FOR DIRECTORY TICKET PARAMETERS, DO STUFF TO USER / SESSION
			
			Properties l_temp = getProperties();

            PrivateGroup l_group = null;
            String l_groupKey = (String)l_temp.get("Bridelin.DirectoryTicket.GroupKey");
            String l_shortID = (String)l_temp.get("Bridelin.DirectoryTicket.ShortID");

            // Ticket lookup happens only when tickets are enabled, and a group key takes
            // precedence over a short ID when both properties are present.
            if (Parameters.getTicketsEnabledFlag())
                {
                if(l_groupKey!=null)
                    l_group = PrincipalManager.findPrivateGroupByGroupKey(l_groupKey);
                else if (l_shortID != null)
                    {
                    l_group = PrincipalManager.findPrivateGroupByShortID(l_shortID);
                    }
                }
            
//OK, what we do next depends on whether the logged-in user is a ticket or an actual user

            if(l_group!=null)//user is accessing through a ticket
                {
				if(l_user!=null)
					{
					if(l_user instanceof PrivateGroupUser)
						{
						// A ticket user already logged in under the same group keeps its session;
						// a different ticket switches the session to the new group.
						if(l_user.getPrincipalID().equals(l_group.getPrincipalID()))//user already logged in
							{
							}
						else//log in as the private group
							{
							l_user=new PrivateGroupUser(l_group.getPrincipalID(),l_group.getDisplayName());
							if(l_user!=null)
								l_sessionID=SessionManager.createSession(l_user,p_req);
							}
						}
					else if (!isThisUserAlreadyAMember(l_user, l_group)) 
						{
						// A regular user who is not yet a member joins the ticket's group, and its
						// membership digest is recalculated before the replacement session is
						// created.
						l_group.addMember(l_user);
						l_user.recalculateGroupMembershipDigest();
						l_user.getGroupMembershipDigest();
						l_user.getPrincipalID();
						
						// New user must get new session
						SessionManager.deleteSession(l_sessionID, p_req); // Invalidate the old user
						SessionManager.removeSessionFromResponse(p_req,p_res);   // Remove the old cookie
						l_sessionID = SessionManager.createSession(l_user, p_req);  // Create a session for the new user
					}

					}
                else            // No user previously logged in, log in as the PrivateGroup
                    {
                    // With no logged-in user, the ticket alone logs the caller in as the private
                    // group.
                    l_user=new PrivateGroupUser(l_group.getPrincipalID(),l_group.getDisplayName());
                    if(l_user!=null)
                        l_sessionID=SessionManager.createSession(l_user,p_req);
                    }
                }

            setUser(l_user==null ? PrincipalManager.getUnauthenticatedPrincipal() : l_user);
            // The cookie is removed only when a stale session was dropped and no new session took
            // its place; every other outcome sends the current session ID, which may be a newly
            // created one.
            if( l_removeSession && l_sessionID==null) {
				SessionManager.removeSessionFromResponse(p_req, p_res);            
            } else {
				SessionManager.addSessionToResponse(p_req,p_res,l_sessionID); 
            }
            
            }
         catch(BridelinException l_pie)
            {
            if (XSSLog.m_bBridelinUserTrace)
                XSSLog.logException(XSSLog.BRIDELIN_USER_TRACE,"BridelinServletContextImpl:253","Error authenticating user or establishing session. Returning invalid request to client",l_pie);
            // Any BridelinException during authentication or session setup becomes an
            // InvalidRequestException, so the constructor fails.
            throw new InvalidRequestException( "BridelinServletContextImpl:89 - " + l_pie.getMessage(), l_pie, this);
            }
		}


	/******************************
    * private methods
    ******************************/

    private boolean isThisUserAlreadyAMember(UserBase l_user, PrivateGroup l_group) throws BridelinException {
        
        ArrayList l_memberPrincipals = null;
        boolean l_isMember = false;
        
        // Compares every member principal ID with the user's ID using equals; a null member list
        // counts as not a member.
        l_memberPrincipals = l_group.getMemberPrincipalIDs();
        if (l_memberPrincipals != null) {
            for (int l_count = l_memberPrincipals.size()-1; l_count >= 0; l_count--) {
                if (l_memberPrincipals.get(l_count).equals(l_user.getPrincipalID())) {
                    l_isMember = true;
                }
            }    
            return l_isMember;
        } 

        return l_isMember;  
    }
	

	/**
	 * Set once by the constructor and returned unchanged by the getters.
	 */
	private HttpServletRequest	m_req;
	private HttpServletResponse m_res;
    private VirtualServer m_server;  
	/**
	 * Set by setSessionUser when credentials are rejected, and also through the public setters.
	 */
	private boolean m_authFailed;
	private boolean m_authFailedDueToStaleNonce;
}
