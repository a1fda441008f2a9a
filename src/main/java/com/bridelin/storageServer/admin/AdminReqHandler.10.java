package com.bridelin.storageServer.admin;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles admin requests for the user model wizard, server group and custom log parameters, and
 * the virus rescan. Each instance keeps state between calls in m_parameters and m_returnMsg.
 */
public class AdminReqHandler
{

// User/Session Manager names (and such), for use in determining
// which user model has been chosen.
private static String DIRSVC_PRINCIPALMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
private static String DIRSVC_SESSIONMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";
/**
 * The standard pair is what setStandardUserImpl writes. Together with the directory-service pair,
 * it is what setCustomUserModel refuses. Matching is by exact, case-sensitive string equality.
 */
private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";
private static String STANDARD_SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";  
	
private String m_returnMsg = "";    //a string value to compare to the response string for tests.


/**
 * A private hashmap for storing the LDAP connection parameters of the user model wizard.
 */
private java.util.HashMap m_parameters = null;


/**
 * Resets the user model to the standard one and cleans up the
 * data associated with the old user model.
 *
 * @param p_context - the server startup context object.
 */
private void setStandardUserImpl(Context p_context) throws BridelinException
  {
  // Both manager classes are set first, then the domains are removed and the LDAP type is reset.
  // Session rows go last, since rows written under the previous session manager are no longer
  // valid once the classes change.
  Parameter l_userClass = Parameters.getGlobalParameter(66);
  l_userClass.setParameterValue(STANDARD_PRINCIPALMANAGER, p_context);
  
  Parameter l_sessionClass = Parameters.getGlobalParameter(21);
  l_sessionClass.setParameterValue(STANDARD_SESSIONMANAGER, p_context);

  // now delete all the domain objects.
  LdapAdminHandler.deleteAllDomains(p_context);
    
  // set the ldap flag to NO LDAP.
  IntegerParameter l_ldapType = ((IntegerParameter)Parameters.getGlobalParameter(84));
  l_ldapType.setIntValue(0, p_context);

  // and finally, delete the old session rows.
  clearSessionTable(p_context);
  }


/**
 * Handler code for the user model wizard start page: resets to the standard
 * user model if that was chosen, and stores the submitted LDAP connection
 * parameters.
 *
 * @param p_req
 * @param p_context
 * @throws AdminInputException
 * @throws BridelinException
 */
private void
dispatchUserModelWizard(HttpServletRequest p_req, Context p_context)
  throws AdminInputException, BridelinException
  {
  // first of all, get the target out.
  String l_target = ServletUtil.getStringParameter(p_req, "target", null);
  // A missing target is reported as a StorageServerException, not as an input error for the page.
  if (l_target == null)
    throw new StorageServerException("AdminReqHandler:2480 - No target given from user model start page.", p_context);

  // if we are specifying one of these pages, we need to
  // reset the user model to the standard one.
  if (l_target.equals("usermodel_wizard_showbuiltinusermodel.jsp")) {
    // reset user model & clean up class-global ldap structures.
    setStandardUserImpl(p_context);
    }
    
  // get ldap connection parameters, store them temporarily in the hashmap
  // for the transaction.
  String l_serverURL    = ServletUtil.getStringParameter(p_req, "ServerURL", ""); 
  // The port is kept as text and is not checked here. A non-number only shows up when a defaults
  // generator is built from it.
  String l_serverPort   = ServletUtil.getStringParameter(p_req, "ServerPort", "389"); 
  // set to 'false' if not given.
  boolean l_useSSL = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN    = ServletUtil.getStringParameter(p_req, "AppUserDN", "");     
  String l_appPassword  = ServletUtil.getStringParameter(p_req, "AppPassword", "");   
  String l_domainDN     = ServletUtil.getStringParameter(p_req, "domainDN", "");      
  
  // now, build the parameters into a hashmap.
  if (m_parameters == null) m_parameters = new HashMap();
  // The map is created once per handler and then reused. All six keys are overwritten on every
  // call, so no value from an earlier submission survives.
  m_parameters.put("ServerURL",   l_serverURL);
  m_parameters.put("ServerPort",  l_serverPort);
  // Stored as text so that every value in the map is a string, like the pass-through maps built in
  // the choose methods.
  m_parameters.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
  m_parameters.put("AppUserDN",   l_appUserDN);
  m_parameters.put("AppPassword", l_appPassword);
  m_parameters.put("domainDN",    l_domainDN);
  }


/**
 * This method will set a user model when the 'showcustom' radio
 * button was checked.
 *
 * @param p_req - the request that was passed to the server/page.
 * @param p_context - the server startup context.
 * @throws AdminInputException
 * @throws BridelinException
 */
private void
setCustomUserModel(HttpServletRequest p_req, Context p_context)
  throws AdminInputException, BridelinException
  {
  // get the parameters that should have been submitted.
  String l_principalManagerClass = ServletUtil.getStringParameter(p_req, "PrincipalManagerClass", null);
  String l_sessionManagerClass   = ServletUtil.getStringParameter(p_req, "SessionManagerClass", null);
  String l_useLdapFlag           = ServletUtil.getStringParameter(p_req, "UseLdap", null);

  // if they were left blank, throw an input exception.
  if (l_principalManagerClass == null || l_sessionManagerClass == null || l_useLdapFlag == null) {
    // All three fields are required. The page gets an input error rather than a server failure.
    throw new AdminInputException("AdminReqHandler:2507", "USERMODEL_CUSTOM_EMPTY_CLASS", p_context);
    }

  // we also check to see if the user has entered only *STANDARD* serving classes.
  if ( (l_principalManagerClass.equals(DIRSVC_PRINCIPALMANAGER)  || l_principalManagerClass.equals(STANDARD_PRINCIPALMANAGER)) 
     &&(l_sessionManagerClass.equals(DIRSVC_SESSIONMANAGER) || l_sessionManagerClass.equals(STANDARD_SESSIONMANAGER)) )
    {
    // throw exception.
    throw new AdminInputException("AdminReqHandler:2516", "USERMODEL_CUSTOM_STANDARD_CLASSES", p_context);
    } 

  // now set the request parameters.
  Parameter l_userClass = Parameters.getGlobalParameter(66);
  // Reached only when at least one class lies outside the standard and directory-service names;
  // one custom class paired with a built-in one is accepted.
  l_userClass.setParameterValue(l_principalManagerClass, p_context);
  Parameter l_sessionClass = Parameters.getGlobalParameter(21);
  l_sessionClass.setParameterValue(l_sessionManagerClass, p_context);
  IntegerParameter l_useLdap = ((IntegerParameter)Parameters.getGlobalParameter(84));

  // check this parameter and set the ldap type according to the truth value of it,
  // so that we don't have to check the actual serving classes.
  if(l_useLdapFlag.equalsIgnoreCase("true")){
    // default it up to directory service if we set this one.
  	l_useLdap.setIntValue(2, p_context);  
  } else {
  	// Any value other than "true" in any letter case, such as "yes" or "1", sets the LDAP type to
  	// 0.
  	l_useLdap.setIntValue(0, p_context);  
  }
 
  // now that we've set some things, clean up the session table since 
  // it may now be of an incompatible type.
  clearSessionTable(p_context);
  }  

/**
 * This method is called if the user has chosen some sort of Active-Directory-style
 * user model.  This will basically do every thing related to setting that model,
 * except for setting the internal flags.
 *
 * @param p_req - the page's request object
 * @param p_res - the page's response object
 * @param p_context - the server startup context.
 * @returns false if there was an error and the user has been given the option
 *          to correct and continue.
 * @throws BridelinException
 */
private boolean
chooseActiveDirectoryDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
  throws BridelinException
  {
  // Get all of the directory service information from the page
  String l_serverURL         = ServletUtil.getStringParameter(p_req, "ServerURL", "");
  String l_serverPort        = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
  boolean l_useSSL           = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN         = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
  String l_appPassword       = ServletUtil.getStringParameter(p_req, "AppPassword", "");
  String l_forestRootDomain  = ServletUtil.getStringParameter(p_req, "domainDN", "");
    
  // The generator is built inside the try below. These three hold its outcome so that every error
  // path shares one reporting step.
  ActiveDirectoryDefaultsGenerator l_generator = null;
  boolean l_hasError = false;
  String l_errorString = "";
  
  // now, attempt to create a generator obj with these parameters.
  try
    {
    l_generator = new ActiveDirectoryDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
    }
  catch (AuthenticationException p_ate) // login credentials were bad
    {
    // javax.naming.AuthenticationException is a subclass of NamingException, so this catch must
    // stay ahead of the NamingException catch; placed after it, this clause would be unreachable
    // and rejected by the compiler.
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (com.bridelin.security.api.AuthenticationException p_ae) // login credentials were bad
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (NamingException p_ne) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }
  catch (WFSSecurityException p_wse) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }  
  catch (NumberFormatException p_nfe) // l_serverPort contains a non-number
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
    }
  // now, if nothing bad happened, check the domain DN string as well.
  if (l_hasError == false && l_forestRootDomain.equals("")) {
  // there was an error, but it is recoverable by entering the root domain
    l_hasError = true;
    // Checked only when the connection succeeded, so a connection error is reported first and only
    // one message is ever shown. An empty DN would otherwise become the root domain object below.
    l_errorString = "USERMODEL_WIZARD_NO_FOREST_ROOT_DOMAIN";
    }
  
  // On any error, no parameter, domain or session row has been touched yet. The confirm page
  // offers a way back into the wizard with the submitted values.
  if (l_hasError) {
  // there was an error, but it is recoverable by correcting the error AND re-entering their login parameters.
    
    // now, redispatch. 
    // this will do the following:
    //   -give a correction notice dialog
    //   -pass off to usermodel_wizard_activedirectory.jsp if they correct themselves on
    //    the previous page, or pass off to xyc_dirsvcparams.jsp if they exit the wizard

    // first, create the hashmap of things we got.
    HashMap l_passThroughParams = new HashMap();
    // These are the same six keys that dispatchUserModelWizard puts in m_parameters, so the target
    // page reads both sources by the same names.
    l_passThroughParams.put("ServerURL",   l_serverURL);
    l_passThroughParams.put("ServerPort",  l_serverPort);
    l_passThroughParams.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
    l_passThroughParams.put("AppUserDN",   l_appUserDN);
    l_passThroughParams.put("AppPassword", l_appPassword);
    l_passThroughParams.put("domainDN",    l_forestRootDomain);    

    // now we're ready to gen the confirm page.
    InternalAdminUtil.showConfirmPage
        (p_req, p_res,
         l_errorString,                                     // the main error statement for bad usrm settings
         "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM",    // title is fixed
         null,                                              // no message
         "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD",        // redispatch back to the usermodel wizard
         "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD",           // exit the wizard
         "usermodel_wizard_activedirectory.jsp",           // this is where we want to go
         "xyc_dirsvcparams.jsp",                           // this is where we choose exit from
         l_passThroughParams,                              // this is the map to pass through to the target
         "CATEGORY_SITE_MANAGEMENT",                       // this is the category to put this in
         "SUBCATEGORY_USERMODEL",                          // this is the subcategory to put this in.
         null,                                             // iconPath
         "UserModelWizardStartPage");                      // this is to whom to report this error
         
    return false;
    }        
 
  // at this point, everything should have validated, so set the
  // parameters to the defaults as determined by this directory service.
  try
    {
    // l_generator is non-null here, because every path that leaves it null sets l_hasError and
    // returns above.
    l_generator.setDefaultParameterValues(p_context);
    }
  // catch this here so we can write the bad url & port to the page for them to fix.
  catch (WFSSecurityException p_wse) // ldap server incorrect at this point
    {
    // This failure skips the confirm page and shows the input page directly. The password is not
    // among the values passed back, so it has to be entered again. Existing domain objects are
    // still in place, since they are only replaced after this step succeeds.
    LdapAdminHandler.showActiveDirectoryInputPage(p_req, p_res, l_serverURL, l_serverPort, 
                                                  l_useSSL, l_appUserDN, l_forestRootDomain, 
                                                  "USERMODEL_WIZARD_BAD_LDAP_SERVER");
    return false;                                              
    }
  
  // delete any domain objects we may have on the server.
  LdapAdminHandler.deleteAllDomains(p_context);
  // make an active directory root domain object out of the forest root domain.
  Domain.createDomain(l_forestRootDomain, l_forestRootDomain, l_forestRootDomain, "ACTIVE_DIR_ROOT_DOMAIN", p_context);
  
  // don't set a user model, or an LDAP usage property.
  return true;
  }


/**
 * This method is called if the user has chosen some sort of "lesser" LDAP
 * user model.  This will basically do every thing related to setting that model,
 * except for setting the internal flags.
 *
 * @param p_req - the page's request object
 * @param p_res - the page's response object
 * @param p_context - the server startup context.
 * @returns false if there was an error and the user has been given the option
 *          to correct and continue.
 * @throws BridelinException
 */
private boolean
chooseOtherLDAPDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
  throws BridelinException
  {
  // Get all of the directory service information from the page
  String l_serverURL    = ServletUtil.getStringParameter(p_req, "ServerURL", "");
  String l_serverPort   = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
  boolean l_useSSL      = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN    = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
  String l_appPassword  = ServletUtil.getStringParameter(p_req, "AppPassword", "");
  String l_defaultUserDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");
    
  GenericLdapDefaultsGenerator l_generator = null;
  boolean l_hasError = false;
  String l_errorString = "";
  
  // now, attempt to create a generator obj with these parameters.
  try
    {
    l_generator = new GenericLdapDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
    }
  catch (AuthenticationException p_ate) // login credentials were bad
    {
    // Must stay ahead of the NamingException catch for the same reason as in
    // chooseActiveDirectoryDefaults, since javax.naming.AuthenticationException extends it.
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (com.bridelin.security.api.AuthenticationException p_ae) // login credentials were bad
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (NamingException p_ne) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }
  catch (WFSSecurityException p_wse) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }    
  catch (NumberFormatException p_nfe) // l_serverPort contains a non-number
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
    }
  // now, if nothing bad happened, check the domain DN string as well.
  if (l_hasError == false && l_defaultUserDomain.equals("")) {
  // there was an error, but it is recoverable by entering the default domain
    l_hasError = true;
    // Checked only when the connection succeeded, so a connection error takes precedence. An empty
    // DN would otherwise become the default domain object below.
    l_errorString = "USERMODEL_WIZARD_NO_DEFAULT_USER_DOMAIN";
    }
  
  if (l_hasError) {
  // there was an error, but it is recoverable by correcting the error AND re-entering their login parameters.
    
    // now, redispatch. 
    // this will do the following:
    //   -give a correction notice dialog
    //   -pass off to usermodel_wizard_otherldap.jsp if they correct themselves on
    //    the previous page, or pass off to xyc_dirsvcparams.jsp if they exit the wizard

    // first, create the hashmap of things we got.
    HashMap l_passThroughParams = new HashMap();
    l_passThroughParams.put("ServerURL",   l_serverURL);
    l_passThroughParams.put("ServerPort",  l_serverPort);
    l_passThroughParams.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
    l_passThroughParams.put("AppUserDN",   l_appUserDN);
    l_passThroughParams.put("AppPassword", l_appPassword);
    l_passThroughParams.put("domainDN", l_defaultUserDomain);    

    // now we're ready to gen the confirm page.
    InternalAdminUtil.showConfirmPage
        (p_req, p_res,
         l_errorString,                                     // the main error statement for bad usrm settings
         "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM",    // title is fixed
         null,                                              // no message
         "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD",        // redispatch back to the usermodel wizard
         "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD",           // exit the wizard
         "usermodel_wizard_otherldap.jsp",                 // this is where we want to go
         "xyc_dirsvcparams.jsp",                           // this is where we choose exit from
         l_passThroughParams,                              // this is the map to pass through to the target
         "CATEGORY_SITE_MANAGEMENT",                       // this is the category to put this in
         "SUBCATEGORY_USERMODEL",                          // this is the subcategory to put this in.
         null,                                             // iconPath
         "UserModelWizardStartPage");                      // this is to whom to report this error
         
    return false;
    }        
 
  // at this point, everything should have validated, so set the
  // parameters to the defaults as determined by this directory service.
  try
    {
    // l_generator is non-null here, because every path that leaves it null sets l_hasError and
    // returns above.
    l_generator.setDefaultParameterValues(p_context);
    }
  // catch this here so we can write the bad url & port to the page for them to fix.
  catch (WFSSecurityException p_wse) // ldap server incorrect at this point
    {
    // Same handling as the Active Directory path: the input page is shown without the password,
    // and existing domains are left as they are.
    LdapAdminHandler.showOtherLdapInputPage(p_req, p_res, l_serverURL, l_serverPort, 
                                            l_useSSL, l_appUserDN, l_defaultUserDomain, 
                                            "USERMODEL_WIZARD_BAD_LDAP_SERVER");
    return false;                                              
    }
  
  // delete any domain objects we may have on the server.
  LdapAdminHandler.deleteAllDomains(p_context);
  // get the default domain parameter, and make a default domain object out of it.
  Domain.createDomain(l_defaultUserDomain, l_defaultUserDomain, l_defaultUserDomain, "DEFAULT_USER_DOMAIN", p_context);
  
  // don't set a user model, or an LDAP usage property.
  return true;
  }


/**
 * This method ensures that a) there is no problem with the class being passed in
 * as the lifecycle parameter, and b) that that class being passed in is of the
 * appropriate type for this server when LDAP is enabled.
 *
 * @param p_paramName
 * @param p_newValue
 * @param p_context - the server startup context
 */
private boolean
isLifecycleClassValid(String p_paramName, String p_newValue, Context p_context)
  {
  // first, check to see if there is even an ldap lifecycle class to worry about.
  boolean l_isLdapEnabled = (Parameters.getLdapType() != 0);
  // With the LDAP type at 0, any value passes, including a class name that does not exist.
  if (!l_isLdapEnabled) return true; // we're not enabled, so they are fine.

  // This stays false for any other parameter name, so while LDAP is enabled only the two lifecycle
  // parameters can pass.
  boolean l_valid = false;
  // now, which class type are we checking?
  try
    {
    if (p_paramName.equals("Bridelin.Security.UserLifecycleClass")) {
      // The class is loaded and built through its no-arg constructor only to test its type, so
      // constructor side effects run. A class that is not a PrincipalManagerBase fails the cast
      // with a ClassCastException, which is not caught here.
      PrincipalManagerBase l_new = (PrincipalManagerBase)Class.forName(p_newValue).newInstance();
      if (l_new instanceof DirectoryServicePrincipalManager)
        l_valid = true;
      }
    else if (p_paramName.equals("Bridelin.Security.HttpSessionLifecycleClass")) {
      SessionManagerBase l_new = (SessionManagerBase)Class.forName(p_newValue).newInstance();
      if (l_new instanceof DirectoryServiceSessionManager)
        l_valid = true;
      }
    }
  // if we got errors, the class obviously wasn't valid.
  catch (ClassNotFoundException l_e) {}
  catch (IllegalAccessException l_e) {}
  catch (InstantiationException l_e) {}

  return l_valid;
  }


/**
 * Determine the subscriptions default expiration value, intercepting
 * page-local parameters as appropriate.
 *
 * @param p_req - the request being executed in the page.
 * @param p_newParamValue - the new value entered into the parameter's box (allows -1 to go on through)
 * @return the string form of the value to set the params
 */
private String
determineSubscriptionsDefaultExpiration(HttpServletRequest p_req, String p_newParamValue)
  {
  // For example, "-1" comes back unchanged, while "30", "" or null all yield the request's
  // "expirationinput" value, or "" if that field is absent. A non-numeric value makes parseInt
  // throw NumberFormatException, which is not caught here.
  if (p_newParamValue != null && !p_newParamValue.equals("")) {
    int l_newParamIntValue = Integer.parseInt(p_newParamValue);
    if (l_newParamIntValue == -1) return p_newParamValue; // don't tamper with -1, that's Infinite.
    }  
  return ServletUtil.getStringParameter(p_req, "expirationinput", "");
  }


/**
 * Clear the session table (since the session rows that exist may have come from the
 * previous session management method).
 *
 * @param p_context - the server startup context.
 */
private static void
clearSessionTable(Context p_context)
  throws StorageServerException
  {
  JDBCConnection l_dbcon = null;
  // now, go down and delete ALL the SESSIONS rows -- since this is called from when we
  // change the server mode entirely, all old session rows will no longer be valid.
  try
    {
    // The context must be a ContextImpl; any other Context fails the cast.
    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.SessionManagerBase");
    // Removes every session row, whichever session manager wrote it.
    l_sessionFactorySql.deleteAllSessionRows(l_dbcon);
    }
  catch(InternalException l_ie)
    {
    // The InternalException is kept as the cause along with its message.
    throw new StorageServerException(l_ie.getMessage(), l_ie, p_context);
    }
  }
  

/**
 * Load the names of the server group parameters, plus one "CustomLogName." entry
 * for each custom log class.
 *
 * @returns a vector containing all of the parameter names that could have values on the server group-level.
 */
private static Vector
getServerGroupParameterNames()
  {
  Vector l_SGParams = ParameterData.getServerGroupParameters();
  
  // now add the customlog classes too.
  String[] customLogClasses = CustomLog.getCustomLogClasses();
  for (int i=0; i<customLogClasses.length; i++) {
    // handleCustomLogClassParameter strips this prefix again to recover the class name.
    l_SGParams.add("CustomLogName." + customLogClasses[i]);
    }
  
  return l_SGParams;
  }

/**
 * Set the trace-on property of a custom log class from the appropriate submissions on the
 * selected log page.
 *
 * @param p_context
 * @param p_req - the request
 * @param p_sg - the server group to modify on.
 * @param p_paramName - the name of the particular log trace-on property we're handling.
 * @throws StorageServerException
 */
private boolean
handleCustomLogClassParameter(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName)
  throws StorageServerException
  {
  // Precondition: p_paramName starts with "CustomLogName.", as built by
  // getServerGroupParameterNames. For "CustomLogName.a.B" the class name is "a.B".
  String l_className = p_paramName.substring("CustomLogName.".length());
  boolean l_changeFlag = false;
  // the change flag comes from the result of the set calls below.
  
  // Now, pull the value from the request - it may or may not be set on the
  // page.  If not, then just use the value from the server group.
  try
    {
    String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "");
    boolean l_newBoolean; // set up the boolean to update.  keep values same when we aren't writing.
    // An empty or missing field keeps the current flag. Any non-empty value other than "true"
    // turns tracing off.
    if (!l_paramValue.equals("")) {
      l_newBoolean = l_paramValue.equals("true");
      }
    else {
      // use the trace on value that is already set.
      l_newBoolean = CustomLog.getCustomLogTraceOnValue(p_sg, l_className, p_context);
      }
    
    // on the default server group, set the default for all inheriters.
    if (p_sg.getName().equals("default")) {
      // The default group has no inheritance, so its isDefault_ checkbox is never read.
      if (CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_className, l_newBoolean)==true)
        l_changeFlag = true;
      }
    else {
      // A missing checkbox means the value is not inherited.
      String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
      boolean l_inheritanceBool = l_inheritanceStr.equals("true");
      
      // The setter's result is the only source of the change flag.
      if (CustomLog.setCustomLogTraceOnValue(p_sg, l_className, l_newBoolean, l_inheritanceBool, p_context))
        l_changeFlag = true;
      }

  } // end try for parameter set
  catch (BridelinException l_xe)
    {
    // cast to a storage serv ex
    if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
    // StorageServerException passes through as is; any other Bridelin exception is wrapped.
    throw new StorageServerException("AdminReqHandler:2673", l_xe, p_context);
    }
 
  return l_changeFlag;
  }

/**
 * Apply the submitted value and inheritance setting of a regular server group parameter.
 *
 * @param p_context
 * @param p_req - the request
 * @param p_sg - the server group to modify on.
 * @param p_paramName - the name of the particular parameter we're handling.
 * @throws StorageServerException
 * @throws AdminInputException
 * @returns whether or not the parameter was actually changed.
 */
private static boolean
handleRegularSGParam(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName)
  throws StorageServerException, AdminInputException
  {
  boolean l_changeFlag = false;
  
  // Get the form values and apply them IF they are different than the current values.
  Parameter l_param;
  try
    {
    int l_paramIndex = ParameterData.getParameterIndex(p_paramName);
    l_param = p_sg.getServerGroupParameter(l_paramIndex);
    }
  catch (BridelinException l_xe)
    {
    throw new StorageServerException("AdminReqHandler:2180 Bad parameter name or unloaded parameter " + p_paramName, p_context);
    } 

  if (l_param == null) throw new StorageServerException("AdminReqHandler:2683 - parameter '"+ p_paramName + "' could not be loaded", p_context);

  // check the previous inheritance setting.
  boolean l_inheritanceBool = false;  // if it's not set it isn't inherited.
  // Captured before any change, so the later comparison sees the state the page was built from,
  // not the one set just below.
  boolean l_currentInheritance = l_param.isInherited(); // current inheritance, to see if it changed.
  if (!p_sg.getName().equals("default")) 
    { 
    String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
    if (l_inheritanceStr.equals("true")) l_inheritanceBool = true;

    // Turning inheritance on is applied here, before and apart from the value field, so a checked
    // box takes effect even when the request carries no value for this parameter. Turning it off
    // is only done further down, after the new value is stored, and only if the value field was
    // submitted.
    if (l_inheritanceBool && !l_currentInheritance)
      {
      // we can safely change the value here (setting it to default).
      try
        {
        l_param.setInherited(l_inheritanceBool, p_context);
        l_changeFlag = true;
        }
      catch(BridelinException l_xe)
        {
        // cast to a storage serv ex
        if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
        throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
        }
      } 
    } // end inheritance block

  // now get the param value.  Compare it to the previous
  String l_oldParamValue = l_param.getValue();

  // The sentinel default tells an absent field apart from one submitted empty; only a present
  // field, even an empty one, can change the value or clear inheritance.
  String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "XY_NO_PARAMETER_FOUND");
  if (!l_paramValue.equals("XY_NO_PARAMETER_FOUND"))
    {
    String l_newParamValue = ServletUtil.getStringParameter(p_req, p_paramName, "");

    try
      {
      // set the value if it changed.
      if (!l_newParamValue.equals(l_oldParamValue)) 
        {
        l_param.setParameterValue(l_newParamValue, p_context);
        l_changeFlag = true;
        }
      // act on the inheritance checkbox as needed.
      if (!p_sg.getName().equals("default") && (l_inheritanceBool != l_currentInheritance)) 
        {
        l_param.setInherited(l_inheritanceBool, p_context);
        l_changeFlag = true;
        }
      } // end try for parameter set
    catch (BridelinException l_xe)
      {
      // cast to a storage serv ex
      if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
      // An AdminInputException is rethrown unwrapped so the caller still gets it as an input
      // error; other Bridelin exceptions are wrapped.
      if (l_xe instanceof AdminInputException) throw (AdminInputException)l_xe;
      throw new StorageServerException("AdminReqHandler:2719", l_xe, p_context);
      }
    }
    // True if the value or the inheritance flag was written at any point above.
    return l_changeFlag;
  }

  /**
   * Runs the virus rescan by calling the AdminUtil method.
   *
   * @param p_req is the request.
   * @param p_context is the context object.
   */
   private void virusRescan(HttpServletRequest p_req, Context p_context)
     {
     // The result replaces any earlier message.
     m_returnMsg = AdminUtil.virusRescan(p_req);
     }
  
     
}
