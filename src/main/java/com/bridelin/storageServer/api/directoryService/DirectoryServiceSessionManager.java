/*
 * Authenticates storage-server users against a directory service and tracks their sessions.
 * getUserFromAuthentication reads credentials from request parameters or a Basic Authorization
 * header, works out the domain, and passes them to findUser. findUser checks the password,
 * prepares the home directory, creates a session and seeds the LDAP session and group-digest
 * caches. getUserFromSession later checks the cookie's session ID against the cached user's last
 * valid session, or reloads the user through the base class, and pushes the idle timeout forward.
 * Password checks are cached for two minutes in a static FreshCache, and the group digest reaches
 * the client in a cookie named per virtual server.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.FreshCache;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;


import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

	/**
	 * Builds on SessionManagerBase: lookup, deletion and cookie methods call the base versions and
	 * add the directory-service caches and the group-digest cookie around them.
	 */
	public class	DirectoryServiceSessionManager extends SessionManagerBase
	{		
		/**
		 * Lifetime handed to the authentication cache: 2 * 60 * 1000 = 120000 ms.
		 */
		private static final long TWO_MINUTES_MILLIS = 2 * 60 * 1000;
		/**
		 * Authenticate user 
		 * @throws AuthenticationException - if username/password combination is invalid
		 **/
		public UserBase getUserFromAuthentication(HttpServletRequest p_req)
			throws AuthenticationException, WFSSecurityException, BadRequestException
		{
		   
			// AuthenticationException is rethrown unchanged; any other BridelinException surfaces
			// as a WFSSecurityException, wrapped only if it is not one already.
			try {
				// XY_-prefixed parameters win over the plain names, and a missing value becomes
				// "", so every later test compares with "" rather than null.
				String l_username   = ServletUtil.getStringParameter(p_req, "XY_username", ServletUtil.getStringParameter(p_req, "username", ""));
				String l_domainName = ServletUtil.getStringParameter(p_req, "XY_domainName", ServletUtil.getStringParameter(p_req, "domain", ""));
				String l_password   = ServletUtil.getStringParameter(p_req, "XY_password", ServletUtil.getStringParameter(p_req, "password", ""));

				// The Authorization header is read only when both username and password parameters
				// are empty; a request with either one set never looks at it.
				if (l_username.equals("") && l_password.equals(""))
				{
					//get the authorization header from the request
					String l_usernameInHeader = "";
					String l_passwordInHeader = "";
					
					// The header supplies only a user and a password; the domain still comes from
					// the parameters or the resolution below.
					String l_authHeader = p_req.getHeader("Authorization");  

					if(l_authHeader != null)
					  {
						//get the status of the authentication and the user and password in BASE64
						if (l_authHeader.length() <= AUTH_SCHEME_LENGTH)
							throw new WFSSecurityException("DirectoryServiceSessionManager:123  Authorization header poorly formatted.  l_authHeader: " + l_authHeader);
							
						// AUTH_SCHEME_LENGTH is 6, the length of "Basic " with its space. Headers
						// of six characters or fewer are already rejected, so this substring is in
						// range. For "Basic abc" the trimmed scheme is "Basic" and the encoded
						// part is "abc".
						String l_authScheme = l_authHeader.substring(0, AUTH_SCHEME_LENGTH).trim();
						  
						//If not basic authentication. 
						if(!l_authScheme.equalsIgnoreCase("Basic"))
							throw new WFSSecurityException("DirectoryServiceSessionManager:154    Unsupported authentication scheme.  l_authScheme: " + l_authScheme);
								
						String l_userPassFromHeader = "";
						// The MIME decoder skips characters outside the Base64 alphabet, such as
						// line breaks, instead of failing on them. Other malformed input still
						// raises IllegalArgumentException, which becomes BadRequestException. The
						// decoded bytes become a String in the platform default charset.
						Base64.Decoder l_dec = Base64.getMimeDecoder();
						try
										{
											//decode the string
							l_userPassFromHeader = new String(l_dec.decode( l_authHeader.substring(AUTH_SCHEME_LENGTH)));
						}
						//if they decoder fails.
						catch(IllegalArgumentException l_iae)
										{
							//throw the bad auth exception
							throw new BadRequestException("DirectoryServiceSessionManager:534 - could not decode Basic Auth header.");
									}

						//get the index of the colon key
						int l_colon = l_userPassFromHeader.indexOf(":");

						//if the user didn't enter a colon key
						if(l_colon == -1)
						{
							throw new BadRequestException("DirectoryServiceSessionManager:509 -- Basic authentication header incorrectly formatted");
						}


						//otherwise, get the username from the UserPassFromHeader
						String l_userIDFromHeader = l_userPassFromHeader.substring(0, l_colon);

						//create a remember password (assume its an empty sring)
						String l_passwordFromHeader = "";

						//if colon isn't the last letter (i.e. the users put some password there)
						if (l_colon != (l_userPassFromHeader.length() - 1))
						{  
							//get the rest of the password 
							l_passwordFromHeader = l_userPassFromHeader.substring(l_colon + 1);
						}						
						
						// The split happens at the first colon, so the password may itself contain
						// colons. "name:" leaves the password empty, and that case fails further
						// down as a bad password.
						l_username = l_userIDFromHeader;
						l_password = l_passwordFromHeader;
					}
				}

				// The default domain is loaded only when the request named no domain. The retry
				// after a failed lookup relies on it in exactly that case.
				Domain      l_defaultDomain    = null;
				boolean     l_wasDomainInReq   = true;
				boolean     l_isAtPresent      = false;
				if (l_domainName.equals("") ) //)
				{
					l_wasDomainInReq = false;
					l_defaultDomain = DomainImpl.getDefaultUserDomain();
					// indexOf(...) > 0 needs at least one character before '@', so a name starting
					// with '@' is not treated as user@domain.
					if (l_username.indexOf('@') > 0)
					{
						l_isAtPresent = true;
						// Without a domain parameter, a user@domain name supplies the domain,
						// ahead of the configured default. The default is still kept for the
						// retry.
						l_domainName = DirectoryServicePrincipalManager.parseDomainFromUsernameAtDomain(l_username.trim());
					}
					else if (l_defaultDomain != null)
					{
						l_domainName = l_defaultDomain.getName();
					}
					else
					{
						// Reached only when there is no domain parameter, no '@' in the name and
						// no default domain.
						throw new WFSSecurityException("DirectoryServiceSessionManager:172 No default user domain configured");
					}
				}
				l_username = DirectoryServicePrincipalManager.parseSlashFormatUserString(l_username);
				// The name is kept here before the @domain part is stripped. The retry below can
				// then look up a name that itself contains '@'. The '@' flag is also set when the
				// request did carry a domain.
				String l_fullReqUserName = l_username.trim();
				if (l_fullReqUserName.indexOf('@') > 0)
				{
					l_isAtPresent = true;
				}
				l_username = DirectoryServicePrincipalManager.parseUsernameFromUsernameAtDomain(l_username.trim());
				if (XSSLog.m_bBridelinUserTrace)
				{
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:170", 
													 "AUTHENTICATION PARAMS: username: " + l_username + " domainName: " + l_domainName);
				}
				// Both values empty means no credentials were offered, so the method returns null
				// instead of throwing.
				if (l_username.equals("") && l_password.equals(""))
				{
					return null;
				}
				else if (!l_username.equals("") && l_password.equals(""))
				{
					// A name without a password fails as FAILED_LOGIN_BAD_PASSWORD. An empty name
					// with a password is not caught here and goes on to findUser.
					p_req.setAttribute("errormsg", new String("FAILED_LOGIN_BAD_PASSWORD"));
					XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:182", 
													"Authentication failed because username (" + l_username +
													") or password (" + l_password + ") is empty.");
					throw new AuthenticationException("DirectoryServiceSessionManager." +
																					 "getUserFromAuthentication():423 -  " +
																					 "FAILED_LOGIN_BAD_PASSWORD ");
				}
				
				UserBase l_user = null;
				try
				{
					// Example: "jo@sales" with no domain parameter and default domain "corp". The
					// first lookup is "jo" in the domain parsed from the name. If that throws
					// AuthenticationException, the whole "jo@sales" is tried in "corp". With a
					// domain parameter "hq", both attempts use "hq".
					l_user = findUser(p_req, l_username, l_domainName, l_password);
				}
				catch (AuthenticationException l_ae)
				{
					// The retry happens only for names containing '@'; a failure during the retry
					// propagates unchanged.
					if (l_isAtPresent)
					{
						if (! l_wasDomainInReq)
						{
							if (l_defaultDomain == null)
							{
								throw l_ae;
							}
							l_domainName = l_defaultDomain.getName();
						}
						l_user = findUser(p_req, l_fullReqUserName, l_domainName, l_password);
					}
					else
					{
						throw l_ae;
					}
				}
				// getVirtualServer falls back to the default virtual server, so the login check
				// always gets one. It runs only after the lookup and password check have
				// succeeded.
				VirtualServer l_vServer = getVirtualServer(p_req);
				checkLoginAllowed(p_req, l_user, l_vServer);
				return l_user;
		}
		catch(AuthenticationException l_ae)
		{
			throw l_ae;
		}
		catch(BridelinException l_xe)
		{
			// WFSSecurityException is a BridelinException that keeps its own type here; other
			// BridelinExceptions are wrapped with this location tag.
			if(l_xe instanceof WFSSecurityException)
				throw (WFSSecurityException)l_xe;
			else
				throw new WFSSecurityException("DirectoryServiceSessionManager:294", l_xe);
		}
	}
		
		/**
		 * Resolves a user in one domain and checks the password. On success it creates the session
		 * and caches the user; on failure it sets the errormsg request attribute before throwing
		 * AuthenticationException.
		 */
		private DirectoryServiceUser findUser(HttpServletRequest p_req, String p_userName, String p_domainName, String p_password)
			throws WFSSecurityException, AuthenticationException
		{
			VirtualServer l_virtServer = getVirtualServer(p_req);
			try
			{
				DirectoryServiceUser l_user = (DirectoryServiceUser) PrincipalManager.findUser(p_userName, p_domainName);
			  
				//if there is no user associated with this username domain combination
				if(l_user == null)
				{
					//TODO refactor error message and possible throws
					p_req.setAttribute("errormsg", new String("FAILED_LOGIN_NO_USER_EXISTS"));
				
					//set this message and throw authentication exception
					String l_msg = "DirectoryServiceSessionManager.getUserFromAuthentication():444 -  " +
												"FAILED_LOGIN_NO_USER_EXISTS ";
				
					throw new AuthenticationException(l_msg);
				}

				//if the user is a valid user
				boolean l_userIsAuthenticated = authenticateUser(l_user, p_password);
				if(l_userIsAuthenticated)
				{
					// Home-directory setup runs and commits before the session is created; if it
					// throws, no session exists for this login.
					initializeUser(l_user, l_virtServer);
					// The new session ID is stored on the user as its valid session, which
					// getUserFromSession later compares against the cookie.
					String l_sessionID = createSession(l_user, p_req);
					l_user.setValidSessionID(l_sessionID);
					String l_userGroupDigest = l_user.getGroupMembershipDigest();
					// Each remove-then-add pair replaces any entry already stored under the same
					// session ID or principal ID.
					LdapCaches.getLdapCaches().removeUserFromSessionCache(l_sessionID);
					LdapCaches.getLdapCaches().addUserToSessionCache(l_sessionID, l_user); 
					LdapCaches.getLdapCaches().removeGroupDigestFromCache(l_user.getPrincipalID());
					LdapCaches.getLdapCaches().addGroupDigestToCache(l_user.getPrincipalID(), l_userGroupDigest);
					// addSessionToResponse reads this attribute to send the digest cookie; it is
					// set only on this successful path.
					p_req.setAttribute("newSessionGroupDigest", l_userGroupDigest);
					return l_user;
				}
				else
				{
					//TODO refactor error message and possible throws
					p_req.setAttribute("errormsg", new String("FAILED_LOGIN_BAD_PASSWORD"));
				
					//set this message and throw authentication exception
					String l_msg = "DirectoryServiceSessionManager.getUserFromAuthentication():479 -  " +
													"FAILED_LOGIN_BAD_PASSWORD ";

					throw new AuthenticationException(l_msg);
				}
			}
			catch(WFSSecurityException l_wse)
			{
				throw l_wse;
			}
			catch(BridelinException l_xe)
			{
				throw new WFSSecurityException("DirectoryServiceSessionManager:281", l_xe);
			}
		}
	  
		/**
		 * Get a Principal from from information in the session.
		 *
		 * @param p_sessionID session ID string
		 * @param p_req servlet request object
		 * @return principal (user or group object) found
		 * @throws BridelinException if something went wrong
		 */
		public Principal getPrincipalFromSession(String p_sessionID, HttpServletRequest p_req)
			throws BridelinException
		{
			// A directory-service user is preferred. When none is found, the base class lookup
			// decides, and it may return a different kind of principal.
			UserBase l_user = getUserFromSession(p_sessionID, p_req);
			if (l_user == null)
			{
				return super.getPrincipalFromSession(p_sessionID, p_req);
			}
			else
			{
				return l_user;
			}
		}
		
		/**
		 * This method will return a User object found in the session (with all credentials and groups information,
		 * which is needed for security checks), or null if no valid session was found.
		 *
		 * If user is found in cache, make sure p_sessionID sent was the last valid session for this user.
		 * If valid session found, return user
		 * If user found, and session is invalid, remove user from cache, invalidate user's validSessionID, and return null
		 * If user not in session cache
		 * - look the user up in the directory service and in the session
		 * - if valid, cache the group digest from the cookie and add user to session cache
		 * - if invalid, return null, since session isn't valid
		 */
		public UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req)
			throws WFSSecurityException
		{
			
			DirectoryServiceUser l_user = null;
			boolean l_userFoundInSessionCache = false;
			boolean l_userFound = false;
			boolean l_sessionIsValid = false;
			
			// Unlike getVirtualServer, this path has no fallback: a request that maps to no
			// virtual server throws.
			VirtualServer l_internalServer = NetworkAddress.findVirtualServer(p_req);
			if (l_internalServer == null) {
			String l_msg = "DirectoryServiceSessionManager.getUserFromSession():317 -- No Virtual Server found for " + 
						p_req.getServerName() + ":" + p_req.getServerPort();
			throw new WFSSecurityException(l_msg);
			}
	
			// The session ID read from the request's cookie is the key for every cache lookup and
			// update below.
			String l_sessionIDFromCookie = getSessionID(p_req);
			
			// see if this user is already in session cache
			l_userFoundInSessionCache = true;
			// Both flags start true and are cleared only on the cache-miss path below.
			l_userFound = true;
			l_user = LdapCaches.getLdapCaches().getUserFromSessionCache(l_sessionIDFromCookie);
			if (l_user == null) // if not cached, look for user in session
			{
				l_userFoundInSessionCache = false;
				// On a cache miss, a null principal ID means the session store has no such
				// session, so there is no user to return.
				String l_principalID = SessionManager.getPrincipalIDFromSessionID(l_sessionIDFromCookie);		
				if (l_principalID == null)
				{
					return null;  // session is not valid
				}
					
				DirectoryServicePrincipalManager l_principalMgr = (DirectoryServicePrincipalManager)InstanceManager.getPrincipalManagerBaseInstance();
				try{
					// Only the exceptions from this directory lookup affect this method; they are
					// converted to WFSSecurityException.
					l_principalMgr.findPrincipalFromDirectoryService(l_principalID);
				} 
				catch (WFSSecurityException p_wse)
				{
					throw p_wse;
				} 
				catch (BridelinException p_xe)
				{
					throw new WFSSecurityException("DirectoryServiceSessionManager:330", p_xe);
				}
						
				// Only a DirectoryServiceUser counts as found. Anything else, including null,
				// clears l_userFound and leads to the invalid-session branch.
				UserBase l_genericUser = super.getUserFromSession(l_sessionIDFromCookie, p_req);
					
				if ((l_genericUser != null) && (l_genericUser instanceof DirectoryServiceUser))
				{ 
					l_user = (DirectoryServiceUser) l_genericUser;
					l_sessionIsValid = true;
				}
				else
				{
					l_userFound = false;
				}
			}
			// at this point we have the user.  probably need to check validSessionID
			String l_validSessionIDFromWFSDB = null;
			// A cached user is accepted only if the cookie's ID equals the session
			// findValidSession reports for that user. Example: cookie "S1" with valid session "S2"
			// is rejected; "S1" then leaves the cache and the user's valid session ID is cleared.
			// On a cache miss, validity was already set by the base lookup.
			if (l_userFoundInSessionCache) // not needed if user found above (not cached)
			{
				l_validSessionIDFromWFSDB = findValidSession(l_user);
				// make sure the current session is the last valid session
				if ( (l_validSessionIDFromWFSDB != null) && (l_sessionIDFromCookie != null) &&
						l_validSessionIDFromWFSDB.equals(l_sessionIDFromCookie))
				{
					l_sessionIsValid = true;
				}
			}
			if (XSSLog.m_bBridelinUserTrace) {
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:369", 
							"(getUserFromSessionCache) l_userFound: " + l_userFound +
							" l_userFoundInSessionCache: " + l_userFoundInSessionCache + 
							"  l_validSessionIDFromWFSDB: " + l_validSessionIDFromWFSDB + 
							" l_sessionIDFromCookie: " + l_sessionIDFromCookie + 
							"  l_sessionIsValid: " + l_sessionIsValid);
			}
			// Valid session: a user seen for the first time since a cache miss gets its digest
			// recomputed and cached, and is added to the session cache; a cached user skips this.
			if (l_sessionIsValid)
			{
				if (! l_userFoundInSessionCache) 
				{
					String l_groupDigestFromCookie = getGroupDigestFromCookie(p_req);
					
					String l_groupDigestFromUser = null;
					try
					{
						// The digest cached is the one computed from the user, not the value read
						// from the cookie.
						l_groupDigestFromUser = l_user.getGroupMembershipDigest();
					}
					catch (WFSSecurityException l_wse)
					{
						throw l_wse;
					}
					catch (BridelinException l_xe)
					{
						throw new WFSSecurityException("DirectoryServiceSessionManager:360", l_xe);
					}
					
					LdapCaches.getLdapCaches().removeGroupDigestFromCache(l_user.getPrincipalID());
					LdapCaches.getLdapCaches().addGroupDigestToCache(l_user.getPrincipalID(), l_groupDigestFromUser);
					
					// TODO maybe throw exception if the digest's are not the same
					LdapCaches.getLdapCaches().addUserToSessionCache(l_sessionIDFromCookie, l_user);
				} // !l_userFoundInSessionCache
				
				// Recorded so the next cached lookup for this cookie passes the comparison above.
				l_user.setValidSessionID(l_sessionIDFromCookie);
				
				// The timeout is in seconds and is multiplied into an absolute deadline. Example:
				// 1800 gives now + 1800000 ms. Zero or a negative value skips the update.
				long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
				
				if(l_idleTimeout > 0)
					com.bridelin.security.SessionTimeoutCacheThread.updateIdleTimeout(l_sessionIDFromCookie,
																					System.currentTimeMillis() + (l_idleTimeout * 1000));
			} // l_sessionIsValid
			else
			{ // session not valid
				// The cookie's cache entry is always dropped. The digest and the user's valid
				// session ID are cleared only when a user object was actually found, so l_user is
				// never dereferenced when it is null.
				LdapCaches.getLdapCaches().removeUserFromSessionCache(l_sessionIDFromCookie);
				if (l_userFound) 
				{
					LdapCaches.getLdapCaches().removeGroupDigestFromCache(l_user.getPrincipalID());
					l_user.setValidSessionID(null);
				}
				return null;
			}
			
			return l_user;
		}
		
		/**
		 * Delete session information
		 *
		 * @throws WFSSecurityException
		 */
		public void deleteSession(String p_sessionID, HttpServletRequest p_req)
			throws WFSSecurityException
		{
			if (XSSLog.m_bBridelinUserTrace) {
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager.deleteSession():428", "p_sessionID: " + p_sessionID );
			}
			try {
				// Cache entries are removed before the base deletion. Any exception, including one
				// from the base class, is logged and rethrown as WFSSecurityException.
				UserBase l_user = LdapCaches.getLdapCaches().getUserFromSessionCache(p_sessionID);
				if (l_user != null)
				{
					LdapCaches.getLdapCaches().removeUserFromSessionCache(p_sessionID);
					LdapCaches.getLdapCaches().removeGroupDigestFromCache(l_user.getPrincipalID());
								}
				super.deleteSession(p_sessionID, p_req);
			}
			catch(Exception l_ex)
			{
				String l_msg = "DirectoryServiceSessionManager.deleteSession():332";
				XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
				throw new WFSSecurityException(l_msg, l_ex);
			}
		}
		/**
		 * Sets the 'WWW-Authenticate' header to a Basic realm challenge and the
		 * status to 401.
		 */
		public int generateHttpLoginResponse(BridelinServletContext p_context) throws WFSSecurityException
		{
			// The realm is the request's server name; for host "host1" the header becomes BASIC
			// realm="host1". A null context throws instead of writing a response.
			HttpServletRequest	l_req		= null;
			HttpServletResponse	l_res		= null;
			if (p_context != null) {
				l_req		= p_context.getHttpServletRequest();
				l_res		= p_context.getHttpServletResponse();
				
				StringBuffer	l_wwwAuthenticate		= new StringBuffer("");
				String			l_realm					= l_req.getServerName();
				
				l_wwwAuthenticate.append(getBasicAuthHeaderValue(l_realm));
				l_res.setHeader("WWW-Authenticate", l_wwwAuthenticate.toString());
				l_res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
			else {
				String l_msg = "DirSvcSessoinMgr.generateHttpLoginResponse():472 - Conext is null";
				throw new WFSSecurityException(l_msg);
			}
		}

		/**
		 * Always asks the client for basic authentication: sets the 'WWW-Authenticate'
		 * header to a Basic realm challenge and returns status code 401.
		 */
		 
		public int generateHttpLoginResponse(HttpServletRequest p_req,
											 HttpServletResponse p_res) throws WFSSecurityException
		{
			// Same challenge as the context overload, but the request and response are passed in
			// directly, and there is no null check.
			HttpServletRequest	l_req		= p_req;
			HttpServletResponse	l_res		= p_res;

			StringBuffer	l_wwwAuthenticate	= new StringBuffer("");
			String			l_realm				= l_req.getServerName();
				
			l_wwwAuthenticate.append(getBasicAuthHeaderValue(l_realm));
			l_res.setHeader("WWW-Authenticate", l_wwwAuthenticate.toString());
			l_res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return HttpServletResponse.SC_UNAUTHORIZED;
		}

	  /**
	   * The digest cookie is written only when findUser set newSessionGroupDigest during this
	   * request, so ordinary requests send only the base session data.
	   */
	  public void addSessionToResponse(HttpServletRequest req, HttpServletResponse res, String sessionID) {
		// add group digest to the response, so we can verify it next time
		String groupDigest = (String) req.getAttribute("newSessionGroupDigest");
		if (groupDigest != null)
		{
		  VirtualServer vs = NetworkAddress.findVirtualServer(req);

		  // The virtual server's hashCode is appended to the name, so each virtual server has its
		  // own digest cookie. The max age of 100000000 seconds is about 3.2 years. Secure is set
		  // only when the request scheme is https.
		  Cookie groupDigestCookie = new Cookie("xyc_BridelinGroupDigest" + vs.hashCode(), groupDigest);
		  groupDigestCookie.setPath("/");
		  groupDigestCookie.setMaxAge(100000000);
		  groupDigestCookie.setSecure("https".equals(WebdavUtil.getScheme(req)));
		  ServletUtil.addCookie(res, groupDigestCookie);
		}
		
		super.addSessionToResponse(req, res, sessionID);
	  }

	  public void removeSessionFromResponse(HttpServletRequest req, HttpServletResponse res)
	  {
		VirtualServer vs = NetworkAddress.findVirtualServer(req);
		// Same name and path as the cookie set at login, with value "-1" and max age 0, so the
		// client replaces and then discards it.
		Cookie groupDigestCookie = new Cookie("xyc_BridelinGroupDigest" + vs.hashCode(), "-1");
		groupDigestCookie.setPath("/");
		groupDigestCookie.setMaxAge(0);  // tell browser to delete it
		ServletUtil.addCookie(res, groupDigestCookie);
		super.removeSessionFromResponse(req, res);
	  }


	  /**
	   * Pairs a checked password with its outcome. A cache hit needs the same password, so any
	   * other password goes to the directory again and overwrites the entry.
	   */
	  private class CachedAuthResult
	  {
		public String m_password;
		public boolean m_userIsAuthenticated;
	  }
	/**
	 * Static, so one cache is shared by every instance. Keys are decoded user DNs, and the cache
	 * is built with the two-minute lifetime.
	 */
	private static FreshCache m_authCache = new FreshCache(TWO_MINUTES_MILLIS);
	
			/**
			 * Authenticates user
			 */
		public boolean authenticateUser(UserBase p_user, String p_password)
		  throws PlugInException
		{
		  //get the user's DN
		  String l_userDN  = ((DirectoryServiceUser)p_user).getDN();

		  //need to decode dn to safe string for auth cache
		  l_userDN = ServletUtil.httpSafe2String(l_userDN);

		  //check cache	  
		  CachedAuthResult l_result = (CachedAuthResult)m_authCache.get(l_userDN);
		  // Example: a wrong password stored as false for a DN makes repeats of that same password
		  // return false without a directory call until the entry expires. The correct password
		  // misses the cache and triggers a real check.
		  if (l_result != null && l_result.m_password.equals(p_password))
		  {
			return l_result.m_userIsAuthenticated;
		  }

		  //this is the expensive part, so the result is cached for 2 minutes
		  boolean l_userIsAuthenticated = DirectoryServiceUtil.authenticateUser(l_userDN, p_password);
		  l_result = new CachedAuthResult();
		  l_result.m_password = p_password;
		  l_result.m_userIsAuthenticated = l_userIsAuthenticated;
		  m_authCache.put(l_userDN, l_result);

		  return l_userIsAuthenticated;
		}

		protected String getGroupDigestFromCookie(HttpServletRequest p_req)
		  throws WFSSecurityException
		{
		  VirtualServer vs = NetworkAddress.findVirtualServer(p_req);
		  // "-1" is returned when the cookie is absent, the same value removeSessionFromResponse
		  // writes when clearing it.
		  return getCookieValue(p_req, "xyc_BridelinGroupDigest" + vs.hashCode(), "-1");
		}

		/**
		 * All home-directory lookups and creation share one admin context. Commit then null skips
		 * the rollback in finally; any exception leaves it non-null, so the whole change is rolled
		 * back. A stored home missing from its recorded virtual server is recreated under the same
		 * name on the request's virtual server.
		 */
		protected void initializeUser(DirectoryServiceUser p_newUser, VirtualServer p_virtualServer)
						throws BridelinException
		{
			Context l_context = null;
			try {
				l_context = AdminUtil.getContextForAdmin("DirectoryServiceSessionManager needs context to handle home directory");

				String l_userHomeDirName = p_newUser.getHomeDirectoryName();
				if (l_userHomeDirName == null || l_userHomeDirName.equals("")) {
					nameAndCreateUserHomeDir(p_newUser, p_virtualServer, l_context);
				}
				else {
					VirtualServer l_userHomeDirVirtServer = p_newUser.getHomeDirectoryVirtualServer();
					FileSystemEntry l_dir = FileSystem.findEntry(l_userHomeDirVirtServer, l_userHomeDirName, false, l_context);
					if (l_dir == null) {
						createNewUserHome(p_virtualServer, p_newUser, l_userHomeDirName, l_context);	
					}
				}
				l_context.commitContext();
				l_context = null;
			}
			finally {
				if (l_context != null) {
					l_context.rollbackContext();
					l_context = null;
				}
			}
			
		}
		

		/**
		 * Tries candidate home names in order: /name, then the full /name@domain as written if the
		 * username had '@', then /name@ the user's domain. It reuses one the user already owns and
		 * creates the first missing one. Example: "jo@sales" in domain "corp" with /jo owned by
		 * someone else tries /jo@sales, then /jo@corp. It throws if the last candidate belongs to
		 * another user, and throws PlugInException when home directories are disabled.
		 */
		protected static void nameAndCreateUserHomeDir(DirectoryServiceUser p_newUser, VirtualServer p_virtualServer, Context p_context)
						throws WFSSecurityException, BridelinException
		{
			String	l_homeDirectoryName		= null;
			if (PrincipalManager.isSetUserHomeDirectoryEnabled()) 
			{
				String l_userName = StringUtil.replaceIllegalChars(p_newUser.getUsername());
				String l_fullUserName = l_userName;
				boolean l_isAtPresent = false;
				if (l_userName.indexOf('@') > 0)
				{
					l_isAtPresent = true;
					l_userName = DirectoryServicePrincipalManager.parseUsernameFromUsernameAtDomain(l_userName);
				}
				// The short name, without any @domain part, is the first choice.
				l_homeDirectoryName = "/" + l_userName;
				FileSystemEntry l_dir1 = FileSystem.findEntry(p_virtualServer, l_homeDirectoryName, false, p_context);
				if(l_dir1 == null)
				{
					createNewUserHome(p_virtualServer, p_newUser, l_homeDirectoryName, p_context);	
				}
				else
				{
					String l_dir1OwnerID	= l_dir1.getEntryOwnerPrincipalID();
				
					// Ownership is compared by principal ID; an existing directory owned by the
					// user is reused instead of created.
					if(l_dir1OwnerID.equals(p_newUser.getPrincipalID()))
					{
						//this dir is already owned by the user, so use it.
						p_newUser.setHomeDirectory(l_homeDirectoryName, p_virtualServer);
						if(XSSLog.m_bBridelinUserTrace)
						{
							XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:636", "(initializeUser)  This dir (/username) is already owned by new user, set this as user's home dir");
						}
					}
					else
					{   // 2 options - username@domain name exists, or it doesn't (create it)
						FileSystemEntry l_dir2 = null;
						if (l_isAtPresent) 
						{
							l_homeDirectoryName = "/" + l_fullUserName;
							l_dir2 = FileSystem.findEntry(p_virtualServer, l_homeDirectoryName, false, p_context);
							if (l_dir2 == null)
							{
								// create /username@domain folder 
								createNewUserHome(p_virtualServer, p_newUser, l_homeDirectoryName, p_context);
								return;
							}
							
							String   l_dir2OwnerID   = l_dir2.getEntryOwnerPrincipalID();
							
							if(l_dir2OwnerID.equals(p_newUser.getPrincipalID()))
							{
								//this dir is already owned by the user, so use it.
								p_newUser.setHomeDirectory(l_homeDirectoryName, p_virtualServer);
								if(XSSLog.m_bBridelinUserTrace)
								{
									XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:668", "(initializeUser)  This dir (/username@domainName) is owned by new user, set this as user's home dir");
								}
								return;
							} 
						}
						   
						// Last candidate: the stripped name plus the user's own domain, which may
						// differ from the domain written in the username.
						l_homeDirectoryName = "/" + l_userName + "@" + p_newUser.getDomain().getName();
						l_dir2 = FileSystem.findEntry(p_virtualServer, l_homeDirectoryName, false, p_context);
						if (l_dir2 == null) 
						{
							createNewUserHome(p_virtualServer, p_newUser, l_homeDirectoryName, p_context);
						}
						else
						{						
								String   l_dir2OwnerID   = l_dir2.getEntryOwnerPrincipalID();
						   
								if(l_dir2OwnerID.equals(p_newUser.getPrincipalID()))
								{
										//this dir is already owned by the user, so use it.
										p_newUser.setHomeDirectory(l_homeDirectoryName, p_virtualServer);
									if(XSSLog.m_bBridelinUserTrace)
									{
										XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:668", "(initializeUser)  This dir (/username@domainName) is owned by new user, set this as user's home dir");
									}
								} else {
									// No candidate is free or owned by this user, so login stops
									// here; the caller's context is then rolled back.
									throw new WFSSecurityException("DirSvcSessonMgr.initializeUser():550" +
																   "   Can't create home directory: " + l_homeDirectoryName + 
																   ", because it already exists " +
																   "and is owned by another user");
								}
						}
					} // user's home dir is owned by others
				}
			}
			else
			{
				String l_msg = "Unbable to set new user's home directory ";
				XSSLog.log(XSSLog.ERROR, "DirSvcSessonMgr.initializeUser():684", l_msg);
				throw new PlugInException(l_msg);
			}
		}
	
	
		protected static void createNewUserHome(VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, String p_homeDirectory, Context p_Context)
						throws BridelinException 
		{
			// The directory is built from the default new-user template's home-directory template,
			// along with that template's trash setting.
			NewUserTemplate l_default = NewUserTemplate.getDefaultTemplate(p_Context);
			l_default.getHomeDirectoryTemplate().createForNewUser(p_homeDirectoryVirtualServer, p_newUser, p_homeDirectory, l_default.getTrash(), p_Context, "");
	  
			try
			{
				FileSystemEntry l_homeDir = FileSystem.findEntry(p_homeDirectoryVirtualServer, p_homeDirectory, true, p_Context);
				// The instanceof test also covers null. The owner's delete right is removed only
				// when the entry is a directory owned by the new user.
				if(l_homeDir != null && l_homeDir instanceof FileSystemDirectory
					&& l_homeDir.getEntryOwnerPrincipalID().equals(p_newUser.getPrincipalID()))
	  		{
					// the owner may not delete their own home directory
					AccessControlEntry l_accessControlEntry = l_homeDir.getAccessControlEntry("OWNER@PUBLIC");
					l_accessControlEntry.setDeleteable(false);
				}
			}
			catch (BridelinException l_xe)
			{
				// Failure to change the permission is only logged, so the home directory is still
				// recorded on the user below.
				XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServiceSessionManager:796", "Error removing owner delete permission from new home directory for user " + p_newUser.getPrincipalID(), l_xe);
			}
			p_newUser.setHomeDirectory(p_homeDirectory, p_homeDirectoryVirtualServer);
			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceSessionManager:728 ", "(initializeUser) p_newUser.getPrincipalID(): " + p_newUser.getPrincipalID() + "   (initializeUser) p_homeDirName: " + p_homeDirectory);
			}
		}
	  

		/**
		 * Maps the request's host name and port to a virtual server. An unknown pair is logged as
		 * an error and replaced by the default virtual server, so this method does not return null
		 * because of an unknown host.
		 */
		protected static VirtualServer getVirtualServer(HttpServletRequest p_req)
		{
		  VirtualServer l_virtualServer = null;
		  String l_server = p_req.getServerName();
		  int l_port = p_req.getServerPort();
		  VirtualServer l_virtualServerFromReq = NetworkAddress.findVirtualServer(l_server, l_port);
		  if (l_virtualServerFromReq == null)
		  {
			String l_msg = "request does not identify a virtual server";
			XSSLog.log(XSSLog.ERROR, "DirectoryServiceSessionManager.createSession():126", l_msg);
			l_virtualServer = VirtualServer.getDefaultVirtualServer();
		  }
		  else
		  {
			l_virtualServer = l_virtualServerFromReq;
		  }
			return l_virtualServer;
		}
		
	private String getBasicAuthHeaderValue(String p_realm)
	{
		// Writes the scheme as "BASIC"; HTTP scheme names are case-insensitive, and the header
		// parser above also compares ignoring case.
		return "BASIC realm=\"" + p_realm + "\"";
	}
	
//******************************************************************************
//******************************************************************************
	
	//constants

	//private variables
	private static String m_className="com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";
	/**
	 * Six characters including the trailing space, used both as the minimum header length and as
	 * the offset of the Base64 data.
	 */
	private static final int AUTH_SCHEME_LENGTH	= "Basic ".length();
	/**
	 * Registers this class with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/DirectoryServiceSessionManager.java,v 42.7 2004/10/20 21:58:52 devuser Exp $");
}
