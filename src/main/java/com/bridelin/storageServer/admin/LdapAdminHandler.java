package com.bridelin.storageServer.admin;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.userTemplates.PermissionsTemplate;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles form requests in the LDAP admin area. Contains code
 * for editing directory user models and the like.
 */
public class LdapAdminHandler
{
  public static String m_className="com.bridelin.storageserver.admin.DirSvcAdminServlet";

  //tree
  public static String WEB_TREE_SPACE="&nbsp;&nbsp;&nbsp;&nbsp;";

  //LDAP constants
  public static String DN_PARAM_FOR_UNIQUE_ID = "dn";
  public static final boolean REQUIRED_PARAM = true;
  public static final boolean OPTIONAL_PARAM = false;

  //file rcs version
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/LdapAdminHandler.java,v 42.8 2004/08/05 01:05:14 devuser Exp $");

  private LdapAdminHandler()
  {
    //this class has all static methods hence this constructor is prevented
  }

  //=========================================================================
  //== Static Methods - LDAP Domain
  //=========================================================================

  /**
   * Searches the Directory Service for users and/or groups that
   * match search criteria.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return a <code>String</code> containing the search results.
   */
  public static String doSearchDirSvc(HttpServletRequest p_req)
  {

    String l_searchResultsWebString = "";

    //the only method that's allowed to get a context for admin is getContextForAdmin...
    Context l_context = null;

    try
    {
    try
    {
      //get Context
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteHost());

      //config form parameters to grab
      String l_action = "";
      String l_contextObjectID = "";
      String l_contextPassword = "";
      String l_searchAttrName = "";
      String l_searchAttrValue = "";
      String l_searchFilter = "";
      String l_searchContext = "";

      String l_basicSearchAttrValue = "";
      String l_basicSearchDomainName = "";
      
      //grab form parameters
      l_action = ServletUtil.getStringParameter(p_req, "action", "").trim();

      //this message bundle is needed. it will be created from default locale base on admin http request
      //this is intended for LDAPADMINHANDLER_NO_SEARCH_RESULTS_FOUND
      MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();

      NamingEnumeration l_searchResultsEnum = null;

      if (l_action.equals("searchBasic"))
      {
        //retreive paramters
        l_contextObjectID = Parameters.getLdapAppUserDN();
        l_contextPassword = Parameters.getLdapAppPassword();

        l_searchAttrName = ServletUtil.getStringParameter(p_req, "searchAttrName", "").trim();
        l_searchAttrValue = ServletUtil.getStringParameter(p_req, "searchAttrValue", "").trim();
        l_basicSearchDomainName = ServletUtil.getStringParameter(p_req, "basicSearchDomainName", "").trim();
        
        Domain l_basicSearchDomain = null;

        //get the domain selected by expert admin
        l_basicSearchDomain = Domain.getDomain(l_basicSearchDomainName, l_context);
        if (l_basicSearchDomain == null)
        {
          throw new StorageServerException("LdapAdminHandler:127 - That domain could not be found.", l_context);
        }

        l_searchContext = l_basicSearchDomain.getDN();

        //search controls
        SearchControls l_searchControls = new SearchControls();
        l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        l_searchControls.setCountLimit(0L); //0=unlimited
        l_searchControls.setDerefLinkFlag(false);
        l_searchControls.setTimeLimit(1000 * Parameters.getLdapSearchTimeLimit());
        l_searchControls.setReturningAttributes(null);

        //equality filter on the chosen attribute
        String l_searchFilter2 = "(& (" +  escapeLdapFilterValue(l_searchAttrName) + "=" +  escapeLdapFilterValue(l_searchAttrValue) + ") )";

        //search with the configured ldap access parameters
        l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(l_searchFilter2, l_searchContext, l_searchControls);

      }
      else if (l_action.equals("advancedSearch"))
      {
        //retreive paramters
        l_contextObjectID = ServletUtil.getStringParameter(p_req, "contextObjectID", "").trim();
        l_contextPassword = ServletUtil.getStringParameter(p_req, "contextPassword", "").trim();
        l_searchFilter = ServletUtil.getStringParameter(p_req, "searchFilter", "").trim();
        l_searchContext = ServletUtil.getStringParameter(p_req, "searchContext", "").trim();

        //search controls
        SearchControls l_searchControls = new SearchControls();
        l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        l_searchControls.setCountLimit(0L); //0=unlimited
        l_searchControls.setDerefLinkFlag(false);
        l_searchControls.setTimeLimit(1000 * Parameters.getLdapSearchTimeLimit());
        l_searchControls.setReturningAttributes(null);

        //search, passing in ldap access parameters
        l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(l_contextObjectID, l_contextPassword, l_searchFilter, l_searchContext, l_searchControls);
      }

      //=========================================================================
      //== Build Results String
      //=========================================================================

      //tackle search results
      if (l_searchResultsEnum != null)
      {
        if (l_searchResultsEnum.hasMoreElements())
        {
          l_searchResultsWebString += StringUtil.namingEnumerationToString(l_searchResultsEnum, "<br>", l_searchContext) + "<br><br>";
        }
      }
      else
      {
        l_searchResultsWebString = l_msgBun.getString("LDAPADMINHANDLER_NO_SEARCH_RESULTS_FOUND");
      }

      //end of the try block, commit the db transaction
      l_context.commitContext();
      l_context = null;

      //attempt to rollback any remaining information
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }

    //from extended exception, include error in the results

  } catch (BridelinException l_e)
    {
      //set search results string
      l_searchResultsWebString = "An exception occurred searching the directory service. Please check the configuration.";
      l_searchResultsWebString += "<br><br>";
      l_searchResultsWebString += (l_e).getStackTraceAsString();
    }

    //return string containing search results
    return l_searchResultsWebString;
  }

  /**
   * Escapes the characters that have a special meaning in an LDAP search filter.
   *
   * @param p_value The text to place in the filter.
   * @return the escaped text.
   */
  private static String escapeLdapFilterValue(String p_value)
  {
    StringBuffer l_sb = new StringBuffer(p_value.length());
    for (int i = 0; i < p_value.length(); i++)
    {
      char l_c = p_value.charAt(i);
      switch (l_c)
      {
        case '\\': l_sb.append("\\5c"); break;
        case '*': l_sb.append("\\2a"); break;
        case '(': l_sb.append("\\28"); break;
        case ')': l_sb.append("\\29"); break;
        case '\0': l_sb.append("\\00"); break;
        default: l_sb.append(l_c);
      }
    }
    return l_sb.toString();
  }

  //=========================================================================
  //== Static Methods - LDAP Attributes
  //=========================================================================

  /**
   * Sets LDAP attributes.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return <code>boolean</code> indicating whether the operation 
   * 	completed successfully.
   * @see #setStringParameterFromRequest
   * @see #setStringParameterFromRequestUsingRadioButton
   */
  public static boolean setLdapAttributes(HttpServletRequest p_req)
  {
    boolean l_success = false;
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      setStringParameterFromRequest(p_req, "groupMembers_LDAPName", Parameters.LDAP_GROUP_MEMBER_ATTR_NAME, l_context, REQUIRED_PARAM);
      setStringParameterFromRequest(p_req, "GroupDisplayname_LDAPName", Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME, l_context, REQUIRED_PARAM);
      setStringParameterFromRequest(p_req, "username_LDAPName", Parameters.LDAP_USERID_ATTRIBUTE_NAME, l_context, REQUIRED_PARAM);
      setStringParameterFromRequestUsingRadioButton(p_req, "uniqueID_LDAPName", "uniqueID_LDAPName_radio", Parameters.LDAP_UNIQUEID_ATTRIBUTE_NAME, l_context, REQUIRED_PARAM);
      setStringParameterFromRequest(p_req, "displayName_LDAPName", Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME, l_context, REQUIRED_PARAM);
      setStringParameterFromRequest(p_req, "emailAddress_LDAPName", Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME, l_context, OPTIONAL_PARAM);
      setStringParameterFromRequest(p_req, "memberOf_LDAPName", Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME, l_context, OPTIONAL_PARAM);
      setStringParameterFromRequest(p_req, "memberOfInclusiveFlag", Parameters.LDAP_MEMBEROF_INCLUSIVE_FLAG, l_context, OPTIONAL_PARAM);
      IntegerParameter l_param = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_SEARCH_TYPE);
      String l_newParamStringValue = ServletUtil.getStringParameter(p_req, "searchType", null);
      int l_newParamValue = l_newParamStringValue == null ? Parameters.LDAP_SEARCH_MODE_BEGINS_WITH : Integer.parseInt(l_newParamStringValue);
      int l_oldParamValue = l_param.getIntValue();
      if(l_newParamValue != l_oldParamValue)
        l_param.setIntValue(l_newParamValue, l_context);
      
      //set to true, commit
      l_success = true;
      l_context.commitContext();
      l_context = null;
    } finally
      {
        if (l_context != null)
          l_context.rollbackContext();
      }
    } catch (Exception l_ex)
      {
        //set to false, log and proceed
        l_success = false;
        XSSLog.logException(XSSLog.ERROR, "DirSvcAdminServlet.doUserConfig():792", l_ex);
      }

    return l_success;
  }

  //=========================================================================
  //== Static Methods - LDAP Domain
  //=========================================================================

  /**
   * Delete LDAP domain with name in the specified request.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return <code>boolean</code> indicating whether the operation 
   * 	completed successfully.
   */
  public static boolean doDeleteDomain(HttpServletRequest p_req) throws BridelinException
  {
    String l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();

    //the only method that's allowed to get a context for admin is getContextForAdmin...
    Context l_context = null;

  try
  {
  try
  {
   //get Context
   l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
   Domain l_domain = Domain.getDomain(l_domainName, l_context);
   Domain.delete(l_domain, l_context);

   //commit the db transaction
   l_context.commitContext();
   l_context = null;

   if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:254", "Domain " + l_domainName + " deleted."); 
   }
   finally
   {
    //attempt to rollback any remaining information
    if(l_context != null)
     l_context.rollbackContext();
   }
  }
  catch (BridelinException l_xe)
  {
    XSSLog.logException(XSSLog.ADMIN_ERROR, "LdapAdminHandler:280", l_xe);
    return false;
  }

  return true;
 }

  /**
   * Add or edit LDAP domain.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return l_message String containing any error or success messages
   * 	that should be displayed to the user.
   */
  public static String doProcessDomain(HttpServletRequest p_req) throws BridelinException
  {
    try
    {
      String l_action = "";
      String l_domainName = "";
      String l_domainDescription = "";
      String l_domainDN = "";
      String l_domainType = "";
  
      l_action = ServletUtil.getStringParameter(p_req, "action", "addNewDomain").trim();
      l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();
      l_domainDescription = ServletUtil.getStringParameter(p_req, "domainDescription", "").trim();
      l_domainDN = ServletUtil.getStringParameter(p_req, "domainDN", "").trim();
      l_domainType = ServletUtil.getStringParameter(p_req, "domainType", "").trim();
  
      if (l_domainName.equals("") || l_domainDN.equals(""))
      {
        return InternalAdminUtil.translateAdminString(p_req, "LDAP_DOMAIN_NEW_DOMAIN_FIELDS_REQUIRED");
      }
  
      if (l_action.equals("addNewDomain"))
      {
        return doAddDomain(p_req, l_domainName, l_domainDescription, l_domainDN, l_domainType);
      }
      else
      {
        return doEditDomain(p_req, l_domainName, l_domainDescription, l_domainDN, l_domainType);
      }
    }
    catch (BridelinException l_xe)
    {
      XSSLog.logException(XSSLog.ADMIN_ERROR, "LdapAdminHandler:289", "Error occurred processing domain add or edit", l_xe);
      throw l_xe;
    }
  }

  /**
   * Deletes all LDAP domains.
   * 
   * @param p_context The security context. 
   */
  protected static void deleteAllDomains(Context p_context) throws BridelinException
  {
    if (DirectoryServiceUtil.isLdapEnabledAndOn())
    {
      Domain [] l_domains = Domain.getAllDomains();
      for (int i = 0; i < l_domains.length; i++) Domain.delete(l_domains[i], p_context);
      p_context.commitContext();
      return;
    }
  }
  
  //=========================================================================
  //== Static Methods - LDAP User Templates and Directory Templates
  //=========================================================================

  /**
   * Prints the directory tree for an LDAP user template.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_dirCfg The <code>DirectoryTemplate</code> object.
   * @param p_selectedName The name of the currently selected directory template.
   * @param p_newUserTemplate The name of the currently selected LDAP user template.
   * @param p_msgBun The message bundle.
   * @return a <code>String</code> containing the directory tree.
   * @see #recursivePrintDirectoryTree
   */
  public static String printTemplateDirectoryTree( HttpServletRequest p_req,
                                       DirectoryTemplate p_dirCfg,
                                       String p_selectedName,
                                       String p_newUserTemplate,
                                       MessageBundle p_msgBun) throws BridelinException
  {
    //print root base directory
    //then, recurse and print directory templates
    return recursivePrintDirectoryTree(p_req, p_dirCfg, WEB_TREE_SPACE, p_selectedName,p_newUserTemplate,p_msgBun);
  }

  /**
   * Delete Directory Template with the specified name.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return <code>boolean</code> indicating whether the operation 
   * 	completed successfully.
   * @see #findDirectoryTemplate
   */
  public static boolean doDeleteDirectoryTemplate(HttpServletRequest p_req) throws BridelinException
  {
    String l_newUserTemplateName;
    String l_dirCfgName;
    String l_dirCfgPath;

    l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
    l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");

    boolean l_success = true;
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
      DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();
      DirectoryTemplate l_dirCfgToDelete = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);

      DirectoryTemplate l_parentDirectoryTemplate = l_dirCfgToDelete.getParent();

      l_parentDirectoryTemplate.deleteSubDirectoryTemplate(l_dirCfgToDelete, l_context);

      l_context.commitContext();
      l_context = null;

    
      } finally
      {
        if (l_context != null)
          l_context.rollbackContext();
      }
    } catch (BridelinException l_ex)
      {
        //On error, log and proceed
        l_success = false;
        XSSLog.logException(XSSLog.ERROR, "LdapAdminHandler.doDeleteDirectoryTemplate():906", l_ex);
      }
    if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:452", "Deleted directory template '"+l_dirCfgName+"' on user template '"+l_newUserTemplateName+"'."); 
      
    return l_success;
	
  }

  /**
   * Delete LDAP user template with the specified name.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return <code>boolean</code> indicating whether the operation 
   * 	completed successfully.
   */
  public static boolean doDeleteNewUserTemplate(HttpServletRequest p_req) throws BridelinException
  {
    String l_newUserTemplateName;

    l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    boolean l_success = true;
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      NewUserTemplate l_newUserTemplateToDelete = NewUserTemplate.find(l_newUserTemplateName, l_context);

      //admin cannot delete the default user template while other templates exist
      if (l_newUserTemplateToDelete.isDefault() && NewUserTemplate.getNewUserTemplates(l_context).length > 1)
      {
        return false;
      }

      //go ahead
      NewUserTemplate.delete(l_newUserTemplateToDelete, l_context);

      l_context.commitContext();
      l_context = null;
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (BridelinException l_ex)
    {
      //On error, log and proceed
      l_success = false;
      XSSLog.logException(XSSLog.ERROR, "DirSvcAdminServlet.doDeleteNewUserTemplate():1108", l_ex);
    }
    if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:474", "Deleted new user template '"+l_newUserTemplateName+"'."); 
    return l_success;
  }

  /**
   * Add or edit LDAP user template.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return l_message String containing any error or success messages
   * 	that should be displayed to the user.
   */
  public static String doProcessNewUserTemplate(HttpServletRequest p_req) throws BridelinException
  {
    String l_action = "";
    String l_newUserTemplateName = "";
    String l_name = "";
    String l_desc = "";
    String l_trash = "";
    boolean l_default = false;
    String l_defaultCheckbox = "";
    boolean l_formDataIsValid = true;
    boolean l_success = true;
    String l_message = "";

    String l_msg = "";
    Context l_context = null;

    l_action = ServletUtil.getStringParameter(p_req, "action", "").trim();
    l_newUserTemplateName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "newUserTemplate", ""));
    l_name = ServletUtil.getStringParameter(p_req, "name", "").trim();
    l_desc = ServletUtil.getStringParameter(p_req, "desc", "").trim();
    l_trash = ServletUtil.getStringParameter(p_req, "trash", "").trim();
    l_defaultCheckbox = ServletUtil.getStringParameter(p_req, "defaultCheckbox", "").trim();
    l_default = (l_defaultCheckbox.equals("on")) ? true : false;

    try
    {
    //get Context
    l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

    //if form data is valid so far, do this validation
    if (l_formDataIsValid && l_name.equals(""))
    {
      l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_NEWUSERTEMPLATE_ENTER_NAME");
      l_formDataIsValid = false;
    }

    //Now check to see there isn't a NewUserTemplate that already has this name
    NewUserTemplate l_existing = NewUserTemplate.find(l_name, l_context);

    NewUserTemplate l_toEdit = NewUserTemplate.find(l_newUserTemplateName, l_context);

    if (l_formDataIsValid && (l_existing != null) && !l_name.equals(l_newUserTemplateName))
    {
      //allow changing everything but the name
      l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_NEWUSERTEMPLATE_NAME_NOT_UNIQUE");
      l_formDataIsValid = false;
    }

    //if form data is valid so far, finish off by creating the LDAP user template
    if (l_formDataIsValid)
    {
      l_success = true;
      try
      {
        if(l_action.equals("addNewUserTemplate"))
        {
          NewUserTemplate l_justCreated = NewUserTemplate.create(l_name, l_desc, l_default, l_context);
          l_justCreated.setHomeDirectoryTemplate(DirectoryTemplate.createHomeDirectoryTemplate(l_name, l_context), l_context);
          l_justCreated.setTrash(l_trash, l_context);
        }
        else if(l_action.equals("editNewUserTemplate"))
        {
          l_toEdit.setName(l_name, l_context);
          l_toEdit.setDescription(l_desc, l_context);
          l_toEdit.setDefaultFlag(l_default, l_context);
          l_toEdit.setTrash(l_trash, l_context);
        }
      l_context.commitContext();

      //set context to null so it won't be rolled back below
      l_context = null;

      //otherwise exception is caught
      } catch (PlugInException l_ex)
      {
        //On error, log and proceed
        l_success = false;
        l_msg = "LdapAdminHandler.doProcessNewUserTemplate():542";
        XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
      }

      //set success message
      if (l_success)
      {
        if(l_action.equals("addNewUserTemplate"))
          l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_NEWUSERTEMPLATE_CREATED");
        else if(l_action.equals("editNewUserTemplate"))
          l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_NEWUSERTEMPLATE_MODIFIED");
      } else
      {
        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ERROR");
      }
    }
  } finally
    {
      if (l_context != null)
      {
        l_context.rollbackContext();
        l_context = null;
      }
    }
    
    if (XSSLog.m_bAdminTrace)
    {
      if(!l_name.equals(""))
         XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:557", "Added new user template '"+l_name+"'.");
      else
         XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:561", "Changes made to new user template '"+l_newUserTemplateName+"'.");
    }
      
    return l_message;
  }

  /**
   * Edit LDAP directory template information.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return l_message String containing any error or success messages
   * 	that should be displayed to the user.
   * @see #doAddDirectoryTemplate
   * @see #findDirectoryTemplate(DirectoryTemplate, String, Context)
   */
  public static String doProcessDirectoryTemplateInfo(HttpServletRequest p_req) throws BridelinException
  {
    String l_message = "";
    String l_isRootString = "";
    boolean l_isRoot = false;
    String l_newUserTemplateName = "";
    String l_dirCfgName = "";
    String l_dirCfgPath = "";
    String l_newName = "";
    String l_dirNewCfgPath = "";
    boolean l_formDataIsValid = true;
    boolean l_success = true;
    String l_msg = "";
    String l_errorMessage = null;
    Context l_context = null;

    l_isRootString = ServletUtil.getStringParameter(p_req, "isroot", "").trim();
    l_isRoot = (l_isRootString.equals("true")) ? true : false;
    l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
    l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
    l_newName = ServletUtil.getStringParameter(p_req, "newName", "").trim();
    l_dirNewCfgPath = ServletUtil.getStringParameter(p_req, "dirNewCfgPath", "");

    try
    {
    //get Context
    l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

    //if form data is valid so far, do this validation
    if (l_formDataIsValid && l_newName.equals("") && !l_isRoot)
    {
      l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORYTEMPLATE_ENTER_NAME");
      l_formDataIsValid = false;
    }

    //if form data is valid so far, finish off by renaming the directory template
    if (l_formDataIsValid)
    {
      l_success = true;
      DirectoryTemplate l_parent;

      try
      {
        NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
        DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();

        //find the directory config being edited
        DirectoryTemplate l_dirCfgToEdit = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);

        if (l_dirCfgToEdit != null)
        {
          l_parent = l_dirCfgToEdit.getParent();
          if(l_parent == null)
            l_parent = l_rootCfg;

          if(l_parent.getSubDirectoryTemplate(l_newName, l_context) == null)
            l_dirCfgToEdit.setName(l_newName, l_context);
          else
          {
            l_success = false;
            l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DUPLICATE_DIRECTORY_ERROR");
          }
        }

        l_context.commitContext();

        //set context to null so it won't be rolled back below
        l_context = null;

      //otherwise exception is caught
      } catch (PlugInException l_ex)
      {
        l_success = false;
        l_msg = "DirSvcAdminServlet.doProcessDirectoryTemplateInfo():1167";
        XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
      }

      //set success message and action - action stays the same
      if (l_success)
      {
        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORYTEMPLATE_MODIFIED");
      }
      else if (l_message=="")
      {
        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ERROR");
      }
    }

  } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
    if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:619", "Changes made to directory template '"+l_dirCfgName+"' on user template '"+l_newUserTemplateName+"'."); 
    return l_message;
  }

  /**
   * Add Directory Template to LDAP user template.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return l_message String containing any error or success messages
   * 	that should be displayed to the user.
   * @see #findDirectoryTemplate(DirectoryTemplate, String, Context)
   */
  public static String doAddDirectoryTemplate(HttpServletRequest p_req) throws BridelinException
  {
    String l_message = "";
    String l_newUserTemplateName = "";
    String l_parentDirectoryTemplateName = "";
    String l_dirCfgPath = "";
    String l_newSubDirName = "";
    boolean l_formDataIsValid = true;
    boolean l_success = true;
    String l_msg = "";
    Context l_context = null;

    l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "").trim();
    l_parentDirectoryTemplateName = ServletUtil.getStringParameter(p_req, "parentDirectoryTemplateName", "").trim();
    l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "").trim();
    l_newSubDirName = ServletUtil.getStringParameter(p_req, "newSubDirName", "").trim();

    try
    {
    //get Context
    l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

    //if form data is valid so far, do this validation
    if (l_formDataIsValid && l_newSubDirName.equals(""))
    {
      l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ENTER_SUBDIR_NAME");
      l_formDataIsValid = false;
    }

    //if form data is valid so far, finish off by creating the subdirectory template to parent template
    if (l_formDataIsValid)
    {
      l_success = true;
      DirectoryTemplate l_parent;
      try
      {
        NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
        DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();

        l_parent = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);

        if(l_parent == null)
        {
          throw new StorageServerException("Could not find sub directory template '" + l_parentDirectoryTemplateName + "' in Template " + l_rootCfg.getName(), l_context);
        }

        if(l_parent.getSubDirectoryTemplate(l_newSubDirName, l_context) == null)
        {
          l_parent.addDirectoryTemplate(l_newSubDirName, l_context);
        }
        else
        {
          l_success = false;
          l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DUPLICATE_DIRECTORY_ERROR");
        }

        l_context.commitContext();

        //set context to null so it won't be rolled back below
        l_context = null;

      //otherwise exception is caught
      } catch (PlugInException l_ex)
      {
        l_success = false;
        l_msg = "DirSvcAdminServlet.doAddDirectoryTemplate():1167";
        XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
      }

      //set success message and action - action stays the same
      if (l_success)
      {
        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORY_ADD_SUCSESS");
      }
      else if (l_message=="")
      {
        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ERROR");
      }
    }
  } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
    if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:671", "Added directory template to '"+l_parentDirectoryTemplateName+"' on new user template '"+l_newUserTemplateName+"'."); 
    return l_message;
  }

  /**
   * Processes LDAP directory template ACL.
   *
   * It works as follows:
   *
   * The request carries one parameter per permission setting of each
   * permission owner.  Each key looks like this:  ACLCFG##123##read.
   * The first item before two hashes is the key constant, the second one
   * after two hashes is owner id and after that is permission name.
   *
   * Using the permission owner id, get the PermissionsTemplate object and
   * update it accordingly.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return the method result.
   * @see #findDirectoryTemplate(DirectoryTemplate, String, Context)
   */
  public static boolean doProcessDirectoryTemplateACL(HttpServletRequest p_req) throws BridelinException
  {
    String l_action = ServletUtil.getStringParameter(p_req, "action", "").trim();
    int l_type = ServletUtil.getIntParameter(p_req, "type", -1);

    String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    String l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
    String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
    boolean l_success = true;

    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //find folder info
      NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
      DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();
      DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

      //needed objects use to go thru form parameters
      PermissionsTemplate l_aclCfg = null;

      String l_firstToken = null;
      String l_paramName = null;
      String l_permissionType = null;
      String l_permissionSettingString = null;
      String l_principalID = null;
      StringTokenizer l_tokenizer = null;

      Enumeration   l_reqParamNames;
      Hashtable        l_hash = new Hashtable(10);

      l_reqParamNames = p_req.getParameterNames();

      //traverse thru request to find related fields and set parameters
      while (l_reqParamNames.hasMoreElements())
      {
        l_paramName = (String)l_reqParamNames.nextElement();

        //if this field belongs to permission owner...
        if (l_paramName.startsWith("ACLCFG"))
        {
          //format is following...
          //ACLCFG##OWNER_ID##PERMISSION_TYPE(i.e. DELETE)
          l_tokenizer = new StringTokenizer(l_paramName, "##", false);

          l_firstToken = l_tokenizer.nextToken();
          l_principalID = l_tokenizer.nextToken();
          l_permissionType = l_tokenizer.nextToken();

          //the value of the field is Y or N
          l_permissionSettingString = p_req.getParameter(l_paramName);

          boolean l_permissionSetting;
          if (l_permissionSettingString.equals("Y"))
          {
            l_permissionSetting = true;
          } else
          {
            l_permissionSetting = false;
          }

          if(l_permissionType.equals("read"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setRead(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("write"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setWrite(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("delete"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setDelete(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("permission"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setPermission(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("childInheritRead"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritRead(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("childInheritWrite"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritWrite(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("childInheritDelete"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritDelete(l_permissionSetting, l_context);
          } else if(l_permissionType.equals("childInheritPermission"))
          {
            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritPermission(l_permissionSetting, l_context);
          }
        }
      }

      //commit the db transaction
      l_context.commitContext();
      l_context = null;
    } finally
      {
        if (l_context != null)
          l_context.rollbackContext();
      }
    } catch (BridelinException l_ex)
      {
        //If an exception is caught log it and proceed
        l_success = false;
        XSSLog.logException(XSSLog.ERROR, "LdapAdminHandler:780 ", l_ex);
      }

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:778", "Processed permissions templates on directory template'"+l_dirCfgName+"' on new user template '"+l_newUserTemplateName+"'."); 
    return l_success;
  }

  /**
   * Searches for LDAP principals (user or group), given the search criteria.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @return <code>Principals</code> object array.
   * @see com.bridelin.security.api.PrincipalManager#searchForPrincipals
   */
  public static Principal[] doSearchPrincipals(HttpServletRequest p_req) throws PlugInException
  {
    String l_searchContext = ServletUtil.getStringParameter(p_req, "searchContext", "").trim();
    String l_newUserTemplate = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    int l_dirCfgID = ServletUtil.getIntParameter(p_req, "dirCfgID", -1);
    String l_searchBy = ServletUtil.getStringParameter(p_req, "searchBy", "").trim();
    String l_searchString = ServletUtil.getStringParameter(p_req, "searchString", "").trim();
    String l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();

    Principal[] l_searchResults = null;

    try
    {
      if(l_searchBy.equals("username"))
      {
        l_searchResults = PrincipalManager.searchForPrincipals(l_searchString, "", l_domainName, PrincipalManager.PRINCIPAL_SEARCH_UNLIMITED_RESULTS).getPrincipals();
      } else if(l_searchBy.equals("name"))
      {
        l_searchResults = PrincipalManager.searchForPrincipals("", l_searchString, l_domainName, PrincipalManager.PRINCIPAL_SEARCH_UNLIMITED_RESULTS).getPrincipals();
      }

      if(l_searchResults == null)
        l_searchResults = new Principal[0];

    } catch (Exception l_ex)
    {
      String l_msg = "DirSvcAdminServlet.doSearchPrincipals():1389";
      XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
      throw new PlugInException(l_msg, l_ex);
    }

    return l_searchResults;
  }

  /**
   * Selects LDAP principals to add to folder properties panel.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see #findDirectoryTemplate(DirectoryTemplate, String, Context)
   */
  public static void doSelectPrincipals(HttpServletRequest p_req) throws BridelinException
  {
    //get Context
    Context l_context = null;

    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      String l_searchContext = ServletUtil.getStringParameter(p_req, "searchContext", "").trim();
      String l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
      String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
      String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");

      //find folder info
      NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
      DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();
      DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

      //needed objects use to go thru form parameters
      Enumeration l_paramNames = p_req.getParameterNames();
      String l_name=null;
      String l_principalID=null;
      String l_isThisAceUsed="off";

      while(l_paramNames.hasMoreElements())
      {
        l_name = (String)l_paramNames.nextElement();

        //use 'includeuser' to determine the permission owner that be included
        if(l_name.startsWith("userid"))
        {
          int j = Integer.parseInt(l_name.substring(6));

          l_isThisAceUsed = ServletUtil.getStringParameter(p_req, "includeuser" + j, "off");

          //if admin has checked this one, go with it
          if (l_isThisAceUsed.equals("on"))
          {
            l_principalID = p_req.getParameter(l_name);

            //If acl configuration is there already, leave it alone
            if(l_dirCfg.getPermissionsTemplate(l_principalID, l_context) == null)
            {
              //add a permissions template with all permissions off
              l_dirCfg.addPermissionsTemplate(l_principalID, false, false, false, false, false, false, false, false, l_context);
            }
          }
        }
      }

      //commit the db transaction
      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  }

  //=========================================================================
  //== Static Methods - Principals
  //=========================================================================
  /**
   * Deletes the permissions templates of the principals selected in the
   * request from the directory template.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see #findDirectoryTemplate(DirectoryTemplate, String, Context)
   */
  public static void deletePermissionsTemplates(HttpServletRequest p_req) throws BridelinException
  {
    String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    String l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
    String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
      DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();
      DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

      //needed objects use to go thru form parameters
      PermissionsTemplate l_aclCfg = null;

      Enumeration   l_paramNames = p_req.getParameterNames();
      String        l_name=null;
      String        l_principalID=null;

      while(l_paramNames.hasMoreElements()) {
        l_name = (String)l_paramNames.nextElement();
        if(l_name.startsWith("##deleteACLForPrincipal##"))
        {
          l_principalID = p_req.getParameter(l_name);
          l_aclCfg = l_dirCfg.getPermissionsTemplate(l_principalID, l_context);
          if(l_aclCfg != null)
          {
            l_dirCfg.deletePermissionsTemplate(l_aclCfg, l_context);
          }
        }
      }

      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
	  String l_msg = "DirSvcAdminServlet.deletePermissionsTemplates():1389";
      XSSLog.logException(XSSLog.ERROR, l_msg, l_ex);
      throw new PlugInException(l_msg, l_ex);
    }
  }

  //=========================================================================
  //==  LDAP server
  //=========================================================================
  /**
   * Adds a single LDAP server to the server list.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#addServer
   */
  public static void addLdapServer(HttpServletRequest p_req) throws BridelinException
  {
    Context l_context = null;

    try
    {
    try
    {
      //get Context
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //config form parameters to grab
      String l_ldapServerNameIp = "";
      int l_ldapServerPort = -1;
      boolean l_ldapServerSSL = false;
      String l_ldapServerSSLString = "";

      //grab form parameters
      l_ldapServerNameIp = ServletUtil.getStringParameter(p_req, "ldapServerNameIp", "").trim();
      l_ldapServerPort = ServletUtil.getIntParameter(p_req, "ldapServerPort", -1);
      l_ldapServerSSLString = ServletUtil.getStringParameter(p_req, "ldapServerSSL", "");

      l_ldapServerSSL = false;
      if(l_ldapServerSSLString.equalsIgnoreCase("true"))
        l_ldapServerSSL = true;

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler.addLdapServer():113", "Form Data: ldapServerNameIp: " + l_ldapServerNameIp + " ldapServerPort: " + l_ldapServerPort + " ldapServerSSL: " + l_ldapServerSSL);

      //set the validity of input data to true
      boolean l_formDataValid = true;

      //IF data input is valid so far perform further validations on it...

      //If the server name is blank...
      if(l_formDataValid && l_ldapServerNameIp.equals(""))
      {
        throw new AdminInputException("LdapAdminHandler:891", "ERR_MSG_NO_SERVER", l_context);
      }

      //if the server port is not a number...
      if(l_formDataValid && (l_ldapServerPort == -1))
      {
        throw new AdminInputException("LdapAdminHandler:893", "ERR_MSG_PORT_NOT_NUM", l_context);
      }

      //If the server already exists...
      if(l_formDataValid && (LdapServerManager.findServer(l_ldapServerNameIp, l_ldapServerPort, l_ldapServerSSL, l_context) != null))
      {
        //Return an error string and leave the form data invalid
        throw new AdminInputException("LdapAdminHandler:896", "ERR_MSG_SERVER_EXISTS", l_context);
      }

      //if any form data is invalid send an exception back
      if(!l_formDataValid)
      {
        throw new AdminInputException("LdapAdminHandler:899", "ERR_MSG_DATA_INVALID", l_context);
      }

      //until this point all form parameters are validated...

      //now all form parameters are accepted go for adding a server
      LdapServerManager.addServer(l_ldapServerNameIp, l_ldapServerPort, l_ldapServerSSL, l_context);

      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if(l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof BridelinException)
        throw (BridelinException) l_ex;
      else
        throw new InternalException("LdapAdminHandler:914", l_ex);
    }
  }

  /**
   * Edits the attributes of a single LDAP server.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#findServer
   * @see com.bridelin.storageServer.api.directoryService.LdapServer#setName
   * @see com.bridelin.storageServer.api.directoryService.LdapServer#setPort
   * @see com.bridelin.storageServer.api.directoryService.LdapServer#setSSL
   */
  public static void editLdapServer(HttpServletRequest p_req) throws InternalException, AdminInputException
  {
    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //grab form parameters
      String l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "").trim();
      int l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
      String l_serverSSLString = ServletUtil.getStringParameter(p_req, "serverSSL", "false");
      boolean l_isServerSSL = l_serverSSLString.equals("true");
      LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isServerSSL, l_context);

      if (l_ldapServer == null)
      {
        throw new InternalException("LdapAdminHandler.editLdapServer():147  Cannot find ldap server with name: " + l_serverName + " port: " + l_serverPort);
      }

      String l_newServerName = ServletUtil.getStringParameter(p_req, "newServerName", "").trim();
      int l_newServerPort = ServletUtil.getIntParameter(p_req, "newServerPort", -1);
      String l_newServerSSLString = ServletUtil.getStringParameter(p_req, "newServerSSL", "false");
      boolean l_newServerSSL = l_newServerSSLString.equals("true");

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler.editLdapServer():113", "Form Data: serverName: " + l_serverName + " serverPort: " + l_serverPort + " newServerName: " + l_newServerName + " newServerPort: " + l_newServerPort + " newServerSSL: " + l_newServerSSL);

      //if the server name is blank
      if( l_newServerName.equals(""))
      {
        //throw an exception
        throw new AdminInputException("LdapAdminHandler:957", "ERR_MSG_NO_SERVER", l_context);
      }

      //if the server port is not a number
      if (l_newServerPort == -1)
      {
        //throw an exception
        throw new AdminInputException("LdapAdminHandler:999", "ERR_MSG_PORT_NOT_NUM", l_context);
      }

      //need to make sure the name doesn't already exist host and port
      if( (!l_newServerName.equalsIgnoreCase(l_serverName)) || (l_newServerPort != l_serverPort) || (l_newServerSSL != l_isServerSSL))
      {
        if( LdapServerManager.findServer(l_newServerName, l_newServerPort,l_newServerSSL, l_context) != null)
        {
          throw new AdminInputException("LdapAdminHandler:970", "ERR_MSG_SERVER_EXISTS", l_context);
        }
      }

      //if form data is still valid at this point, do the update...
      if (!l_newServerName.equalsIgnoreCase(l_serverName))
      {
        l_ldapServer.setName(l_newServerName, l_context);
      }

      if (l_newServerPort != l_serverPort)
      {
        l_ldapServer.setPort(l_newServerPort, l_context);
      }

      if (l_newServerSSL != l_isServerSSL)
      {
        l_ldapServer.setSSL(l_newServerSSL, l_context);
      }

      CacheMaster.setReloadLdapCaches(l_context);

      l_context.commitContext();

      //set context to null so it won't be rolled back below
      l_context = null;
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof InternalException)
        throw (InternalException) l_ex;
      else
      throw new InternalException("LdapAdminHandler.editLdapServer():109", l_ex);
    }
  }

  /**
   * Deletes a LDAP server given the host and the port.
   *
   * The method grabs the form parameters (ldap host, ldap port, SSL flag) from the request,
   * looks up the server and deletes it. If the server cannot be found or the deletion
   * fails an <code>InternalException</code> is thrown.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#findServer
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#deleteServer
   */
  public static void deleteLdapServer(HttpServletRequest p_req) throws InternalException
  {
    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //used to hold form parameters
      //this will be assigned to the existing parameters passed in from the form
      String l_serverName = "";
      String l_serverSSLString = "";
      int l_serverPort = -1;
      boolean l_isSSL = false;

      l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "");
      l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
      l_serverSSLString = ServletUtil.getStringParameter(p_req, "isSSL", "false");
      l_isSSL = l_serverSSLString.equals("true");

      LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isSSL, l_context);

      //if form data valid so deal with it
      if(l_ldapServer == null)
      {
        throw new InternalException("LdapAdminHandler.deleteLdapServer():229 Cannot find ldap server with name: " + l_serverName + " port: " + l_serverPort);
      }

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler.deleteLdapServer():234", "serverName: " + l_ldapServer.getName() + " serverPort: " + l_ldapServer.getPort());

      //now all set to go it's time to do the work and delete the server
      LdapServerManager.deleteServer(l_ldapServer, l_context);

      l_context.commitContext();

      //set context to null so it won't be rolled back below
      l_context = null;
    }
    finally
    {
      if(l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof InternalException)
        throw (InternalException) l_ex;
      else
        throw new InternalException("LdapAdminHandler.deleteLdapServer():287", l_ex);
    }
  }

  /**
   * Moves an LDAP server up or down one position in the server list.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @see #moveServerUp
   * @see #moveServerDown
   */
  public static void changeServerSequence(HttpServletRequest p_req) throws InternalException
  {
    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //used to hold form parameters
      //this will be assigned to the existing parameters passed in from the form
      String l_serverName = "";
      int l_serverPort = -1;
      String l_serverSSLString = "";
      boolean l_isServerSSL = false;
      String l_direction = "";

      //grab form parameters
      l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "").trim();
      l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
      l_serverSSLString = ServletUtil.getStringParameter(p_req, "isSSL", "false");
      l_isServerSSL = l_serverSSLString.equals("true");
      l_direction = ServletUtil.getStringParameter(p_req, "direction", "").trim();

      //need to grab ldap server from db
      LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isServerSSL, l_context);

      //if form data valid so deal with it
      if(l_ldapServer == null)
      {
        //cannot find ldap server component in database
        throw new InternalException("LdapAdminHandler.changeServerSequence():261  Cannot find ldap server with name: " + l_serverName + " port: " + l_serverPort);
      }

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler.changeServerSequence():264", "serverName: " + l_serverName + " serverPort: " + l_serverPort + " direction: " + l_direction);

      if (l_direction.equals("up"))
      {
        moveServerUp(l_ldapServer, l_context);
      }
      else if (l_direction.equals("down"))
      {
        moveServerDown(l_ldapServer, l_context);
      }

      l_context.commitContext();
      l_context = null;
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof InternalException)
        throw (InternalException) l_ex;
      else
        throw new InternalException("LdapAdminHandler:287", l_ex);
    }
  }

  /**
   * Sets an LDAP server as the default server of a server group.
   *
   * @param p_req  The <code>HttpServletRequest</code> object.
   *
   * @see  com.bridelin.storageServer.api.directoryService.LdapServerManager#setDefaultServer
   */
  public static void setDefaultServer(HttpServletRequest p_req)  throws InternalException
  {
    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //used to hold form parameters
      //this will be assigned to the existing parameters passed in from the form
      String l_serverName = "";
      int l_serverPort = -1;
      String l_serverSSLString = "";
      boolean l_isServerSSL = false;

      //grab existing parameters from the form
      l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "");
      l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
      l_serverSSLString = ServletUtil.getStringParameter(p_req, "isSSL", "false");
      l_isServerSSL = l_serverSSLString.equals("true");

      //get the ldap server with the name and port
      LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isServerSSL, l_context);
      String l_serverGroupName = ServletUtil.getStringParameter(p_req, "serverGroup", "default");

      //if the server doesn't exist in db then throw an exception
      if(l_ldapServer == null)
      {
        throw new InternalException("LdapAdminHandler.changeServerSequence():261  Cannot find ldap server with name: " + l_serverName + " port: " + l_serverPort + (l_isServerSSL?"":" not") + " using SSL");
      }

      ServerGroup l_group = ServerGroup.find(l_serverGroupName, l_context);

      //now go for setting the default from the ldap group and update db accordingly
      LdapServerManager.setDefaultServer(l_ldapServer, l_group, l_context);

      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof InternalException)
        throw (InternalException) l_ex;
      else
        throw new InternalException("LdapAdminHandler.activateServer():287", l_ex);
    }
  }

  /**
   * Edits LDAP Failover parameters.
   *
   * This method updates the failover max attempts and failover sleep interval
   * parameters, if they have changed.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   */
  public static void updateFailoverParams(HttpServletRequest p_req) throws InternalException
  {
    //get Context
    Context l_context = null;

    try
    {
    try
    {
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //grab form parameters
      int l_failoverMaxAttempts = ServletUtil.getIntParameter(p_req, "failoverMaxAttempts", -1);
      int l_failoverSleepInterval = ServletUtil.getIntParameter(p_req, "failoverSleepInterval", -1);

      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:1179", "Form Data:  failoverMaxAttempts: " + l_failoverMaxAttempts + " failoverSleepInterval: " + l_failoverSleepInterval);

      //set the validity of input data to true
      boolean l_formDataValid = true;

      //IF data input is valid so far perform further validations on it...
      if(l_formDataValid && l_failoverMaxAttempts == -1)
      {
        throw new AdminInputException("LdapAdminHandler:1194", "ERR_MSG_MAX_RETTIES_NOT_NUM", l_context);
      }

      //if the failover sleep interval is not entered or not number
      if(l_formDataValid && l_failoverSleepInterval == -1)
      {
        throw new AdminInputException("LdapAdminHandler:1195", "ERR_MSG_SLEEP_INTERVAL_NOT_NUM", l_context);
      }

      //now all form parameters are accepted...
      if (l_failoverMaxAttempts != Parameters.getLdapMaxAttempts())
      {
        // need to load the configuration parameter and set the the new value
        ((IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_MAX_ATTEMPTS)).setIntValue(l_failoverMaxAttempts,l_context);
        CacheMaster.setReloadLdapCaches(l_context);
      }
      if (l_failoverSleepInterval != Parameters.getLdapSleepSeconds())
      {
        // need to load the configuration parameter and set the the new value
        ((IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_SLEEP_SECONDS)).setIntValue(l_failoverSleepInterval,l_context);
        CacheMaster.setReloadLdapCaches(l_context);
      }

      l_context.commitContext();

      //set context to null so it won't be rolled back below
      l_context = null;
    }
    finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
  } catch (Exception l_ex)
    {
      if (l_ex instanceof InternalException)
        throw (InternalException) l_ex;
      else
      throw new InternalException("LdapAdminHandler.updateFailoverParams():109", l_ex);
    }
  }


  /**
   * Show the table which is for inputing required parameters to config Active Directory.
   *
   * @param p_req  The <code>HttpServletRequest</code> object.
   * @param p_res  The <code>HttpServletResponse</code> object.
   * @param p_serverURL  The LDAP servers URL.
   * @param p_serverPort  The LDAP servers Port.
   * @param p_useSSL A boolean value indicating if this directory service uses SSL.
   * @param p_appUserDN  The LDAP servers Distinguished Name.
   * @param p_forestRootDomain  The LDAP servers forest Root Domain.
   * @param p_msg  If an error occurs this string will be the body of the error message.
   *
   * @see  InternalAdminUtil#showPage
   */
  public static void showActiveDirectoryInputPage(HttpServletRequest p_req,
                                                  HttpServletResponse p_res,
                                                  String p_serverURL,
                                                  String p_serverPort,
                                                  boolean p_useSSL,
                                                  String p_appUserDN,
                                                  String p_forestRootDomain,
                                                  String p_msg)
  {
    HashMap                         l_attributes = new HashMap();

    l_attributes.put("msg", InternalAdminUtil.translateAdminString(p_req, p_msg));
    l_attributes.put("serverurl", p_serverURL);
    l_attributes.put("serverport", p_serverPort);
    l_attributes.put("sslflag", p_useSSL ? "Y" : "N");
    l_attributes.put("appuserdn", p_appUserDN);
    l_attributes.put("domaindn", p_forestRootDomain);

    InternalAdminUtil.showPage(p_res, l_attributes, "usermodel_wizard_activedirectory.jsp");
  }

  /**
   * Show the table which is for inputing required parameters to config Other Ldap server
   * which isn't active directory.
   *
   * @param p_req  The <code>HttpServletRequest</code> object.
   * @param p_res  The <code>HttpServletResponse</code> object.
   * @param p_serverURL  The LDAP servers URL.
   * @param p_serverPort  The LDAP servers Port.
   * @param p_useSSL A boolean value indicating if this directory service uses SSL.
   * @param p_appUserDN  The LDAP servers Distinguished Name.
   * @param p_defaultUserDomain  The default user domain.
   * @param p_msg  If an error occurs this string will be the body of the error message.
   *
   * @see  InternalAdminUtil#showPage
   */
  public static void showOtherLdapInputPage(HttpServletRequest p_req,
                                            HttpServletResponse p_res,
                                            String p_serverURL,
                                            String p_serverPort,
                                            boolean p_useSSL,
                                            String p_appUserDN,
                                            String p_defaultUserDomain,
                                            String p_msg)
  {
    HashMap                         l_attributes = new HashMap();

    l_attributes.put("msg", InternalAdminUtil.translateAdminString(p_req, p_msg));
    l_attributes.put("serverurl", p_serverURL);
    l_attributes.put("serverport", p_serverPort);
    l_attributes.put("sslflag", p_useSSL?"Y":"N");
    l_attributes.put("appuserdn", p_appUserDN);
    l_attributes.put("domaindn", p_defaultUserDomain);

    InternalAdminUtil.showPage(p_res, l_attributes, "usermodel_wizard_otherldap.jsp");
  }

  /**
   * Gets LDAP server configuration parameters
   * Used in the final confirmation screen of the ldap wizard.
   *
   * @param p_context The security context.
   * @param p_msgBun The message bundle.
   */
  public static String getLdapServerParams(Context p_context,
       									   MessageBundle p_msgBun)
  {
    StringBuffer l_buffer = new StringBuffer("");
    String l_newLine = "<br>";

    l_buffer.append(p_msgBun.getString("USERS"));
    l_buffer.append("<ul>");
    l_buffer.append(p_msgBun.getString("USER_CLASS"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapUserObjectClass());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_ID_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapAttributeNameForUserid());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_DISPLAYNAME_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapAttributeNameForUserDisplayName());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_EMAIL_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapAttributeNameForUserEmail());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_UNIQUE_VALUE_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapUniqueValueAttributeName());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_MEMBEROF_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapAttributeNameForMembersOf());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("USER_MEMBEROF_INCLUSIVE"));
    l_buffer.append("="); l_buffer.append(Parameters.isLdapMemberOfInclusive()?p_msgBun.getString("YES"):p_msgBun.getString("NO"));
    l_buffer.append(l_newLine);

    l_buffer.append("</ul>");

    l_buffer.append(p_msgBun.getString("GROUPS"));
    l_buffer.append("<ul>");
    l_buffer.append(p_msgBun.getString("GROUP_CLASS"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapGroupObjectClass());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("GROUP_MEMBER_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapGroupMemberAttrName());
    l_buffer.append(l_newLine);
    l_buffer.append(p_msgBun.getString("GROUP_DISPLAY_NAME_ATTRIBUTE"));
    l_buffer.append("="); l_buffer.append(Parameters.getLdapGroupDisplayNameAttrName());
    l_buffer.append(l_newLine);
    l_buffer.append("</ul>");

    return l_buffer.toString();
  
  }

  //=========================================================================
  //== Utility functions
  //=========================================================================
  /**
   * For constructing recursive tree, print current level of tree structure
   * for the specified directory template. Called recursively to traverse through
   * the directory templates.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_dirCfg The <code>DirectoryTemplate</code> object.
   * @param p_space Spacing to indent subdirectory templates of this parent with.
   * @param p_selectedName Name of currently selected dirctory template.
   * @param p_newUserTemplate Name of currently selected LDAP user template.
   * @param p_msgBun The message bundle.
   * @return a <code>String</code> object containing a portion of the directory tree.
   * @see #getDirectoryTemplateFullPath
   * @see #recursivePrintDirectoryTree
   */
  private static String recursivePrintDirectoryTree (HttpServletRequest p_req,
                                                     DirectoryTemplate p_dirCfg,
                                                     String p_space,
                                                     String p_selectedName,
                                                     String p_newUserTemplate,
                                                     MessageBundle p_msgBun) throws BridelinException
  {
    StringBuffer l_sbuff = new StringBuffer();
    String l_hrefBeginning;
    String l_imageLink;
    String l_path;
    String l_space;
    Context l_context = null;

    try
    {
      //get Context
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //print current level and recurse if not at the bottom
      l_path = ServletUtil.string2HttpSafe(getDirectoryTemplateFullPath(p_dirCfg));

      l_hrefBeginning = "<a href=\"xyc_dirCfg.jsp?action=printDirectoryTemplatePage&newUserTemplate="+p_newUserTemplate+"&dirCfgName="+ServletUtil.string2HttpSafe(p_dirCfg.getName())+"&dirCfgPath="+l_path+"\">";
      l_imageLink = "<img border=\"0\" src=\"images" + "/folder.gif\">";

      //redirect href
      String l_dirCfgPath =  ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
      String l_newName = ServletUtil.getStringParameter(p_req, "newName", "");

      if(!l_newName.equals(""))
      {
        int l_start = l_dirCfgPath.lastIndexOf("/");
        if(l_start != -1)
          l_dirCfgPath = l_dirCfgPath.substring(0, l_start) + "/" + l_newName;
      }

      l_sbuff.append(p_space); //spacing

      //If name,path = selected name and path then don't add href
      //EXCEPT
      //If selected directory is blank and p_dirCfg is at home
      if(p_dirCfg.getName().equals(p_selectedName) && l_path.equals(l_dirCfgPath) && !(l_dirCfgPath.equals("") && p_dirCfg.isHome()))
      {
        //don't add link
        l_sbuff.append(l_imageLink);
      } else
      {
        //add link
        l_sbuff.append(l_hrefBeginning);
        l_sbuff.append(l_imageLink);
        l_sbuff.append("</a>");
      }

      l_sbuff.append("&nbsp;&nbsp;");

      String l_directoryTemplateName = "'" + p_dirCfg.getName() + "'";

      if(p_dirCfg.isHome())
      {
        l_directoryTemplateName = p_msgBun.getString("HOME_DIRECTORY");
      }

      //If name,path = selected name and path then add in bold
      if ( (p_dirCfg.getName().equals(p_selectedName) && l_path.equals(l_dirCfgPath)) ||
          (l_dirCfgPath.equals("") && p_dirCfg.isHome()) )
      {
        //selected so don't add link
        l_sbuff.append("<b>");
        l_sbuff.append(l_directoryTemplateName);
        l_sbuff.append("</b>");
      } else
      {
        //not selected so add link
        l_sbuff.append(l_hrefBeginning);
        l_sbuff.append(l_directoryTemplateName);
        l_sbuff.append("</a>");
      }

      l_sbuff.append("<br>");

      //add subdirectory templates if this is the parent directory template being displayed
      l_space = p_space + WEB_TREE_SPACE;
  
      //find current directory template
      DirectoryTemplate[] l_subDirs = p_dirCfg.getSubDirectoryTemplates(l_context);
      for(int i=0; i<l_subDirs.length; i++)
      {
        l_sbuff.append(recursivePrintDirectoryTree(p_req, l_subDirs[i],l_space, p_selectedName,p_newUserTemplate,p_msgBun));
      }

      l_context.commitContext();
      l_context = null;
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }
    return l_sbuff.toString();
  }


  //=========================================================================
  //== Private Static Methods - LDAP Attributes
  //=========================================================================
  /**
   * This method gets an attribute from the request object and compares its
   * value with the current attribute value. If the values are different updates
   * the value in the database with the new value.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_requestParameterName Name of the parameters contained in the request. referenced by <code>HttpServletRequest</code>.
   * @param p_parameterID Name/id of the parameter whose values be checked.
   * @param p_context Bridelin API context.
   * @param p_isRequired If this is a required parameter, if the user hasn't entered a value, an error will be sent back to the browser.
   */
  private static void setStringParameterFromRequest(HttpServletRequest p_req,
                                                    String p_requestParameterName,
                                                    int p_parameterID,
                                                    Context p_context,
                                                    boolean p_isRequired)
    throws BridelinException
  {
    String l_newValue = ServletUtil.getStringParameter(p_req, p_requestParameterName, "").trim();
    // if this value is required and the user has not filled it in
    if (p_isRequired && l_newValue.equals(""))
    {
      throw new AdminInputException("AdminReqHandler:938", "LDAP_ERROR_EMPTY_REQUIRED_FIELD", p_context);
    }
    Parameter l_param = Parameters.getGlobalParameter(p_parameterID);
    String l_oldValue = l_param.getValue();
    if(!l_newValue.equals(l_oldValue))
      l_param.setParameterValue(l_newValue, p_context);
  }

  /**
   * This method gets an attribute from a 'radio button' request parameter and updates the
   * parameter with the value selected in the 'radio button'. If no radio button value was
   * sent, the value of the plain request parameter is used instead.
   *
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_requestParameterName Name of the parameters contained in the request. referenced by <code>HttpServletRequest</code>.
   * @param p_radioParameterName Name of the radio button ex. "uniqueID_LDAPName_radio"
   * @param p_parameterID Name/id of the parameter whose values be checked.
   * @param p_context Bridelin API context.
   * @param p_isRequired If this is a required parameter, if the user hasn't entered a value, an error will be sent back to the browser.
   */
  private static void setStringParameterFromRequestUsingRadioButton(HttpServletRequest p_req,
                                                    String p_requestParameterName,
                                                    String p_radioParameterName,
                                                    int p_parameterID,
                                                    Context p_context,
                                                    boolean p_isRequired)
    throws BridelinException
  {
    String l_radioValue = ServletUtil.getStringParameter(p_req, p_radioParameterName, "").trim();
    String l_newValue = l_radioValue;
    if (l_radioValue.equals(""))
    {
      l_newValue = ServletUtil.getStringParameter(p_req, p_requestParameterName, "").trim();
    }
    // if this value is required and the user has not filled it in
    // throw the exception
    if (p_isRequired && l_newValue.equals(""))
    {
      throw new AdminInputException("AdminReqHandler:895", "LDAP_ERROR_EMPTY_REQUIRED_FIELD", p_context);
    }
    Parameter l_param = Parameters.getGlobalParameter(p_parameterID);
    String l_oldValue = l_param.getValue();
    if(!l_newValue.equals(l_oldValue))
      l_param.setParameterValue(l_newValue, p_context);
  }



//-------------------------------------------------------
// 	Private Static Methods - LDAP Domain
//-------------------------------------------------------

  /**
   * Add domain with the specified details.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_domainName Name of domain being added.
   * @param p_domainDescription Description of domain being added.
   * @param p_domainDN Distinguished Name of domain.
   * @param p_domainType Type of domain being added.
   * @return String containing any error or success messages 
   * 	that should be displayed to the user.
   * @see com.bridelin.storageServer.api.directoryService.Domain#getDomain
   * @see com.bridelin.storageServer.api.directoryService.Domain#getDefaultUserDomain
   * @see com.bridelin.storageServer.api.directoryService.Domain#createDomain
   */
  private static String doAddDomain(HttpServletRequest p_req, String p_domainName, 
      String p_domainDescription, String p_domainDN, String p_domainType) 
      throws AdminInputException, BridelinException
  {
    //this message bundle is needed. it will be created from default locale base on admin http request
    MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();

    Context l_context = null;

    try
    {
      Domain l_defaultUserDomain;

      //get Context
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      //First make sure that the domain doesn't already exist, return if it does
      if(Domain.getDomain(p_domainName, l_context) != null)
      {
        throw new AdminInputException("LdapAdminHandler:958", "LDAP_ERROR_DOMAIN_ALREADY_EXISTS", l_context);
      }

      //If they're trying to set this domain as the default while another default exists...
      l_defaultUserDomain = Domain.getDefaultUserDomain(l_context);
      if (p_domainType.equals("DEFAULT_USER_DOMAIN") && (l_defaultUserDomain != null))
      {
        throw new AdminInputException("LdapAdminHandler:965", "LDAP_ERROR_DEFAULT_DOMAIN_ALREADY_EXISTS", l_context);
      }

      //go create the domain, if exception then roll back transaction
      Domain.createDomain(p_domainName, p_domainDescription, p_domainDN, p_domainType, l_context);

      //commit the db transaction
      l_context.commitContext();
      l_context = null;
      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:254", "Domain " + p_domainName + " added.");
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }

    //return string for success confirmation
    return l_msgBun.getString("LDAP_DOMAIN_ADDED_SUCCESS");
  }

  /**
   * Edit domain with the specified details.
   * 
   * @param p_req The <code>HttpServletRequest</code> object.
   * @param p_domainName New name of the domain being edited.
   * @param p_domainDescription Description of domain being edited.
   * @param p_domainDN Distinguished Name of domain.
   * @param p_domainType Type of domain being edited.
   * @return String containing any error or success messages 
   * 	that should be displayed to the user.
   * @see com.bridelin.storageServer.api.directoryService.Domain#getDomain
   * @see com.bridelin.storageServer.api.directoryService.Domain#getDefaultUserDomain
   * @see com.bridelin.storageServer.api.directoryService.Domain#setName
   * @see com.bridelin.storageServer.api.directoryService.Domain#setDescription
   * @see com.bridelin.storageServer.api.directoryService.Domain#setDN
   * @see com.bridelin.storageServer.api.directoryService.Domain#setType
   */
  private static String doEditDomain(HttpServletRequest p_req, String p_domainName, 
      String p_domainDescription, String p_domainDN, String p_domainType)
      throws AdminInputException, BridelinException
  {
    //this message bundle is needed. it will be created from default locale base on admin http request
    MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();

    Context l_context = null;

    try
    {
      //get Context
      l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

      String l_originalDomainName  = ServletUtil.getStringParameter(p_req, "originalName", "").trim();
      Domain l_thisDomain = Domain.getDomain(l_originalDomainName, l_context);

      if (l_thisDomain == null)
      {
        throw new StorageServerException("LdapAdminHandler:997 - That domain could not be found.", l_context);
      }

      //If they're trying to set this domain as the default...
      Domain l_defaultUserDomain = Domain.getDefaultUserDomain(l_context);
      if (p_domainType.equals("DEFAULT_USER_DOMAIN") && (l_defaultUserDomain != null)
          && !l_defaultUserDomain.equals(l_thisDomain))
      {
        throw new AdminInputException("LdapAdminHandler:1002", "LDAP_ERROR_DEFAULT_DOMAIN_ALREADY_EXISTS", l_context);
      }

      //go update the domain, if exception then roll back transaction
      //if the domain name has changed make sure it doesn't already exist
      if(!l_originalDomainName.equals(p_domainName))
      {
        try
        {
          l_thisDomain.setName(p_domainName, l_context);
        } catch (DuplicateEntryException l_dee)
        {
          throw new AdminInputException("LdapAdminHandler:948",
                                        "LDAP_ERROR_DOMAIN_NAME_ALREADY_USED_FORMAT",
                                        new String[] { p_domainName },
                                        l_context);
        }
      }

      if (!l_thisDomain.getDescription().equals(p_domainDescription))
        l_thisDomain.setDescription(p_domainDescription, l_context);

      if (!(l_thisDomain.getDN()).equals(p_domainDN))
        l_thisDomain.setDN(p_domainDN, l_context);

      if (!(l_thisDomain.getType().equals(p_domainType)))
        l_thisDomain.setType(p_domainType, l_context);

      //commit the db transaction
      l_context.commitContext();
      l_context = null;
      if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "LdapAdminHandler:254", "Domain '" + p_domainName + "' modified.");
    } finally
    {
      if (l_context != null)
        l_context.rollbackContext();
    }

    //return string for success confirmation
    return  l_msgBun.getString("LDAP_DOMAIN_MODIFIED_SUCCESS");
  }


//-------------------------------------------------------
//	Private Static Methods - LDAP Server
//-------------------------------------------------------
  /**
   * Moves an LDAP server up one position in the list.
   * 
   * @param p_ldapServer The <code>LdapServer</code> object.
   * @param p_context The security context.
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#getServers
   * @see com.bridelin.storageServer.api.directoryService.LdapServerManager#reorderServers
   */
  private static void moveServerUp(LdapServer p_ldapServer, Context p_context) throws BridelinException
  {
    //move server up
    LdapServer[] l_servers = LdapServerManager.getServers(p_context);
    LdapServer l_oldServer;
    for (int i = 1; i < l_servers.length; i++) if (l_servers[i].equals(p_ldapServer))
    {
      l_oldServer = l_servers[i - 1];
      l_servers[i - 1] = p_ldapServer;
      l_servers[i] = l_oldServer;
      break;
    }
    LdapServerManager.reorderServers(l_servers, p_context);
  }

  /**
   * Moves an LDAP server down one position in the list.
   * 
   * @param p_ldapServer The <code>LdapServer</code> object.
   * @param p_context The security context.
   */
  private static void moveServerDown(LdapServer p_ldapServer, Context p_context) throws BridelinException
  {
    //move server down
    LdapServer[] l_servers = LdapServerManager.getServers(p_context);
    LdapServer l_oldServer;
    for (int i = l_servers.length - 2; i >= 0; i--) if (l_servers[i].equals(p_ldapServer))
    {
      l_oldServer = l_servers[i + 1];
      l_servers[i + 1] = p_ldapServer;
      l_servers[i] = l_oldServer;
      break;
    }
    LdapServerManager.reorderServers(l_servers, p_context);
  }

  //========================================================
  //== Private Static Methods - LDAP User Templates and ==
  //== Directory Templates ==
  //========================================================
  /**
   * Returns the full path of a directory template.
   * 
   * @param p_dirCfg The <code>DirectoryTemplate</code> object.
   * @return String containing full path of directory template.
   */
  private static String getDirectoryTemplateFullPath(DirectoryTemplate p_dirCfg)
  {
    String p_path = "";

    DirectoryTemplate l_dirCfg = p_dirCfg;
    while (l_dirCfg != null && !l_dirCfg.isHome())
    {
      p_path = "/" + l_dirCfg.getName() + p_path;
      l_dirCfg = l_dirCfg.getParent();
    }

    return p_path;
  }

  /**
   * Finds specified directory template.
   * 
   * @param p_rootCfg The root <code>DirectoryTemplate</code> object.
   * @param p_path The path of the directory template.
   * @param p_context The security context.
   * @return <code>DirectoryTemplate</code> object.
   * @see com.bridelin.storageServer.api.userTemplates.DirectoryTemplate#getSubDirectoryTemplate
   */
  private static DirectoryTemplate findDirectoryTemplate(DirectoryTemplate p_rootCfg, String p_path, Context p_context) 
      throws BridelinException
  {
    
    StringTokenizer l_tokens = new StringTokenizer(p_path, "/");

    //nothing stored in path?
    //this _dirCfg is the root
    if(l_tokens.countTokens() == 0)
      return p_rootCfg;
    
    DirectoryTemplate l_dirCfg = p_rootCfg;
    while(l_tokens.hasMoreTokens())
    {
      String l_dirCfgName = l_tokens.nextToken();
      l_dirCfg = l_dirCfg.getSubDirectoryTemplate(l_dirCfgName, p_context);
    }

    return l_dirCfg;
  }


}
