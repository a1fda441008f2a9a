/*
 * Base class for filling in LDAP defaults: a subclass names the directory's object classes and
 * attributes, and this code connects, inspects the server schema and writes the results into
 * global parameters. The constructor opens a directory context with the given credentials and
 * loads the root and class-definition schemas. It then asks the subclass for the user and group
 * class names and caches their class schemas. Subclasses can use getClassSchema,
 * doesSchemaContainAttribute and whichAttributeIsBest against those schemas to choose attribute
 * names. setDefaultParameterValues replaces every configured LDAP server with the one given to the
 * constructor and stores each choice.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.LdapServerImpl;
import com.bridelin.util.XSSLog;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public abstract class LdapDefaultsGenerator {
    /**
     * Both names were resolved once by the constructor from getUserClass and getGroupClass, and
     * are never null afterwards because the constructor throws in that case.
     */
    public String getGroupClassName(){ return m_groupClass;}
    public String getUserClassName(){ return m_userClass;}
    public abstract String getObjectClass();
    public abstract String getGroupMembersAttribute();
    public abstract String getGroupDisplayNameAttribute();
    public abstract String getUserUsernameAttribute();
    public abstract String getUserUniqueIDAttribute();
    public abstract String getUserDisplayNameAttribute();
    public abstract String getUserEmailAttribute();
    public abstract String getUserMemberOfAttribute();
    public abstract boolean isUserMemberOfAttributeInclusive();
    public abstract String getSearchMode();
    public abstract int getLdapType();

    public void setDefaultParameterValues(Context p_context) throws BridelinException{
	final String l_objectClassName = getObjectClass();
	final String l_userClassName = getUserClassName();
	final String l_groupClassName = getGroupClassName();
	final String l_userUniqueID = getUserUniqueIDAttribute();
	final String l_userDisplayName = getUserDisplayNameAttribute();
	final String l_userUsername = getUserUsernameAttribute();
	// The member-of and email attributes are optional: a null answer becomes an empty string
	// instead of failing, unlike the attributes checked below.
	String l_userMemberOf = getUserMemberOfAttribute();
	    if(l_userMemberOf == null)
		l_userMemberOf = "";
	String l_userEmail = getUserEmailAttribute();
	    if(l_userEmail == null)
		l_userEmail = "";
	final String l_groupDisplayName = getGroupDisplayNameAttribute();
	final String l_groupMembership = getGroupMembersAttribute();
	// Any other missing name aborts here, before any server or parameter has been changed.
	if(l_objectClassName == null ||
	   l_groupClassName == null ||
	   l_userClassName == null ||
	   l_userUniqueID == null ||
	   l_userDisplayName == null ||
	   l_userUsername == null ||
	   l_groupDisplayName == null ||
	   l_groupMembership == null	) {
		throw new WFSSecurityException("LdapDefaultsGenerator:107 - Unable to get all needed LDAP defaults.");
	    }
	
	AdminReqHandler.setLdapUserImpl(p_context);

	// The LDAP type parameter must be an IntegerParameter, or the cast throws ClassCastException.
	IntegerParameter l_ldapType = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
	l_ldapType.setIntValue(getLdapType(), p_context);
	
	// Every currently configured LDAP server is deleted, so the one built from the constructor's
	// URL, port and SSL flag becomes the only server.
	LdapServer[] l_servers = LdapServerManager.getServers(p_context);
	for(int i=0; i < l_servers.length; i++) {
		((LdapServerImpl)l_servers[i]).internalDelete(p_context);
	}
	// The port is kept as text and parsed here, so a non-numeric port throws
	// NumberFormatException.
	LdapServer	l_newServer = LdapServerManager.addServer(m_serverURL, Integer.parseInt(m_serverPort), m_useSSL, p_context);
	// The new server becomes the default for the default server group.
	LdapServerManager.setDefaultServer(l_newServer, ServerGroup.findDefault(p_context), p_context);

	// Writes the credentials and each chosen class and attribute name to its own global parameter;
	// the empty-string fallbacks for member-of and email are stored as they are.
	Parameters.getGlobalParameter(Parameters.LDAP_APP_USER_DN).setParameterValue(m_appUserDN, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_APP_PASSWORD).setParameterValue(m_appPassword, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_OBJECT_CLASS_ATTR_NAME).setParameterValue(l_objectClassName, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_USER_OBJECT_CLASS_ATTR_VAL).setParameterValue(l_userClassName, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL).setParameterValue(l_groupClassName, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_UNIQUEID_ATTRIBUTE_NAME).setParameterValue(l_userUniqueID, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME).setParameterValue(l_userDisplayName, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_USERID_ATTRIBUTE_NAME).setParameterValue(l_userUsername, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_GROUP_MEMBER_ATTR_NAME).setParameterValue(l_groupMembership, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME).setParameterValue(l_groupDisplayName, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME).setParameterValue(l_userMemberOf, p_context);
	Parameters.getGlobalParameter(Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME).setParameterValue(l_userEmail, p_context);
	// Cross-server login is switched on as the text "TRUE".
	Parameters.getGlobalParameter(Parameters.CROSS_SERVER_LOGIN_ENABLED).setParameterValue("TRUE", p_context);
    }
    /**
     * Subclasses return the directory's user or group object class name, or null if none is found;
     * both are called by the constructor and again by getUserClassSchema and getGroupClassSchema,
     * so they can run more than once.
     */
    protected abstract String getUserClass();
    protected abstract String getGroupClass();

    /**
     * Gets the class schema from m_rootSchema.
     * @param l_schemaName The full name of the schema to get.
     * @returns The schema as a DIrContext, or null if it cannot be found.
     */
    protected DirContext getClassSchema(String l_schemaName) {
	try {
	    // Class definitions sit under ClassDefinition/<name> in the root schema; any
	    // NamingException, including a missing name, is logged and turned into null.
	    return (DirContext)m_rootSchema.lookup("ClassDefinition/"+l_schemaName);
	} catch(NamingException p_ne) { 
	   XSSLog.log(XSSLog.ADMIN_TRACE, "LdapDefaultsGenerator:160","This LDAP server doesn't contain a class named"+l_schemaName);
	    return null;
	}
    }
    /**
     * Holds true; passing it as p_required makes a match found only among a class's MAY attributes
     * get logged as a warning, though it still counts as found.
     */
    protected boolean REQUIRED = true;
    /**
     * Checks presence without the MAY warning.
     */
    protected boolean doesSchemaContainAttribute(DirContext p_class, String p_attribute) { return doesSchemaContainAttribute(p_class, p_attribute, false); }
    /* recurses into superclasses */
    protected boolean doesSchemaContainAttribute(DirContext p_class, String p_attribute, boolean p_required){
	// Returns false when no value matches in this class or in any loadable superclass, and also
	// when a NamingException occurs, which is logged.
	try {
	    // The class definition's attributes are scanned one value at a time. A value equal to
	    // p_attribute under MUST returns true at once, under MAY returns true after the optional
	    // log, and under any other ID is ignored.
	    final Attributes l_attrs = p_class.getAttributes("");
	    final NamingEnumeration l_attrList = l_attrs.getAll();
	    while(l_attrList.hasMore()) {
		final Attribute l_attr = (Attribute) l_attrList.next();
		for(int i=0; i < l_attr.size(); i++){
		    String l_prop = (String) l_attr.get(i);
		    if(l_prop.equals(p_attribute)){
			if(l_attr.getID().equals("MUST")) return true;
			if(l_attr.getID().equals("MAY")) {
			    if(p_required)
				XSSLog.log(XSSLog.ADMIN_INFO, "LDAPDefaultsGenerator:107","Class '"+p_class+"' does not require "+p_attribute+" but it should.  If a "+p_class+" does not have an "+p_attribute+" the WFS may not work correctly.");
			    return true;
			}
		    }
		    // Each SUP value names a superclass whose schema is fetched and searched recursively
		    // with the same p_required, so inherited attributes count. A superclass that cannot be
		    // loaded is logged and skipped, and the search goes on.
		    if(l_attr.getID().equals("SUP")){
			final DirContext l_superClass = getClassSchema(l_prop);
			if(l_superClass == null){
			    if(XSSLog.m_bInfo) XSSLog.log(XSSLog.ADMIN_INFO, "LdapDefaultsGenerator:193","Unable to find the class schema for "+l_prop);
			} else if(doesSchemaContainAttribute(l_superClass, p_attribute, p_required)) return true;
		    }
		}
	    }  return false;
	} catch(NamingException p_ne) { XSSLog.logException(XSSLog.ADMIN_ERROR,"LdapDefaultsGenerator:197", p_ne); return false; }
    }

    /**
     * Given a list of possible attribute names and a schema, determines
     * the most likely attribute value for the particular class.
     * params see other function defn.
     * @return The first attribute in the list that matches the schema.
     */
    protected String whichAttributeIsBest(String [] p_attrs, DirContext p_classSchema, boolean p_required){
	// Candidates are tried in array order and the first one found wins: for {"uid","cn"} on a
	// class that declares only cn, the result is "cn". An empty array, or no match at all, gives
	// null.
	for(int i=0; i  < p_attrs.length; i++) 
	    if(doesSchemaContainAttribute(p_classSchema, p_attrs[i], p_required)) return p_attrs[i];	
	return null;
    }

	
    protected LdapDefaultsGenerator(String p_serverURL, String p_serverPort, boolean p_useSSL, String p_appUserDN, String p_appPassword) throws AuthenticationException, NamingException, WFSSecurityException {
	// The connection settings are kept so setDefaultParameterValues can create the server and
	// store the application credentials.
	m_serverURL = p_serverURL; m_serverPort = p_serverPort;  m_useSSL = p_useSSL;	m_appUserDN  = p_appUserDN; m_appPassword = p_appPassword;

	/* establishes a basic connection */
	m_dirContext = DirectoryServiceUtil.getDirContext(p_serverURL, p_serverPort, p_useSSL, p_appUserDN, p_appPassword);
	// A null context is turned into WFSSecurityException; schema lookup failures below propagate
	// as NamingException.
	if(m_dirContext == null) throw new WFSSecurityException("LdapDefaultsGenerator:255 - Unable to create an initial dir context for the defaults generation.");
	m_rootSchema =  m_dirContext.getSchema("");
	m_classSchema = (DirContext) m_rootSchema.lookup("ClassDefinition");
		 
	/* gets the correct class names */
	m_userClass = getUserClass();  m_groupClass = getGroupClass();
	// getUserClass and getGroupClass have just run, when only the connection and schema fields
	// above are set; a null from either aborts construction.
	if(m_userClass == null) throw new WFSSecurityException("LdapDefaultsGenerator:223 - The LDAP user class could not be found.");
	if(m_groupClass == null) throw new WFSSecurityException("LdapDefaultsGenerator:226 - The LDAP group class could not be found.");
	// Both schemas are fetched again through getClassSchema and are null if that lookup fails.
	m_userClassSchema = getUserClassSchema(); m_groupClassSchema = getGroupClassSchema();
    }
    protected DirContext getUserClassSchema() { return getClassSchema(getUserClass());  }
    protected DirContext getGroupClassSchema() { return getClassSchema(getGroupClass());  }
		
    private String m_serverURL, m_serverPort; 	private boolean m_useSSL;    private String m_appUserDN, m_appPassword;
    protected InitialDirContext m_dirContext; 	protected DirContext m_rootSchema, m_classSchema; 	protected String m_userClass, m_groupClass; 	protected DirContext m_userClassSchema, m_groupClassSchema;
    /**
     * Registers this class's header string with ClassVersionCache when the class is initialised.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/LdapDefaultsGenerator.java,v 42.3 2004/09/17 17:52:13 devuser1 Exp $");
}
