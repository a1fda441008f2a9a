package com.bridelin.storageServer.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.api.directoryService.NoAccessibleLdapServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DirectoryServiceUtil
{

  /**
   * Gets a user's DN from their username using info from the Domain.
   *
   * @param p_username user's username combined with access to this domain.
   * @param p_domain   the domain you want to check for the user's username. 
   */
  public static String getDNUsingUsername( String p_username, Domain p_domain )
    {
    String l_userDN = null;
    NamingEnumeration l_searchResultsEnum = null;
    try
      {
      String l_LDAPsearchContext = p_domain.getDN();
      String l_LDAPSearchFilter = "(& ("
                                    + Parameters.getLdapObjectClassAttrName() + "="
                                    + Parameters.getLdapUserObjectClass() + ") "
                                + "("
                                    + Parameters.getLdapAttributeNameForUserid() + "="
                                    + escapeFilterValue( p_username, false ) + ") "
                                + ")" ;
      SearchControls l_searchControls = new SearchControls();
      l_searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
      l_searchControls.setCountLimit( 1 ); // there can only be 1 user with this username in the context
      l_searchControls.setDerefLinkFlag( false );
      l_searchControls.setTimeLimit( 1000 * Parameters.getLdapSearchTimeLimit() ); 
      String [] l_returningAttributes = { Parameters.getLdapAttributeNameForUserid() };
      l_searchControls.setReturningAttributes( l_returningAttributes );
      l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(
                                      l_LDAPSearchFilter, l_LDAPsearchContext, l_searchControls );
      if ( l_searchResultsEnum != null )
        {
        if ( l_searchResultsEnum.hasMore() )
          {
          SearchResult l_searchResult = (SearchResult)l_searchResultsEnum.next();
          l_userDN = getDNFromSearchResult( l_searchResult, l_LDAPsearchContext );
          }        
        }
      }
    catch( Exception l_ex )
      {
      // this is probably an internal error
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, "DirectoryServiceUtil.getDNUsingUsername()", l_ex );
      }
    finally
      {
      try
        {
        l_searchResultsEnum.close();
        l_searchResultsEnum = null;
        }
      catch(Exception l_ex2)
        {
        }
      }
      
    return l_userDN;
    }  

  /**
   * Gets a usable DN from a SearchResult.  LDAP can return results in one of
   * two ways:
   * 1) a simple, relative DN - 
   * 2) using the NameInNamespace or URL syntax; something like this:  
   *           ldap:///&lt;host&gt;/&lt;DN&gt;
   *
   * This method exists to take such a response and translate it to the appropriate DN format.
   * Note that the context must be a DN - this method is not designed to handle searches
   * from contexts which are not DNs.
   */
   public static String getDNFromSearchResult( SearchResult p_searchResult, String p_searchContext )
     {
     String l_dn = null;
     if ( p_searchResult.isRelative() )
       {
       // handle a relative DN
       String l_name = p_searchResult.getName();
       if ( l_name == null )
         {
         // this happens when you are looking at the context rather than its children
         l_dn = p_searchContext;
         }
       else if ( l_name.equals("") )
         {
         // I think this happens when there is only one value - not sure though
         l_dn = p_searchContext;
         }
       else
         {
         l_dn = StringUtil.removeSurroundingQuotes(l_name) + "," + p_searchContext;
         }
       }
      else
        {
        // need to handle the URL format: the DN follows the last slash
        String l_urlString = p_searchResult.getName();
        int l_lastSlashIndex = l_urlString.lastIndexOf( "/" );
        if ( l_lastSlashIndex != -1 )
          {
          l_dn = l_urlString.substring( (l_lastSlashIndex+1), l_urlString.length() );
          l_dn = ServletUtil.httpSafe2String( l_dn );
          }
        }
      return l_dn;      
     }
  

  /**
   * Checks that the username, domain combination can bind (ie: authenticate) against an LDAP Server - suitable for Active Directory. 
   * @param p_userName the username (prepends to ActiveDirDomainName)
   * @param p_domain the domain where the user exists
   * @param p_password the user's password
   */
  public static boolean authenticateUserActiveDir( String p_userName, Domain p_domain, String p_password )
    throws PlugInException
    {
    String l_userIdentifier = p_userName + "@" + p_domain.getName();    
    return authenticateUser( l_userIdentifier, p_password );
    }

  /**
   * Checks that the userID can bind (ie: authenticate) against an LDAP Server.
   * @param p_userIdentifier user's LDAP "identifier" - maybe some sort of username, maybe a DN. 
   * @param p_password the user's password
   */
  public static boolean authenticateUser( String p_userIdentifier, String p_password )
    throws PlugInException
    {
    boolean l_userIsValid = true;
    DirContext l_dirContext = null;
    if ( p_password == null || p_password.length() == 0 )
      {
      return false;
      }
    try
      {
      l_dirContext = getDirContext( p_userIdentifier, p_password );
      l_dirContext.close();
      l_dirContext = null;
      }
    catch( Exception l_ex )
      {
      if ( l_ex instanceof AuthenticationException )
        {
        l_userIsValid = false;
        }
      else
        {
        String l_msg = "DirectoryServiceUtil.authenticateUser():122";
        XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, l_msg, l_ex );
        l_userIsValid = false;
        throw new PlugInException( l_msg, l_ex ); 
        }
      }
    finally
      {
      if ( l_dirContext != null )
        {
        try
          {
          l_dirContext.close();
          }
        catch( NamingException l_ne )
          {
          }
        l_dirContext = null;        
        }
      }
    return l_userIsValid;
    }

  /**
   * Convenience method for the case where you want to search the directory using
   * the specified directory service context object ID and password.
   */
  public static NamingEnumeration searchDirSvc( String p_contextObjectID, String p_contextPassword,
                                        String p_searchFilter, String p_searchContext,  
                                        SearchControls p_searchControls )
    {
    NamingEnumeration l_searchResultsEnum = null;
    InitialDirContext l_dirContext = null;
    try
      {
      l_dirContext = getDirContext( p_contextObjectID, p_contextPassword );
      l_searchResultsEnum = searchDirSvc( l_dirContext, p_searchFilter,
                                          p_searchContext, p_searchControls );
      }
    catch( Exception l_ex )
      {
      try
        {
        String l_msg = "DirectoryServiceUtil.searchDirSvc():352  - Exception Occurred. ";
        XSSLog.logException( XSSLog.ERROR, l_msg, l_ex );
        }
      catch( Exception l_ex2 )
        {
        }
      }
    finally
      {
      try
        {
        l_dirContext.close();
        }
      catch( Exception l_ex2 )
        {
        }
      l_dirContext = null;
      }
    return l_searchResultsEnum;      
    }
  
  /**
   * @see searchDirSvc( InitialDirContext p_initialDirContext, String p_searchFilter, 
   *                               String p_searchContext, SearchControls p_searchControls )
   */ 
  public static NamingEnumeration searchDirSvc( String p_searchFilter, String p_searchContext,
                                                  SearchControls p_searchControls )
    throws WFSSecurityException, NoAccessibleLdapServerException
    {
    NamingEnumeration l_searchResultsEnum = null;
    InitialDirContext l_dirContext = null;
    try
      {    
      l_dirContext = getDirectoryContextForAdmin();
      l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc( l_dirContext, p_searchFilter,
                                                                p_searchContext, p_searchControls );
      }
    catch( WFSSecurityException l_wse )
      {
      throw l_wse;
      }
    finally
      {
      try
        {
        l_dirContext.close();
        }
      catch( Exception l_ex2 )
        {
        }
      l_dirContext = null;
      }
    return l_searchResultsEnum;      
    }
  
  /**
   * Basic search of the directory ldap rendering the result set. 
   * @param p_dirContext If a DirContext is not passed in, one will be retrieved for
   *          admin from the stored PWF LdapServer info in the database.  Otherwise, this 
   *          DirContext will be used in the search (it is NOT closed).
   * @param p_searchFilter The LDAP ldap string for filtering the results
   * @param p_searchContext Typically the DN of the domain to be searched
   * @param p_searchControls The searchControls object to use; if null is passed in, a
   *          default SearchControls will be used.
   */
  public static NamingEnumeration searchDirSvc( InitialDirContext p_dirContext,
                                                String p_searchFilter, String p_searchContext, 
                                                SearchControls p_searchControls )
    throws WFSSecurityException, NoAccessibleLdapServerException           
    {
    NamingEnumeration l_searchResultsEnum = null;
    try
      {    
      // get a default dir context if one not passed in
      if ( p_dirContext == null )
        {
        p_dirContext = getDirectoryContextForAdmin();
        }
      // use default SearchControls if not passed in...
      if ( p_searchControls == null )
        {
        p_searchControls = getDefaultSearchControls();
        }
      // HERE'S THE SEARCH!
      l_searchResultsEnum = p_dirContext.search( p_searchContext, p_searchFilter, p_searchControls );
      if ( XSSLog.m_bBridelinUserTrace )
        {
        String l_msgStr = "LDAP Search Performed.  Filter: " + p_searchFilter 
                              + ".   Context: " + p_searchContext;
        XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUtil:325", l_msgStr );
        }
      }
    catch ( NameNotFoundException l_nnfe )
      {
      String l_msgStr = "DirectoryServiceUtil:326";
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, l_msgStr, 
                            "Possible LDAP configuration error.  Name could not be resolved.", l_nnfe );      
      }
    catch( InvalidNameException l_ine )
      {      
      WFSSecurityException l_wfse = new WFSSecurityException( "DirectoryServiceUtil:316", l_ine);
      String l_msgStr = "DirectoryServiceUtil:315";
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, l_msgStr,
                "Invalid name possibly for domain, please check configuration.", l_wfse );      
      throw l_wfse;
      }      
    catch( NamingException l_ex )
      {      
      String l_msgStr = "DirectoryServiceUtil:318";
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, l_msgStr, l_ex );      
      }      
    return l_searchResultsEnum;
    }
  
  /**
   * Finds user considering only the username and return a render-able list of results.
   */
  public static NamingEnumeration findUsersByUsername( String p_usernameSearchString, Domain p_domain )
    {
    NamingEnumeration l_searchResultsEnum = null;
    try
      {
      String l_searchFilter = null;      
      l_searchFilter = "(& ("
                        + Parameters.getLdapObjectClassAttrName()
                        + "=" + Parameters.getLdapUserObjectClass() + ") "
                        + "(" + Parameters.getLdapAttributeNameForUserid() 
                        + "=" + escapeFilterValue( p_usernameSearchString, true ) + ") )" ;
      String l_searchContext = p_domain.getDN();
      SearchControls l_searchControls = getDefaultSearchControls();
      l_searchResultsEnum = searchDirSvc( l_searchFilter, l_searchContext, l_searchControls );
      }
    catch( Exception l_ex )
      {
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, "DirectoryServiceUtil.findUsersByUsername()", l_ex );
      }
    return l_searchResultsEnum;
    }

  /**
   * Finds a list of users using only the Display Name.
   * @see #findUsers(String, String, String, Domain, int )
   */
  public static NamingEnumeration findUsersByDisplayName( String p_displayNameSearchString, Domain p_domain )
    {
    NamingEnumeration l_searchResultsEnum = null;
    try
      {
      String l_searchFilter = null;      
      l_searchFilter = "(& ("
                        + Parameters.getLdapObjectClassAttrName()
                        + "=" + Parameters.getLdapUserObjectClass() + ") "
                        + "(" + Parameters.getLdapAttributeNameForUserDisplayName()
                        + "=" + escapeFilterValue( p_displayNameSearchString, true ) + ") )";      
      String l_searchContext = p_domain.getDN();
      SearchControls l_searchControls = getDefaultSearchControls();
      l_searchResultsEnum = searchDirSvc( l_searchFilter, l_searchContext, l_searchControls );
      }
    catch( Exception l_ex )
      {
      }
    return l_searchResultsEnum;
    }

  /**
   * <code>findUsers</code> searches the specified domain for the specified user. 
   * <code>p_usernameSearchString</code> is the username which is something like jdoe. 
   * <code>p_displayNameSearchString</code> is a string containing the display name
   * of a user who is part of the Domain specified by <code>p_domain</code>
   * 
   * @param p_usernameSearchString
   * @param p_domain
   */
  public static NamingEnumeration findUsers( String p_usernameSearchString, 
                              String p_displayNameSearchString, String p_emailSearchString, 
                              Domain p_domain, int p_maxResults )
    throws NoAccessibleLdapServerException
    {
    if ( XSSLog.m_bBridelinUserTrace )
      {
      String l_msg = "p_usernameSearchString: " + p_usernameSearchString + "   " +
      "p_displayNameSearchString: " + p_displayNameSearchString + "   " +
      "p_emailSearchString: " + p_emailSearchString + "   " +
      "p_domain: " + p_domain.toString();
      XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUtil.findUsers():462", l_msg );         
      }
    
    NamingEnumeration l_searchResultsEnum = null;
    try
      {
      String l_subFilter1 = "("
                              + Parameters.getLdapObjectClassAttrName() + "="
                              + Parameters.getLdapUserObjectClass() + ")";
      String l_subFilter2 = "";
      if ( p_usernameSearchString != null )
        {
        if (!Parameters.getLdapAttributeNameForUserid().equals(""))
          {
          l_subFilter2 = l_subFilter2 + "("+ Parameters.getLdapAttributeNameForUserid() + "=" + escapeFilterValue( p_usernameSearchString, true ) + ")";
          }
        }
      if ( p_displayNameSearchString != null )
        {
        if (!Parameters.getLdapAttributeNameForUserDisplayName().equals(""))
          {
          l_subFilter2 = l_subFilter2 + "("+ Parameters.getLdapAttributeNameForUserDisplayName() + "=" + escapeFilterValue( p_displayNameSearchString, true ) + ")";          
          }
        }
      if ( p_emailSearchString != null )
        {
        if (!p_emailSearchString.equals("*"))
          {
          if (!Parameters.getLdapAttributeNameForUserEmail().equals(""))
            {
            l_subFilter2 = l_subFilter2 + "("+ Parameters.getLdapAttributeNameForUserEmail() + "=" + escapeFilterValue( p_emailSearchString, true ) + ")";          
            }  
          }
        }
      String l_searchFilter = "(&" + l_subFilter1 + l_subFilter2 + ")";
      String l_searchContext = p_domain.getDN();
      SearchControls l_searchControls = getDefaultSearchControls();
      if ( p_maxResults != -1 )
        {
        l_searchControls.setCountLimit( p_maxResults );        
        }
      l_searchResultsEnum = searchDirSvc( l_searchFilter, l_searchContext, l_searchControls);
      }
    catch ( NoAccessibleLdapServerException l_nalse )
      {
      throw l_nalse;
      }
    catch( Exception l_ex )
      {
      }
    return l_searchResultsEnum;
    }

  /**
   * Searches the directory for Group objects that match the search criteria specified in
   * <code>p_groupNameSearchString</code>.  <code>p_maxResults</code> specifies the max number of 
   * results that will be returned; if -1 is passed, all results are returned.
   * The resulting NamingEnumeration object will contain a set of SearchResult objects; each one
   * representing a group, with its DN :: therefore, a NamingEnumeration<SearchResult<DN>>.
   */
  public static NamingEnumeration findGroupsUsingDisplayName( String p_groupNameSearchString, 
                                Domain p_domain, int p_maxResults )
    throws WFSSecurityException, NoAccessibleLdapServerException
    {
    NamingEnumeration l_searchResultsEnum = null;
    String l_searchFilter = getGroupDisplayNameSearchFilter( p_groupNameSearchString );
    SearchControls l_searchControls = getDefaultSearchControls();
    if ( p_maxResults != -1 )
      {
      l_searchControls.setCountLimit( p_maxResults );        
      }    
    l_searchResultsEnum = searchDirSvc( l_searchFilter, p_domain.getDN(), l_searchControls );
    return l_searchResultsEnum;
    }
  
  /**
   * Returns a LDAP search filter for locating a group <-- this is a GROUP object in the directory.  
   * This places 
   * it in 'query-polish' format (prefix).  For example, 
   * (& (objectClass <group object class value>) (cn 'Finance') ) */
  public static String getGroupDisplayNameSearchFilter( String p_displayName )
    {
    String l_result = "(& ("
                          + Parameters.getLdapObjectClassAttrName() 
                          + "=" + Parameters.getLdapGroupObjectClass() 
                          + ") "
                        + "(" + Parameters.getLdapGroupDisplayNameAttrName() 
                        + "=" + escapeFilterValue( p_displayName, true ) + ") )";
    return l_result;
    }

  /**
   * Escapes the special characters of an LDAP filter value (RFC 2254).
   * If p_keepWildcards is true, '*' is left as a substring wildcard.
   */
  private static String escapeFilterValue( String p_value, boolean p_keepWildcards )
    {
    if ( p_value == null )
      {
      return null;
      }
    StringBuffer l_buf = new StringBuffer( p_value.length() );
    for ( int i = 0; i < p_value.length(); i++ )
      {
      char l_ch = p_value.charAt( i );
      switch ( l_ch )
        {
        case '\\': l_buf.append( "\\5c" ); break;
        case '(':  l_buf.append( "\\28" ); break;
        case ')':  l_buf.append( "\\29" ); break;
        case '\u0000': l_buf.append( "\\00" ); break;
        case '*':  l_buf.append( p_keepWildcards ? "*" : "\\2a" ); break;
        default:   l_buf.append( l_ch );
        }
      }
    return l_buf.toString();
    }
    
  /**
   * Returns a set of attributes found on the specified object.  If the object
   * is not found, can't find the ldap server, etc. null is returned.
   * Essentially a convenience method for getObjectAttributes( p_objectDN, null).
   * You should use a search filter on the search("Name=username") and retrieve all attributes,
   * that will let you search any LDAP server.
   */
  public static Attributes getObjectAttributes( String p_objectDN )
    throws WFSSecurityException
    {
    return getObjectAttributes( p_objectDN, null );
    }

  /**
   * Returns a set of attributes found on the specified object.  If the object
   * is not found, can't find the ldap server, etc. null is returned.
   * @param p_objectDN     DN of the object on whose attribute set this call
   *                        will act; the DN must be relative to the root of the directory,
   *   NOT the root component of the object DN (e.g., for the context 
   *   "ou=Finance,dc=example,dc=com" the objectDN would be like "Name=John Doe,ou=Finance"
   *   -- "dc=example,dc=com" is not part of the object's DN!).  
   * @param p_attrNamesToRetrieve an array with attribute names for retrieval.		    	 	    
   */
  public static Attributes getObjectAttributes( String p_objectDN, String[] p_attrNamesToRetrieve )
    throws WFSSecurityException
    {
    Attributes l_objectAttributes = null;
    InitialDirContext l_dirCtx = null;
    if ( p_objectDN == null )
      {
      throw new WFSSecurityException( "DirectoryServiceUtil:547" );
      }
    try
      {
      l_dirCtx = getDirectoryContextForAdmin();
      if ( l_dirCtx != null )
        {   		        		        		        		    	
        // a DN containing a slash has to be quoted
        if ( p_objectDN.indexOf( "/" ) != -1 )
          {
          p_objectDN = "\"" + p_objectDN + "\"";
          }
        l_objectAttributes = l_dirCtx.getAttributes( p_objectDN, p_attrNamesToRetrieve );
        if ( XSSLog.m_bBridelinUserTrace )
          {
          String l_msgStr = "Query LDAP for attributes {" 
                             + StringUtil.stringArrayToString( p_attrNamesToRetrieve, "," )
                             + "} for object " + p_objectDN
                             + " and received " + l_objectAttributes.size() + " attributes.";
          XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUtil.getObjectAttributes():809", l_msgStr );
          }
        }
      }
    catch( NameNotFoundException l_nnfe )
      {
      //will happen if a cached user is asked for data after that user
      //has been deleted from LDAP
      if ( XSSLog.m_bInfo )
        {
        String l_msgStr = "Object not found asking LDAP for attributes {" 
                           + StringUtil.stringArrayToString( p_attrNamesToRetrieve, "," )
                           + "} for object " + p_objectDN + ".";
        XSSLog.logException( XSSLog.BRIDELIN_USER_INFO, "DirectoryServiceUtil.getObjectAttributes():585",
                              l_msgStr, l_nnfe );
        }
      }
    catch( NamingException l_ex )
      {
      String l_msgStr = "Error asking LDAP for attributes {" 
                       + StringUtil.stringArrayToString( p_attrNamesToRetrieve, "," )
                       + "} for object " + p_objectDN + ".";
      XSSLog.logException( XSSLog.BRIDELIN_USER_ERROR, "DirectoryServiceUtil.getObjectAttributes():595", 
                           l_msgStr, l_ex );
      }
    catch( NoAccessibleLdapServerException l_nalse )
      {
      XSSLog.logException( XSSLog.BRIDELIN_USER_INFO, "DirectoryServiceUtil.getObjectAttributes():574", 
                           "Error - no LDAP Server accessible.  Try again later.", l_nalse );      
      }
    finally
      {
      try
        {
        if ( l_dirCtx != null )
          {
          l_dirCtx.close();
          }
        }
      catch(Exception ex_2){}
      l_dirCtx = null;
      }
    return l_objectAttributes;
    }

  /**
   * Returns the, perhaps diminished for the convenience-of-it, some String attribute.
   * Recommend this for things like "administratorContact" no more attr-retrieval than
   * is necessary..  
   */
  public static String getObjectAttr( String p_objectDN, String p_attrName )
    {
    String l_attrVal = null;    
    InitialDirContext l_dirCtx = null;
    String [] l_attrsToReturn = new String[] { p_attrName };
    
    Attributes l_objectAttributes = null;    
    try
      {
      try
        {
        l_dirCtx = getDirectoryContextForAdmin();
        l_objectAttributes = l_dirCtx.getAttributes( p_objectDN, l_attrsToReturn);
        Attribute l_attr = l_objectAttributes.get( p_attrName );
        l_attrVal = (String)l_attr.get();
        }
      finally
        {
        l_dirCtx.close();
        l_dirCtx = null;
        l_attrsToReturn = null;
        }
      }
    catch( Exception l_ex )
      {
      }    
    return l_attrVal;
    }

  /**
   * Returns a directory context bound with the application user DN and password.
   * 
   * @return InitialDirContext representing the application user context
   * @throws NoAccessibleLdapServerException 
   * @throws WFSSecurityException
   */
  public static InitialDirContext getDirectoryContextForAdmin()
    throws WFSSecurityException, NoAccessibleLdapServerException
    {
    InitialDirContext l_adminContext = null;
      try
        {
        l_adminContext = getDirContext( Parameters.getLdapAppUserDN(), Parameters.getLdapAppPassword() );
        }
      catch( AuthenticationException l_ae )
        {
        throw new WFSSecurityException( "DirectoryServiceUtil:619 - Failed to bind due to auth credentials; "+
                                            "recheck the application DN and password.", l_ae );
        }
      catch( NoAccessibleLdapServerException l_nalse )
        {
        // calling method should handle it
        throw l_nalse;
        }
      catch( WFSSecurityException l_wse )
        {
        // calling methods should handle this
        throw l_wse;
        }
    return l_adminContext;
    }

  /**
   * Returns all LDAP Domain objects which can be found, sorted this way: 1) Root domains,
   * 2) Default User and User Domains, 3) Group Domains.
   */
  public static Domain[] getDomainsSortedByType( Context p_context )
    throws StorageServerException
    {
    Domain [] l_domains = null;
    try
      {
      l_domains = DomainImpl.getAllDomains();
      }
    catch(WFSSecurityException p_ie)
      {
      throw new StorageServerException( "DirectoryServiceUtil:604",p_ie, p_context );
      }
    if ( l_domains.length < 2 )
      {
      return l_domains;
      }
    else
      {
      Vector l_rootDomains = new Vector( l_domains.length );
      Vector l_userDomains = new Vector( l_domains.length );
      Vector l_groupDomains = new Vector( l_domains.length );
      for ( int i = 0; i < l_domains.length; i++ )
        {
        if ( l_domains[i].getType().equals( "ACTIVE_DIR_ROOT_DOMAIN" ) )
          {
          l_rootDomains.add( l_domains[i] );
          }
        else if ( l_domains[i].getType().equals( "USER_DOMAIN" )
                   || l_domains[i].getType().equals( "DEFAULT_USER_DOMAIN" ) )
          {
          l_userDomains.add( l_domains[i] );
          }
        else if ( l_domains[i].getType().equals( "GROUP_DOMAIN" ) )
          {
          l_groupDomains.add( l_domains[i] );
          }
        else
          {
          // uh-oh
          throw new StorageServerException( "DirectoryServiceUtil:673" +
                                             "  Domain type not known", p_context );
          }
        }
      int count = 0;
      if ( l_rootDomains.size() > 0 )
        {
        for ( int i = 0; i < l_rootDomains.size(); i++ )
          {
          l_domains[count] = (Domain)l_rootDomains.get( i );
          count++;
          }
        }
      if ( l_userDomains.size() > 0 )
        {
        for ( int i = 0; i < l_userDomains.size(); i++ )
          {
          l_domains[count] = (Domain)l_userDomains.get( i );
          count++;
          }
        }
      if ( l_groupDomains.size() > 0 )
        {
        for ( int i = 0; i < l_groupDomains.size(); i++ )
          {
          l_domains[count] = (Domain)l_groupDomains.get( i );
          count++;
          }
        }
      return l_domains;
      }
    }
  
  /**
   * Checks whether the specified user, password credentials bind correctly
   * to the directory service, constructs a dir context from them, and
   * returns this context.
   *
   * Returns the directory service InitialDirContext or null - remember to close it!
   *
   * Attempts to allow multiple-connection re-tries - could be a very long wait for bad ldap requests.
   */
  public static InitialDirContext getDirContext( String p_serverURL,
                                                 String p_serverPort,
                                                 boolean p_useSSL, 
                                                 String p_appUserDN,
                                                 String p_appPassword)
    throws javax.naming.AuthenticationException, WFSSecurityException
    {
    InitialDirContext l_initialDirContext = null;    
    boolean l_connectSucceeded = false;
    Hashtable l_env = getDirContextEnvironment( p_serverURL, p_serverPort, p_useSSL,       		                                         
                                                p_appUserDN, p_appPassword );
        
    // loop to try & connect
    for (int i = 0; i < Parameters.getLdapMaxAttempts() && !l_connectSucceeded; i++)
      {
      if ( XSSLog.m_bBridelinUserTrace )
        {
        XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUtil:704", "attempt #" + i
                                   + " -> new InitialDirContext for " + p_appUserDN );
        }
      InitialDirContextLoaderThread l_thread = new InitialDirContextLoaderThread( l_env );
      l_thread.start();
      try
        {
        l_thread.join( Parameters.getLdapMaxAttemptSeconds() * 1000 );
        }
      catch ( InterruptedException l_ie )
        {
        // don't care at this point if this happens
        }
      Exception l_exception = null;
      if ( l_thread.hasContextLoaded() )
        {
        l_initialDirContext = l_thread.getLoadedDirContext();
        l_connectSucceeded = true;
        }
      else if ( l_thread.hasThrownException() )
        {
        l_exception = l_thread.getThrownException();
        if ( XSSLog.m_bBridelinUserTrace )
          {
          XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUtil.getDirContext():677", l_exception.toString() );
          }
        if ( l_exception instanceof javax.naming.AuthenticationException )
          {
          throw new AuthenticationException( "DirectoryServiceUtil:679 " 
                                              + l_exception.toString(), l_exception );
          }
        else if ( l_exception instanceof NamingException )
          {
          if ( XSSLog.m_bInfo )
            {
            XSSLog.logException( XSSLog.BRIDELIN_USER_INFO, "DirectoryServiceUtil:629", "attempt #" + i
                                              + " to get a directory context failed with NamingException",
                                               l_exception );
            }
          }
        }
      }
    return l_initialDirContext;
    }

  /**
   * Returns true if a server used to retrieve a test initial DirContext with Parameters app username
   * and password credentials.
   */
  public static boolean canAccess( LdapServer p_server )
    throws javax.naming.AuthenticationException
    {
    try
      {
      InitialDirContext l_dirContext = getDirContext( p_server.getName(),
                                                      Integer.toString( p_server.getPort() ),
                                                      p_server.isSSL(),
                                                      Parameters.getLdapAppUserDN(),
                                                      Parameters.getLdapAppPassword()                                                       
                                                     );
      if ( l_dirContext != null )
        {
        try
          {
          l_dirContext.close();
          }
        catch( NamingException l_ne )
          {
          }
        return true;
        }
      }
    // a WFSSecurityException means the server cannot be used; return false
    catch( WFSSecurityException l_wse )
      {
      return false;
      }
    return false;
    }
  
  /**
   * This method tests the active, if not, iterates through all others in turn,
   * the sequential server first then down the line until it returns to the failed
   * one.  PWF uses the app username and pwd to perform a test which to ensure 
   * accessibility.  Does nothing if the 
   * attempted active server does not match with 
   * the active server after aquiring the object lock
   */
  protected static void failOver( LdapServer p_currentlyActiveServer )
    throws WFSSecurityException, javax.naming.AuthenticationException
    {
    boolean l_continue= true;
    int l_loopCounter = 0;
    Context l_context = null;
    try
      {
      l_context = AdminUtil.getContextForAdmin( "LDAP Failover" );
      // a sleeping manager has already found no accessible server - have
      // to stop any further attempts
      if ( LdapServerUtil.isSleeping() )
        {
        throw new NoAccessibleLdapServerException( "LdapServerManager:149 - The "
                                                   + "LdapServerManager was " +
                                                   "unable to connect to any defined LDAP servers." );
        }
      LdapServer l_activeServer = LdapServerUtil.getActiveServer();
      synchronized ( l_activeServer )
        {
        if ( l_activeServer.equals( p_currentlyActiveServer ) )
          {
          LdapServer l_nextServer = LdapServerUtil.getNextSequenceServer( l_activeServer, l_context );
          while( !l_activeServer.equals( l_nextServer ) )
            {
            if ( canAccess( l_nextServer ) )
              {
              LdapServerUtil.setActiveServer( l_nextServer );
              return;
              }
            else
              {
              l_nextServer = LdapServerUtil.getNextSequenceServer( l_nextServer, l_context );
              }
            }
          // if it reaches here, it means nothing was accessable or is today available
          LdapServerUtil.setToSleeping();
          throw new NoAccessibleLdapServerException( "LdapServerManager:188 - "
                                                       + "The LdapServerManager was " 
                                                       + "unable to connect to any "
                                                       + "defined LDAP servers." );          
          }
        else
          {
          XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "LdapServerManager.failOverNext():237",
                      "Attempted active server doesn't match the active server; fail-over aborted." );
          }
        }
      }
    catch( WFSSecurityException l_wse )
      {
      throw l_wse;
      }
    catch( BridelinException l_xe )
      {
      throw new WFSSecurityException( "DirectoryServiceUtil:749", l_xe );
      }
    finally
      {
      if ( l_context != null )
        {
        try { l_context.rollbackContext(); } catch (BridelinException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "DirectoryServiceUtil:930", l_fe); }
        }
      }
    }  
  
  /** Returns a directory context using the User DN and password.
   */
  protected static InitialDirContext getDirContext( String p_userDN, String p_userPassword )
    throws WFSSecurityException, AuthenticationException, 
            NoAccessibleLdapServerException
    {
    InitialDirContext l_initialDirContext = null;
    if ( LdapServerUtil.isSleeping() )
      {
      throw new WFSSecurityException( "DirectoryServiceUtil:789 - The LdapServerManager is "
                                      + "in sleep state; cannot connect to a directory server" );
      }
    else
      {      
      while ( true )
        {
        LdapServer l_activeServer = null;
        try
          {
          l_activeServer = LdapServerManager.getActiveServer();
          Hashtable l_env = null;
          if ( l_activeServer != null )
            {
            l_initialDirContext = getDirContext(  l_activeServer.getName(),
                                                  new Integer(l_activeServer.getPort()).toString(),
                                                  l_activeServer.isSSL(), p_userDN, p_userPassword );
            if ( l_initialDirContext != null )
              {
              return l_initialDirContext;
              }
            else
              {
              failOver( l_activeServer );
              continue;
              }
            }
          else
            {        
            throw new WFSSecurityException( "DirectoryServiceUtil:796 - No active LdapServer found" );
            }
          }
        catch( javax.naming.AuthenticationException l_ae )
          {
          throw new AuthenticationException( "DirectoryServiceUtil:995 " + l_ae.toString(), l_ae );
          }
        catch( WFSSecurityException l_wse )
          {
          throw l_wse;
          }
        catch( BridelinException l_xe )
          {
          throw new WFSSecurityException( "DirectoryServiceUtil:890", l_xe );
          }
        }
      }
    }

  private static Hashtable getDirContextEnvironment( String p_serverURL,
                                               String p_serverPort,
                                               boolean p_useSSL,
                                               String p_objectIdentifier,
                                               String p_objectSecurityCredentials
                                               )
    {
    Hashtable l_dirContextEnv = new Hashtable();
    String l_completeDirSvcServerURL = "ldap://" + p_serverURL + ":" + p_serverPort;
    l_dirContextEnv.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
    l_dirContextEnv.put( javax.naming.Context.PROVIDER_URL, l_completeDirSvcServerURL );
    l_dirContextEnv.put( javax.naming.Context.SECURITY_AUTHENTICATION, "simple" );
    l_dirContextEnv.put( javax.naming.Context.SECURITY_PRINCIPAL, p_objectIdentifier );
    l_dirContextEnv.put( javax.naming.Context.SECURITY_CREDENTIALS, p_objectSecurityCredentials );
    l_dirContextEnv.put( javax.naming.Context.REFERRAL, "follow" );
 
    // For the Active Directory implementation, this env variable 
    // allows for the Guid of an object to be returned when
    // requesting attributes
    l_dirContextEnv.put("java.naming.ldap.attributes.binary", "objectGUID");

    if (p_useSSL)
      {
      l_dirContextEnv.put( javax.naming.Context.SECURITY_PROTOCOL, "ssl" );
      }
    
    return l_dirContextEnv;
    }
    
  private static Hashtable getDirContextEnvironment( String p_objectIdentifier,
                                               String p_objectSecurityCredentials
                                               )
    throws BridelinException
    {
    LdapServer l_server = LdapServerManager.getActiveServer();
    return getDirContextEnvironment( l_server.getName(), 
                                     Integer.toString(l_server.getPort()),
                                     l_server.isSSL(),
                                     p_objectIdentifier,
                                     p_objectSecurityCredentials );
    }
      
  /**
   * Retuns a SearchContols object with the following defaults: 
   * 	Search the entire subtree of the context specified;
   * return the objects that are found
   * with no limit on the number of objects that can be returned.
   */
  public static SearchControls getDefaultSearchControls()
    {
    SearchControls l_searchControls = new SearchControls();
    l_searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
    l_searchControls.setCountLimit( 0 ); // 0 means all results are returned
    l_searchControls.setDerefLinkFlag( false );
    l_searchControls.setTimeLimit( 1000 * Parameters.getLdapSearchTimeLimit() ); 
    return l_searchControls;
    }
    
 /**
   * Retuns a SearchContols object with the default time limit,
   * normal SUBTREE_SCOPE and return all fields specified by p_returningAttrNames.
	 */
	public static SearchControls getSearchControls( String [] p_returningAttrNames )
		{
    SearchControls l_searchControls = getDefaultSearchControls();
		l_searchControls.setReturningAttributes( p_returningAttrNames );
		return l_searchControls;
		}


  /** Looks up correct type description for display-friendly version of type.
   */
  public static String getDomainTypeDescription( String p_domainType )
    {
    MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();
    String l_domainDesc = "";
    if ( p_domainType.equals( "DEFAULT_USER_DOMAIN" ) )
      {
      l_domainDesc = l_msgBun.getString("LDAP_DOMAIN_DEFAULT_USER_DOMAIN");
      }
    else if ( p_domainType.equals( "USER_DOMAIN" ) )
      {
      l_domainDesc = l_msgBun.getString("LDAP_DOMAIN_USER_DOMAIN");    
      }
    else if ( p_domainType.equals( "GROUP_DOMAIN" ) )
      {
      l_domainDesc = l_msgBun.getString("LDAP_DOMAIN_GROUP_DOMAIN");    
      }
    else if ( p_domainType.equals( "ACTIVE_DIR_ROOT_DOMAIN" ) )
      {
      l_domainDesc = l_msgBun.getString("LDAP_DOMAIN_AD_FOREST_ROOT_TYPE");    
      }
    else
      {
      l_domainDesc = l_msgBun.getString("LDAP_DOMAIN_UNKNOWN_TYPE");    
      }
    return l_domainDesc;
    }


  public static String m_className = "com.bridelin.storageServer.api.directoryService.DirectoryServiceUtil";

  public static boolean isLdapEnabledAndOn()
    {
    return Parameters.isLdapEnabled() && Parameters.getLdapType() != 0;
    }

  private final static String RCSVersion =	ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/DirectoryServiceUtil.java,v 42.5 2004/12/07 22:02:37 devuser Exp $");

}
