package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.DigestAuthenticator;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

/**
 * Maps requests to users through session IDs, cookies, URL parameters and Basic or Digest headers,
 * and stores sessions through SessionManagerBaseSql. Each database method borrows its own pooled
 * connection and returns it before exiting.
 */
public class SessionManagerBase{


  public UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req) throws WFSSecurityException{

    VirtualServer l_internalServer = NetworkAddress.findVirtualServer(p_req);
    if(l_internalServer == null)
      throw new WFSSecurityException("SessionImpl:137 -- No Virtual Server found for "+p_req.getServerName() +":"+p_req.getServerPort());

    UserBase l_user = null;

    // "-1" is the value this class writes when clearing the session cookie and the default it
    // compares cookies against, so it and the empty string both mean "no session" and leave the
    // user null. p_sessionID must not be null.
    if(!p_sessionID.equals("-1") && !p_sessionID.equals("")){

      //look for Bridelin User first
      if(!Parameters.getUserLifecycleClass().equals("com.bridelin.security.DefaultPrincipalManager")
        || (l_user = getBridelinUserSession(p_sessionID, l_internalServer, p_req)) == null){
        //a non-Bridelin users
        l_user = getOtherUserSession(p_sessionID);
      }

    }

    // This runs even when no user was found; it returns at once for a null user.
    checkLoginAllowed(p_req, l_user, l_internalServer);

    return l_user;

  }  


  /** Returns the principal who has control of the passed in session if there is one.
  If not, a null principal will be returned. The caller can call principal.setDefaultPrincipal() 
  on this object to ensure that operations are performed under the context of this user.
  */

  public Principal getPrincipalFromSession(String p_sessionID, HttpServletRequest p_req) throws BridelinException{
    
    Principal l_principal=null;

		String l_principalID = getPrincipalIDFromSessionID(p_sessionID);
    if(l_principalID != null)
			l_principal = PrincipalManager.findPrincipal(l_principalID);

    if(l_principal != null){
	    // The idle timeout is refreshed only when the session resolves to a principal, and only
	    // when the timeout is positive.
	    long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
	    if(l_idleTimeout > 0)
        SessionTimeoutCacheThread.updateIdleTimeout(p_sessionID, System.currentTimeMillis() + l_idleTimeout * 1000);
		}
			

		return l_principal;

  }

  
  /** 
  * Get the session ID from the request parameter or the Cookie, if one is present
  * Note: the session cookie name depends on the virtual server, so new cookies are needed if a different
  * virtual server is used.
  */
  public String getSessionID(HttpServletRequest p_req) throws WFSSecurityException{

    VirtualServer l_vs = NetworkAddress.findVirtualServer(p_req);
    if(l_vs == null)
      throw new WFSSecurityException("SessionManagerBase:104 -- No Virtual Server found for "+p_req.getServerName() +":"+p_req.getServerPort());
    // The XY_sessionid request parameter wins over the cookie. The cookie name carries the virtual
    // server's hashCode, so a hashCode of 12345 gives "BridelinSessionID12345".
    return ServletUtil.getStringParameter(p_req, "XY_sessionid", getCookieValue(p_req, "BridelinSessionID" + l_vs.hashCode(), null));

  }
  

  /**
  * Attempt to get a user from an authenticator
  * Checks for username/password in http params and HTTP Basic and Digest headers
  */
  public UserBase getUserFromAuthentication(HttpServletRequest p_req) throws AuthenticationException, WFSSecurityException, BadRequestException {

    VirtualServerImpl l_internalServer = (VirtualServerImpl)NetworkAddress.findVirtualServer(p_req);
    if(l_internalServer == null)
      throw new WFSSecurityException("SessionManagerBase:172 -- request does not identify a virtual server");

    UserBase l_user=null;

    //checks for user/password in the params
    if(ServletUtil.getStringParameter(p_req, "XY_username", null) == null){
      //is auth header present?

        if(p_req.getHeader("Authorization") == null)
          l_user = null; //free anonymous user creation
        else
          l_user = getUserFromAuthHeader(p_req, l_internalServer);

      } else {

        //username/password params present
        l_user = getUserFromURLParameters(p_req, l_internalServer);

      }

      return l_user;

    }




  /**
  * Attempt to map a session ID to a stored session, and delete it
  * @param String the session key to look for 
  * @param HttpServletRequest the current request
  */
  public void deleteSession(String p_sessionID, HttpServletRequest p_req) throws WFSSecurityException{

    JDBCConnection l_dbcon=null;
    boolean l_committed=false;

    try {

      l_dbcon=JDBCConnectionPool.borrowBaseConnection();

      SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
      l_sessionFactorySql.deleteSessionRow(l_dbcon, p_sessionID);

      l_dbcon.commit(); // $JL-EXC$ Need onvoke finally block
      l_committed=true;

    } catch(InternalException l_ie){

      throw new WFSSecurityException("SessionManagerBase:287", l_ie);

    } catch(SQLException l_sqle){

      throw new WFSSecurityException("SessionManagerBase:289 - could not commit connection removing session", l_sqle);

    } finally {

      if(l_dbcon != null){
        // Roll back only if the commit did not complete. The connection is returned to the pool on
        // every path.
        if(l_committed == false)
          try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:181", l_fe); }

        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:183", l_fe); }

      }

    }

  }


  /**
  * Attempts to find a valid stored session for a user using the principal ID and group membership digest,
  * so that sessions are not duplicated for the same user.
  * The idle timeout of a found session is refreshed.
  */
  public String findValidSession(UserBase p_user) throws WFSSecurityException{

    JDBCResultSet l_rset=null;
    JDBCConnection l_dbcon=null;
    String l_sessionID=null;

    try {

      l_dbcon=JDBCConnectionPool.borrowBaseConnection();

      SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
      // A session matches on both principal ID and group membership digest, so after the user's
      // group membership changes the digest differs and a new session is created rather than the
      // old one being reused.
      l_sessionID = l_sessionFactorySql.getSessionKey(l_dbcon, p_user.getPrincipalID(), p_user.getGroupMembershipDigest());
      l_dbcon.commit(); // $JL-EXC$ Need onvoke finally block

      if(l_sessionID != null){

        long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
        if(l_idleTimeout > 0)
          SessionTimeoutCacheThread.updateIdleTimeout(l_sessionID, System.currentTimeMillis() + l_idleTimeout * 1000);

      }

      return l_sessionID;

    } catch (SQLException l_sqe){

      throw new WFSSecurityException("SessionManagerBase:296", l_sqe);

    } catch (InternalException l_ie) { 

      throw new WFSSecurityException("SessionManagerBase:288", l_ie);

    } catch (BridelinException l_xe){

      // WFSSecurityException is itself a BridelinException; it is rethrown as is so it is not
      // wrapped twice.
      if (l_xe instanceof WFSSecurityException)
        throw (WFSSecurityException) l_xe;

      throw new WFSSecurityException("SessionManagerBase:291", l_xe);

    } finally {

      if(l_rset != null)
        try { l_rset.close(); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:244", l_fe); }

      if(l_dbcon != null){
        // The finally block always rolls back and returns the connection, which also covers the
        // paths that throw before the commit above.
        try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:249", l_fe); }
        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:250", l_fe); }
      }

    }

  }




  /**
  * This is used to establish a relationship to a distinct and unique user
  * This can be overridden in subclasses
  * 
  */
  public String createSession(UserBase p_user, HttpServletRequest p_req) throws WFSSecurityException{

    // by default we do shared sessions for all distinct users that log in, override this for more sophisticated schemes

    //check if the user is already logged in
    String l_encryptedSessionID  = findValidSession(p_user);

    // An existing session for the same principal and digest is shared; a new row is inserted only
    // when none is found.
    if(l_encryptedSessionID == null) {
      //add one
      l_encryptedSessionID = internalCreateSession(p_user);
    }
    return l_encryptedSessionID;

  }



  /**
  * Send an HTTP authentication challenge to try to get user credentials.
  * @param BridelinServletContext the servlet context
  * @return the HTTP error code to use.
  */
  public int generateHttpLoginResponse(BridelinServletContext p_context) throws WFSSecurityException {

    HttpServletRequest l_req = p_context.getHttpServletRequest();
    HttpServletResponse l_res = p_context.getHttpServletResponse();
    String l_realm = l_req.getServerName();

    //get auth type to determine what type of auth header response to send back
    String l_authenticationType = Parameters.getAuthenticationType();

    //both types of headers can be sent back if desired
    if(l_authenticationType.equalsIgnoreCase("Basic"))
      l_res.addHeader("WWW-Authenticate", getBasicAuthHeaderValue(l_realm));

    try{
      l_res.addHeader("WWW-Authenticate", m_digestAuthenticator.getDigestChallenge(p_context, l_realm));

    } catch (BridelinException l_xe){

      if(l_xe instanceof WFSSecurityException)
        throw (WFSSecurityException) l_xe;

      throw new WFSSecurityException("SessionImpl:23", l_xe);

    }

    //use 401 to force login
    int l_return = HttpServletResponse.SC_UNAUTHORIZED;
    // The 401 status is set on the response and also returned to the caller.
    l_res.setStatus(l_return);

    return l_return ;

  }



  /**
  * Adds the session information to the cookie -- If the existing session is the same, then no cookie will be written.
  * Please overide this method to force a cookie write
  */
  public void addSessionToResponse(HttpServletRequest p_req, HttpServletResponse p_res, String p_sessionID){

    // A null session ID writes no cookie.
    if(p_sessionID != null){

      VirtualServer l_vs = NetworkAddress.findVirtualServer(p_req);

      //get the current session ID from request, if it's the same, don't send another cookie back down

      String l_currentSID = getCookieValue(p_req, "BridelinSessionID" + l_vs.hashCode(), "-1");

      //write the cookie, if the sessions are different

      if(!p_sessionID.equals(l_currentSID)) {

        //cookie the users session information back to them
        Cookie l_sessionCookie=new Cookie("BridelinSessionID" + l_vs.hashCode(), p_sessionID);
        l_sessionCookie.setPath("/");
        l_sessionCookie.setMaxAge(100000000); // just over 3 years
        // The cookie is marked Secure only for https requests, so an http client still receives
        // it.
        l_sessionCookie.setSecure("https".equals(WebdavUtil.getScheme(p_req)));
        ServletUtil.addCookie(p_res, l_sessionCookie);
      }

    }

  }


  /**
  * Removes the session information from the response
  */

  public void removeSessionFromResponse(HttpServletRequest p_req, HttpServletResponse p_res){

    VirtualServer l_vs = NetworkAddress.findVirtualServer(p_req);

    //set cookie expire
    Cookie l_sessionCookie=new Cookie("BridelinSessionID" + l_vs.hashCode(), "-1");
    l_sessionCookie.setPath("/");
    l_sessionCookie.setMaxAge(0);
    ServletUtil.addCookie(p_res, l_sessionCookie);

  }


  /*
  * Lookup a stored session by knowing its session ID only
  */
  public String getPrincipalIDFromSessionID(String p_sessionID) throws WFSSecurityException{

    JDBCResultSet l_rset=null;
    JDBCConnection l_dbcon=null;
    String l_return=null;

    try {

      l_dbcon=JDBCConnectionPool.borrowBaseConnection();
      SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
      l_rset = l_sessionFactorySql.find(l_dbcon, p_sessionID);
      // Only the first matching row is read. Column 3 holds the principal ID, and the method
      // returns null when no row matches.
      if(l_rset.next())
        l_return = l_rset.getUTF8String(3);

      // The result set is closed and nulled here so the finally block does not close it a second
      // time.
      l_rset.close();
      l_rset=null;
      l_dbcon.commit(); // $JL-EXC$ Need invoke finally block
      return l_return;

    } catch(SQLException l_sqe){

      throw new WFSSecurityException("SessionManagerBase:423", l_sqe);

    } catch(InternalException l_ie){

      throw new WFSSecurityException("SessionManagerBase:425", l_ie);

    } finally {

      if(l_rset != null)
        try { l_rset.close(); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:413", l_fe); }

      if(l_dbcon != null){
        try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:416", l_fe); }
        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:417", l_fe); }
      }

    }

  }


  /**
  * This method can be extended to implement cross-domain login, but for now it checks to see that the user is
  * trying to log in from the same store they are stored with.
  * @throws AuthenticationException if cross-server login is disallowed
  */
  public void checkLoginAllowed(HttpServletRequest p_req, UserBase p_user, VirtualServer p_server) throws WFSSecurityException{

    String l_userLocation, l_serverLocation;

    //only need to check authentication for legitimate users not in this store
    if(p_user != null && p_server != null){

      try{
        //allow full access to the unauthenticated user; this situation happens for anonymous access where there's login screen that requests
        //authentication. In order for the user to hit the screen, they have to be given access.
        if(p_user.getPrincipalID().equals(PrincipalManager.getUnauthenticatedPrincipal().getPrincipalID()))
          return;

        //get the location from the user
        l_userLocation = p_user.getLocation();


      } catch(BridelinException l_xe){

        throw new WFSSecurityException("SessionManagerBase:544", l_xe);

      }

      l_serverLocation = p_server.getName();

      //if cross-signon is disabled, require that they be identical
      if(!Parameters.getCrossServerLoginEnabledFlag() && (l_userLocation == null || l_serverLocation == null || !l_userLocation.equals(l_serverLocation))){

        if(XSSLog.m_bInfo)
          XSSLog.log(XSSLog.BRIDELIN_SESSION_INFO, "SessionManagerBase:768", "Cross-server login policy forbids "+p_user.getPrincipalID()+" from logging in.");
        	throw new AuthenticationException("SessionManagerBase:782 - cross-server login disallowed");
      }

    }

  }




  /** Returns the value of the named cookie, or the default if it is absent
  * or if the request has no cookies
  */
  protected static String getCookieValue(HttpServletRequest p_req, String p_name, String p_default){

    Cookie[] l_cookies = p_req.getCookies();
    if(l_cookies == null)
      return p_default;

    String l_return=null;

    // The first cookie with the name wins. A missing cookie, a null value or no cookies at all all
    // yield p_default.
    for(int i=0; i<l_cookies.length; i++){

      if(l_cookies[i].getName().equals(p_name)){

        l_return = l_cookies[i].getValue();
        break;

      }

    }

    if(l_return == null)
      l_return = p_default;

    return l_return;

  }


  private UserBase getOtherUserSession(String p_sessionID) throws WFSSecurityException{

    JDBCConnection l_dbcon = null;
    JDBCResultSet l_rset = null;
    UserBase l_user = null;

    try {

      l_dbcon = JDBCConnectionPool.borrowBaseConnection();

      try {

        SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
        l_rset = l_sessionFactorySql.find(l_dbcon, p_sessionID);
        if(l_rset.next()){

          //session id matches a principal id
          String l_principalID = l_rset.getUTF8String(3);
          l_user = PrincipalManager.findUser(l_principalID);

          long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
          if(l_idleTimeout > 0)
            SessionTimeoutCacheThread.updateIdleTimeout(p_sessionID, System.currentTimeMillis() + l_idleTimeout * 1000);

        }

      } finally {

        if(l_rset != null)
          l_rset.close();

      }

    } catch(InternalException l_e){
      throw new WFSSecurityException("SessionImpl:185 - could not find (non-Bridelin) user session in db", l_e);


    } catch(WFSSecurityException l_wse){
      throw l_wse;

    } catch(BridelinException l_xe){
      throw new WFSSecurityException("SessionImpl:465", l_xe);


    } finally {

      if(l_dbcon != null)
        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:549", l_fe); }

    }

    return l_user;

  }


  private UserBase getBridelinUserSession(String p_sessionID, VirtualServer p_virtualServer, HttpServletRequest p_req ) throws WFSSecurityException{

    JDBCConnection l_dbcon = null;
    JDBCResultSet l_rset = null;
    UserBase l_user = null;

    try {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();

      try {

        SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
        l_rset = l_sessionFactorySql.findOurUser(l_dbcon, p_sessionID);
        if(l_rset.next()){

          // Both the home-directory server and the user's own server must resolve, or the session
          // lookup fails instead of returning a partial user.
          VirtualServer l_userHomeDirVirtualServer = VirtualServerImpl.find(l_rset.getInt(4));

          if(l_userHomeDirVirtualServer == null){
            throw new WFSSecurityException("SessionImpl:366 -- Can't find home directory server for user");
          }
                
          //this is the user's virtual server
          VirtualServer l_userVirtualServer = VirtualServerImpl.find(l_rset.getInt(13));
                
          if(l_userVirtualServer == null){
            throw new WFSSecurityException("SessionImpl:607 -- Can't find user's virtual server");
          }
                
          // The user's own virtual server name is what checkLoginAllowed later compares against
          // when this user is the one being checked.
          l_user = new UserBase(
            l_rset.getUTF8String(15),   // principal ID (full principal)
            l_rset.getString(12),       // ID (user name)
            l_rset.getUTF8String(2),    // display name
            l_userVirtualServer.getName(), //user's virtual server, from the user's virtual server ID from the principals table
            l_userHomeDirVirtualServer, //home directory virtual server
            l_rset.getUTF8String(3),    // home directory name
            l_rset.getString(7),        // language code,
            new Integer(l_rset.getInt(5)), // date/time format code,
            l_rset.getString(6),        // timezone code,
            l_rset.getString(8),        // e-mail address,
            l_rset.getString(14),       // group digest
            null,           // registration token -- skip
            l_rset.getTimestamp(10),    // creationDate,
            l_rset.getTimestamp(11),    // modDate

            // authenticator           
            l_rset.getBytes(16));

          long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
          if(l_idleTimeout > 0)
            SessionTimeoutCacheThread.updateIdleTimeout(p_sessionID, System.currentTimeMillis() + l_idleTimeout * 1000);

        }

      } finally {
        if(l_rset != null)
          l_rset.close();

      }

    } catch(InternalException l_ie){
      throw new WFSSecurityException("SessionManagerBase:378 - could not find User session", l_ie);

    } finally {

      if(l_dbcon != null)
        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:627", l_fe); }

    }

    return l_user;

  }



  private static final int AUTH_SCHEME_LENGTH = 6; //length of the auth scheme token at the start of the header


  //auth done through authorization header
  private UserBase getUserFromAuthHeader(HttpServletRequest p_req, VirtualServerImpl p_virtualServer) throws AuthenticationException, WFSSecurityException, BadRequestException{

    String l_principalID = null;

    String l_authenticationType = Parameters.getAuthenticationType();
    String l_authHeader = p_req.getHeader("Authorization");

    UserBase l_user = null;

    if(l_authHeader != null){

      //parse the auth header, at the start of a Digest response the token "Digest" will precede etc.(if Basic, then use base 64 decoding)
      if(l_authHeader.length() <= AUTH_SCHEME_LENGTH)
        throw new BadRequestException("SessionManagerBase:659 - Authorization header poorly formatted");

      // A header must be longer than 6 characters, so this substring cannot fail and something
      // follows the scheme. "Digest" fills all 6 characters, and "Basic " is 5 plus a space that
      // trim() removes.
      String l_authScheme = l_authHeader.substring(0, AUTH_SCHEME_LENGTH).trim();
      //this is a kind of polymorphic function -- allows the user to be found, given an auth scheme.

      if(l_authScheme.equalsIgnoreCase("Digest")){

        l_user = getUserFromDigestAuth(p_req, p_virtualServer);

      } else if(l_authScheme.equalsIgnoreCase("Basic")){

        // Basic credentials are accepted only when the configured authentication type is Basic.
        // Digest is accepted under any setting.
        if(l_authenticationType.equalsIgnoreCase("Basic")){

          l_user = getUserFromBasicAuth(p_req, l_authHeader, p_virtualServer);
  
        } else {
          throw new BadRequestException("SessionManagerBase:673 - unknown auth scheme");
        }

      } else {
        throw new BadRequestException("SessionManagerBase:673 - unknown auth scheme");
      }


    }

    return l_user;

  }



  /**
    * Get the user from a Digest Authentication Header
    */
  private UserBase getUserFromDigestAuth(HttpServletRequest p_req, VirtualServer p_requestVirtualServer) throws AuthenticationException, WFSSecurityException{

    UserBase l_user = null;

    try{

      l_user = m_digestAuthenticator.getUser(p_req);

    } catch (Exception l_e) {

      //these are all fatal -- if a WFS or AuthenticationException get thrown, assume valid rethrow
      if(l_e instanceof WFSSecurityException)
        throw (WFSSecurityException)l_e;

      if(l_e instanceof AuthenticationException)
        throw (AuthenticationException)l_e;

      XSSLog.logException(XSSLog.BRIDELIN_SESSION_INFO, "SessionManagerBase:604", "Failure to get user info from Digest authentication information", l_e);
      throw new WFSSecurityException("SessionManagerBase:608 -- failure to get user info from Digest authentication information ("
        + p_req.getHeader("Authorization") + ") " + l_e.getMessage(), l_e);

    }

    //likely tampering with the HTTP header is evident
    if(l_user == null){
      throw new WFSSecurityException("SessionManagerBase:615 -- failure to get user info from Digest authentication information ("
        + p_req.getHeader("Authorization") + ") ");
    }

    checkLoginAllowed(p_req, l_user, p_requestVirtualServer);

    if(XSSLog.m_bBridelinSessionTrace)
      XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManagerBase:690", "Successfully logged in user "+l_user.getPrincipalID()+" with digest authentication.");

    return l_user;

  }




  /**
  * Get the user from a Basic Auth Header
  */
  private UserBase getUserFromBasicAuth(HttpServletRequest p_req, String p_authHeaderValue, VirtualServerImpl p_virtualServer) throws WFSSecurityException, BadRequestException{

    UserBase l_user = null;
    String l_userPass = "";
    Base64.Decoder l_dec = Base64.getMimeDecoder();

    try {

      //check the auth scheme
      if(p_authHeaderValue.length() > AUTH_SCHEME_LENGTH && p_authHeaderValue.substring(0, AUTH_SCHEME_LENGTH).trim().equalsIgnoreCase("Basic"))
        l_userPass = new String(l_dec.decode(p_authHeaderValue.substring(AUTH_SCHEME_LENGTH)));

    } catch(IllegalArgumentException l_iae){

      throw new BadRequestException("SessionManagerBase:534 - could not decode Basic Auth header.");

    }

    // Only the first colon splits user from password, so a password may contain colons and a login
    // ID may not. For "u1:pa:ss" the user is "u1" and the password is "pa:ss".
    int l_colon = l_userPass.indexOf(":");
    if(l_colon == -1)
      throw new BadRequestException("SessionManagerBase:509 -- Basic authentication header incorrectly formatted");

    String l_userID = l_userPass.substring(0, l_colon);
    String l_password = "";
    if(l_colon != l_userPass.length()-1){

      l_password = l_userPass.substring(l_colon+1);
      try {

        //**customizable user lookup by loginID 
        l_user = PrincipalManager.findUserFromLoginID(p_req, l_userID);

      } catch(BridelinException p_xe){

        if(p_xe instanceof WFSSecurityException)
          throw (WFSSecurityException)p_xe;
          throw new WFSSecurityException("SessionManagerBase:637 - couldn't find user: "+l_userID, p_xe);

      }

      //validation logic
      validateUser(p_req, l_user, p_virtualServer, l_password);
    }

    if(XSSLog.m_bBridelinSessionTrace && l_user != null)
      XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManagerBase:585", "Successfully logged in user "+l_user.getPrincipalID()+" with basic authentication header.");

    return l_user;

  }


  /**
  * builds a user object based on the username/password in the URL parameters
  */
  private UserBase getUserFromURLParameters(HttpServletRequest p_req, VirtualServerImpl p_virtualServer) throws AuthenticationException, WFSSecurityException{

    UserBase l_user = null;

    // XY_username is preferred over username, and the empty string is used when neither is
    // present. The password parameters follow the same order.
    String l_userID = ServletUtil.getStringParameter(p_req, "XY_username", ServletUtil.getStringParameter(p_req, "username", ""));
    String l_password = ServletUtil.getStringParameter(p_req, "XY_password", ServletUtil.getStringParameter(p_req, "password", ""));

    //customizable user lookup by loginID
    try {
      l_user = PrincipalManager.findUserFromLoginID(p_req, l_userID);

    } catch(BridelinException p_xe){

      if(p_xe instanceof WFSSecurityException)
        throw (WFSSecurityException)p_xe;
        throw new WFSSecurityException("SessionManagerBase:663 - The User " + l_userID + "couldn't be found", p_xe);

    }

    validateUser(p_req, l_user, p_virtualServer, l_password );

    if(XSSLog.m_bBridelinSessionTrace && l_user != null)
      XSSLog.log(XSSLog.BRIDELIN_SESSION_TRACE, "SessionManagerBase:750", "Successfully logged in user "+l_user.getPrincipalID()+" with URL parameters.");

    return l_user;

  }



  /**
  * validate the user's password, then check that login is allowed
  */
  private UserBase validateUser(HttpServletRequest p_req, UserBase p_user, VirtualServer p_requestVirtualServer, String p_password) throws AuthenticationException, WFSSecurityException{

    //validation logic
    try {

      // The password is checked as UTF-8 bytes, and the login policy is applied only after the
      // credentials pass.
      p_user.validateAuthenticator(p_password.getBytes("UTF8"));

    } catch(UnsupportedEncodingException l_uee){

      throw new AuthenticationException("SessionManagerBase:746 - could not validate user from parameter", l_uee);

    } catch(BridelinException l_xe){

      if(l_xe instanceof WFSSecurityException)
        throw (WFSSecurityException) l_xe;

      if(l_xe instanceof AuthenticationException)
        throw (AuthenticationException) l_xe;

      throw new WFSSecurityException("SessionManagerBase:745", l_xe);

    }

    checkLoginAllowed(p_req, p_user, p_requestVirtualServer);

    return p_user;

  }



  /**
  * Attempts to add a session to the database
  */
  private String internalCreateSession(UserBase p_user) throws WFSSecurityException{

    JDBCConnection l_dbcon=null;
    boolean l_committed = false;

    try {

      l_dbcon=JDBCConnectionPool.borrowBaseConnection();
      SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);

      //get session from sequence
      int l_sessionInt = SequenceGenerator.getNextval("idg_sessions");
      String l_encryptedSessionID;


      //write to database

      Integer l_int = new Integer(l_sessionInt);

      // The session ID is the encrypted decimal text of the sequence number, then "-", then
      // ServletUtil.getRandom(). For sequence value 42 the bytes of "42" are encrypted and the
      // random part is appended.
      l_encryptedSessionID = new String(m_encryptionRoutine.encrypt(l_int.toString().getBytes("UTF-8")), "UTF-8") + "-" + ServletUtil.getRandom();
      l_sessionFactorySql.insertSessionRow(l_dbcon, l_sessionInt, p_user.getPrincipalID(), l_encryptedSessionID, p_user.getGroupMembershipDigest());

      l_dbcon.commit(); // $JL-EXC$ Need invoke finally block
      l_committed=true;

      //update idle timeout cache
      long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
      // The idle-timeout cache is updated only after the commit, so an ID whose insert was rolled
      // back never gets an entry. A timeout of 0 or less skips the update, and seconds become
      // milliseconds: 1800 gives now + 1,800,000.
      if(l_idleTimeout > 0)
        SessionTimeoutCacheThread.updateIdleTimeout(l_encryptedSessionID, System.currentTimeMillis() + l_idleTimeout * 1000);

      return l_encryptedSessionID;

    } catch(InternalException l_ie){
      throw new WFSSecurityException("SessionManagerBase:324", l_ie);

    } catch(SQLException l_sqle){

      throw new WFSSecurityException("SessionManagerBase:326 - could not commit connection adding session", l_sqle);

    } catch(BridelinException l_xe){

      if(l_xe instanceof WFSSecurityException)
        throw (WFSSecurityException)l_xe;

      throw new WFSSecurityException("SessionManagerBase:329 - error creating session id", l_xe);

    } catch(UnsupportedEncodingException l_uee){

      throw new WFSSecurityException("SessionManagerBase:796 - unsupported encoding", l_uee);

    } finally {

      if(l_dbcon != null){
        if(l_committed == false)
          try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:926", l_fe); }
        try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "SessionManagerBase:927", l_fe); }

      }

    }

  }

  private String getBasicAuthHeaderValue(String p_realm){

    StringBuffer l_sb = new StringBuffer(128);
    // For realm "srv1" this gives: BASIC realm="srv1". The realm is the request's server name.
    l_sb.append("BASIC realm=\"").append(p_realm).append("\"");

    return l_sb.toString();

  }


  /**
   * Both fields are set once per instance, so each manager keeps the encryption routine that was
   * configured when it was constructed.
   */
  private EncryptionRoutine m_encryptionRoutine = Parameters.getEncryptionRoutine();
  private DigestAuthenticator m_digestAuthenticator = new DigestAuthenticator();

  /**
   * This is the key passed to sqlClassLookup in every database method to obtain the
   * SessionManagerBaseSql helper.
   */
  private static String m_className = "com.bridelin.security.api.SessionManagerBase";
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/SessionManagerBase.java,v 42.12 2004/11/12 01:33:26 devuser Exp $");


}
