package com.bridelin.util.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.InternalUser;
import com.bridelin.security.StaleNonceAuthenticationException;
import com.bridelin.security.BridelinServletContextImpl;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.sql.DigestAuthenticatorSql;
import com.bridelin.webdav.api.BadRequestException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
* encapsulates the client and server side of the http (and dav) protocol necessary to
* do digest authentication (RFC 2617)
*/
public class DigestAuthenticator
    {
    /**
     * Implement the client side interface
     * in the request for authentication we send the digest authentication challenge
     * see RFC2617 p16
     * the client agent should then do the MD5 calculations and send the result as part of
     * the request.
    */
    public String getDigestChallenge(BridelinServletContext p_context, String p_realm)
        throws BridelinException
        {
        boolean l_requireUserPrompt = true;
        
        if ( p_context.getAuthFailed() )
        {
            if ( p_context instanceof BridelinServletContextImpl )
            {
                BridelinServletContextImpl l_impl = (BridelinServletContextImpl) p_context;
                
                if ( l_impl.getAuthFailedDueToStaleNonce() )
                    l_requireUserPrompt = false;
            }
        }
        
        // stale is "true" only when the last authentication failed because of a stale nonce,
        // which lets the client retry with the new nonce without prompting the user
        boolean l_lastAuthUsedStaleNonce = !l_requireUserPrompt;
        StringBuffer l_return = new StringBuffer("Digest realm=\"");
        l_return.append(p_realm);
        l_return.append("\", ");
        l_return.append("stale=");
        l_return.append( l_lastAuthUsedStaleNonce ? "true" : "false");
        l_return.append(", ");
              
        String l_ipaddress = p_context.getHttpServletRequest().getRemoteAddr();
        String l_nonce = calculateNonce(l_ipaddress);
        l_return.append("nonce=\"");
        l_return.append(l_nonce);
        l_return.append("\"");
         
        // only qop="auth" is offered; supporting "auth-int" would require the MD5 sum
        // of the entity body (RFC2617 section 3.2.2.3)
        l_return.append(", qop=\"auth\"");
        
        // Algorithm will default to "MD5" if not specified
        l_return.append(", algorithm=\"MD5\"");
        
        if(XSSLog.m_bWebDavTrace)
            XSSLog.log(XSSLog.WEBDAV_TRACE, "DigestAuthenticator:125", "Digest challenge: "+l_return);
            
        return l_return.toString();
        }

    /**
     * Validates the digest Authorization header of the request and returns the user it names.
     */
    public UserBase getUser(HttpServletRequest p_req)
        throws BridelinException
        {
        // parse the results of the authorization header lookup.
        Hashtable l_directives = parseAuthHeader( p_req.getHeader( "Authorization"));
        // must required elements per RFC2617 p18
        if ( l_directives == null)
            throw new BadRequestException("DigestAuthenticator:150  Missing directives");

        // we will always issue the nonce, so we can expect it to be present
        if ( ((String) l_directives.get("nonce")) == null || 
            ((String) l_directives.get("nonce")).equals(""))
            throw new BadRequestException("DigestAuthenticator:153 Missing nonce");

        String l_nonce = (String) l_directives.get("nonce");       
        String l_loginUsername = (String) l_directives.get("username");
        String l_response = (String) l_directives.get("response");

        // make sure the request digest matches what the Authorization header says it matches
        // if the info in the header has been modified, this will result in a mismatch!
        String l_requestDigest = calculateRequestDigest(
                        p_req,
                        l_nonce, l_directives
            );

        if( l_requestDigest == null)
            throw new AuthenticationException("DigestAuthenticator:160  Unable to calculate request digest");
        if (l_requestDigest.compareToIgnoreCase( l_response) != 0)
            throw new AuthenticationException("DigestAuthenticator:165  Request Digest did not match");
        else
        {
            //try and compute the authenticity of the current nonce, this may throw an exception if the nonce is stale
            checkNonceFreshness(p_req, l_nonce);

            // if we got this far, era adelante PRINCIPAL!

            //this looks the user up through PrincipalManager again
            UserBase l_user = getUser(p_req, l_loginUsername);

            return l_user;
            }
        }

    /**
     * This method will check to see if the currently passed nonce has expired.  If it has expired,
     * it will throw a StaleNonceAuthenticationException.
     * 
     * @param p_req the current http request that came in from the client
     * @param p_nonce the nonce that we're trying to validate
     * 
     * @throws AuthenticationException if the nonce couldn't be found (probably means it's invalid)
     * @throws StaleNonceAuthenticationException if the nonce is valid, but too old.
     */
    private void checkNonceFreshness(HttpServletRequest p_req, String p_nonce) throws AuthenticationException, InternalException 
    {
        JDBCConnection l_dbcon = null;
        
        try
        {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            DigestAuthenticatorSql l_digestAuthenticatorSql = (DigestAuthenticatorSql) l_dbcon.sqlClassLookup(m_className);

            long l_nonceTime =  l_digestAuthenticatorSql.getNonceTime(p_req, p_nonce, l_dbcon);
            
            if (l_nonceTime == -1)
            {
                throw new AuthenticationException("DigestAuthenticator:162 - Nonce not found in digest header " + p_req.getHeader("Authorization"));
            }

            long l_currentTime = ServletUtil.getGMT().getTime();
            // nonces are valid for two minutes
            if (l_currentTime - l_nonceTime >= 120000L)
            {
                // the nonce is stale, but at least it's valid
                throw new StaleNonceAuthenticationException("DigestAuthenticator:166 - stale nonce");
            }
        } 
        finally
        {
            if (l_dbcon != null)
            {
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        
        // successful!  the nonce hasn't expired.
     }
        
    private String getMessageDigest(String p_msg, String p_algorithm) throws BridelinException
    {
      String l_return = null;
        try
        {
            MessageDigest l_digest = MessageDigest.getInstance( p_algorithm);
            l_digest.update(p_msg.getBytes("UTF8"));
            byte[] l_hash = l_digest.digest();
            l_return = Hex.bytesToHex(l_hash).toLowerCase();
        }        
        catch (NoSuchAlgorithmException l_nsae)
        {
            throw new InternalException("DigestAuthenticator:20", l_nsae);
        }
        catch (UnsupportedEncodingException l_uee)
        {
            throw new InternalException("DigestAuthenticator:20", l_uee);
        }
      
        return l_return;        
    }

    /**
     * take an Authorization header and return a table of the directives found in the header
     */
    private Hashtable parseAuthHeader(String p_authHeader)
        {
        String l_authString = null;
        String l_digestResponse = null;
        Hashtable l_return = new Hashtable();

        // this code only handles digest headers
        if ( p_authHeader != null && p_authHeader.length() >= 6 &&
                 p_authHeader.substring(0,5).compareToIgnoreCase("Basic") != 0)
            {
            l_digestResponse = p_authHeader.substring(6).trim();

            StringTokenizer l_tokens = new StringTokenizer(l_digestResponse, ",");

            String l_key = "";
            String l_keyValue = "";
            
            // this var is used to buffer the directive key in case we
            // recieve a malformed directive (uri, qop, etc) from some buggy
            // client. In the case of getting just the value of the directive,
            // we will associate it with the previous key (see the else below)
            String l_prev = "";
             
            while (l_tokens.hasMoreTokens())
                {
                String l_directive = l_tokens.nextToken().trim();

                int l_index = l_directive.indexOf("=");

                if (l_index == -1)
                {
                    //if we get the second part of an entry 
                    // we will associate it with the previous 
                    // entry (rather than sticking it with the current
                    // directive)
                    l_key = l_prev;
                    l_keyValue = (String)l_return.get(l_prev) +  "," + l_directive;
                }                
                else
                {
                    l_key = l_directive.substring(0, l_index);
                    l_keyValue = l_directive.substring(l_index + 1);
                    l_prev = l_key;
                }
                
                l_keyValue = l_keyValue.replace('"', ' ').trim();
                l_return.put( l_key, l_keyValue);               
                }
            }
        else
            l_return = null;

        return l_return;
        }
      
    /**
     * validated per the algorithm in RFC2617 sec 3.2.2.1
     */
    private String calculateRequestDigest(HttpServletRequest p_req, String p_nonce, Hashtable p_directives) throws BridelinException
        {
        /* first do some arg sanity checks per RFC2617 p19, 3.2.2*/
        String l_qop = (String)p_directives.get("qop");
        String l_nc = (String)p_directives.get("nc");
        String l_cnonce = (String)p_directives.get("cnonce");
        
        // any of the following if false will trigger exception and bad digest.
        if(l_qop != null)
        {
            // the "auth" is mandatory and the auth-int is optional. Therefore, clients should support auth
            if(l_qop.compareToIgnoreCase("auth") != 0 &&
                    l_qop.compareToIgnoreCase("auth-int") != 0 )
            
                throw new BadRequestException("DigestAuthenticator:289 - value of directive qop must be \"auth\" or \"auth-int\"" );
            else
            {
                if(l_nc == null)
                    throw new BadRequestException("DigestAuthenticator:291 - directive nc not found");
                if(l_cnonce == null)
                    throw new BadRequestException("DigestAuthenticator:293 - directive cnonce not found");  
            }
        }

        String l_response = (String)p_directives.get("response");
        if(l_response == null)
            throw new BadRequestException("DigestAuthenticator:298 - directive response not found");

        String l_uri = (String)p_directives.get("uri");
        if(l_uri == null)
            throw new BadRequestException("DigestAuthenticator:302 - directive uri not found");

        String l_requestUri = p_req.getRequestURI();
        // some clients (MSIE up to 6) leave the query string out of the uri directive
        if (p_req.getQueryString() != null && !l_uri.equals(l_requestUri))
            l_requestUri = l_requestUri + "?" + p_req.getQueryString();
        if (!l_uri.equals(l_requestUri))
            throw new BadRequestException("DigestAuthenticator:303 - directive uri does not match the request uri");

        String l_nonce = (String)p_directives.get("nonce");
        if(l_nonce == null)
            throw new BadRequestException("DigestAuthenticator:306 - directive nonce not found");
            
        // this is a mandatory field in the response
        String l_realm = (String)p_directives.get("realm");
        if(l_realm == null)
            throw new BadRequestException("DigestAuthenticator:310 - directive realm not found");

        // the user info is needed to authenticate
        String l_username = (String)p_directives.get("username");
        if(l_username == null)
            throw new BadRequestException("DigestAuthenticator:315 - directive username not found");
                
        UserBase l_user = getUser(p_req, l_username);
        if(l_user == null)
            throw new BadRequestException("DigestAuthenticator:350 - no user found");
        
        String l_authenticator = (new InternalUser(l_user)).getDecryptedPassword();

        /* we have validated the args. now we continue with validation of the entity per 
         * rfc2617 sec 3.2.2.2*/
        //get our username and password/authenticator, and perform the MD5 calcs to determine
        // our local digest. if this digest does not match the one we recvd on the request, the entity is invalid.
        String l_HA1 = null;
        StringBuffer l_A1 = new StringBuffer();
 
        // rfc2617 sect 3.2.2.2 p20
        // the default value is to assume MD5; MD5-sess is supported as well
        String l_algorithm = (String)p_directives.get("algorithm");
        if ( l_algorithm == null)
            l_algorithm = "MD5";

            // A1
        if(l_algorithm != null)
            {
            if (l_algorithm.compareToIgnoreCase("MD5") == 0 ||
                l_algorithm.compareToIgnoreCase("MD5-sess") == 0)
                {
                l_A1.append(l_username);
                l_A1.append(":");
                l_A1.append(l_realm);
                l_A1.append(":");
                // now append password
                l_A1.append(l_authenticator);
                l_HA1 = getMessageDigest(l_A1.toString(), "MD5");
                }

          if (l_algorithm.compareToIgnoreCase("MD5-sess") == 0)
            {
            // MD5-sess: H(A1) = MD5(H(user:realm:password):nonce:cnonce)
            l_A1.delete(0, l_A1.length());
            l_A1.append(l_HA1);
            l_A1.append(":");
            l_A1.append(p_nonce);
            l_A1.append(":");
            l_A1.append(l_cnonce);
            l_HA1 = getMessageDigest(l_A1.toString(), "MD5");
            }
          else if (l_algorithm.compareToIgnoreCase("MD5") != 0)
            throw new PlugInException("digest algorithm \""+l_algorithm+"\" not supported");
          }

        // A2
        StringBuffer l_A2 = new StringBuffer();
        l_A2.append(p_req.getMethod());
        l_A2.append(":");
        l_A2.append(l_uri);

        if (l_qop != null && l_qop.compareToIgnoreCase("auth-int")==0)
        {
            l_A2.append("H(entity-body)");
        }
        
        String debug_A2 = l_A2.toString();

        String l_HA2 = getMessageDigest(debug_A2, "MD5");

        // RD - digest
        // see RFC2617, Sec. 3.2.2.1
        StringBuffer l_rd = new StringBuffer();
        l_rd.append(l_HA1);
        l_rd.append(":");
        l_rd.append(p_nonce);

        if (l_qop != null)
        {
            l_rd.append(":");
            l_rd.append(l_nc);
            l_rd.append(":");
            l_rd.append(l_cnonce);
            l_rd.append(":");
            l_rd.append(l_qop);
        }
        
        l_rd.append(":");
        l_rd.append(l_HA2);
        String l_requestDigest = getMessageDigest(l_rd.toString(), "MD5");
        
        return l_requestDigest;
        }

    private UserBase getUser(HttpServletRequest p_req, String p_loginUsername)
        throws BridelinException
        {
        UserBase l_user = PrincipalManager.findUserFromLoginID( p_req, p_loginUsername);
        if ( l_user == null)
            throw new AuthenticationException("DigestAuthenticator:417 -  can't authenticate because user "+
                                                p_loginUsername + " not found.");

        return l_user;
        }


    private String calculateNonce(String p_ipaddress)
        throws BridelinException
        {
        long l_timestamp = ServletUtil.getGMT().getTime();
        int l_random = ServletUtil.getRandom();
        StringBuffer l_nonceValue = new StringBuffer();
        String l_nonce = null;
        
        // create our nonce and store it so its age can be checked later
        try
            {
            l_nonceValue.append(l_timestamp);
            l_nonceValue.append(":");
            l_nonceValue.append(p_ipaddress);
            l_nonceValue.append(":");
            //the random element keeps nonces distinct even when
            //timestamp and address are the same
            l_nonceValue.append(l_random);

            l_nonce = getMessageDigest( l_nonceValue.toString(), "MD5");
            
            JDBCConnection l_dbcon = null;
            
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                DigestAuthenticatorSql l_digestAuthenticatorSql = (DigestAuthenticatorSql) l_dbcon.sqlClassLookup(m_className);

                l_digestAuthenticatorSql.setNonce(l_timestamp, p_ipaddress, l_nonce, l_dbcon);
                l_dbcon.commit();
            }
            finally
            {
                if (l_dbcon != null)
                {
                    try
                    {
                        l_dbcon.rollback();
                    }
                    finally
                    {
                        JDBCConnectionPool.returnConnection(l_dbcon);
                    }
                }
            }            
            }
        catch (InternalException l_ie)
            {
            throw new InternalException("DigestAuthenticator:50", l_ie);
            }
        catch (SQLException l_sqle)
        {
            throw new InternalException("DigestAuthenticator:50", l_sqle);
        }

        return l_nonce;
        }
    
    private static String m_className = "com.bridelin.util.api.DigestAuthenticator";
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/DigestAuthenticator.java,v 42.0 2003/12/05 01:58:37 bkorver Exp $");


}
