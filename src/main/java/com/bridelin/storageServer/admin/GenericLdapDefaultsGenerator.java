/*
 * Supplies LDAP schema defaults for a directory server of no particular known type. Most attribute
 * getters pass a fixed list of candidate names to the inherited whichAttributeIsBest, together
 * with the user or group class schema and whether the attribute is required. The user and group
 * classes are found by trying candidate class names in order until getClassSchema returns a
 * schema. The unique ID attribute, search mode, object class attribute and member-of flag are
 * fixed constants.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.Parameters;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

public class GenericLdapDefaultsGenerator extends LdapDefaultsGenerator {

    public GenericLdapDefaultsGenerator(String p_serverURL, String p_serverPort, boolean p_sslFlag, 
            String p_appUserDN, String p_appPassword) 
            throws AuthenticationException, NamingException, WFSSecurityException {
    	super(p_serverURL, p_serverPort, p_sslFlag, p_appUserDN, p_appPassword);
    }
    
    public String getObjectClass() {
        return OBJECT_CLASS;
    }
    
    public String getGroupMembersAttribute() {
        // Group member and display name attributes are looked up against the group schema and
        // marked required.
        return whichAttributeIsBest(GROUP_MEMBER_ATTRS, m_groupClassSchema, REQUIRED);
    }
    
    public String getGroupDisplayNameAttribute() {
        return whichAttributeIsBest(GROUP_DISPLAYNAME_ATTRS, m_groupClassSchema, REQUIRED);
    }
    
    public String getUserUsernameAttribute() {
        return whichAttributeIsBest(USER_USERNAME_ATTRS, m_userClassSchema, REQUIRED);
    }
    
    public String getUserUniqueIDAttribute() {
        return USER_UNIQUEID_ATTR;
    }
    
    public String getUserDisplayNameAttribute() {
        return whichAttributeIsBest(USER_DISPLAYNAME_ATTRS, m_userClassSchema, REQUIRED);
    }

    public String getUserEmailAttribute() {
        // Email and member-of are passed as not required, unlike the username and display name
        // lookups above.
        return whichAttributeIsBest(USER_EMAIL_ATTRS, m_userClassSchema, !REQUIRED);
    }
    
    public String getUserMemberOfAttribute() {
        return whichAttributeIsBest(USER_MEMBEROF_ATTRS, m_userClassSchema, !REQUIRED);
    }
    
    public boolean isUserMemberOfAttributeInclusive() {
        return USER_MEMBEROF_ATTR_INCLUSIVE;
    }
    
    public String getSearchMode() {
        return SEARCH_MODE_DEFAULT;
    }
    
    public int getLdapType() {
        // Reports this generator as the custom LDAP type in the server parameters.
        return Parameters.LDAP_TYPE_CUSTOM;
    }
    
    protected String getUserClass() {
        for (int i = 0; i < USER_CLASSES.length; i++) {
            // The first candidate with a schema wins, so "person" is preferred over "user". If
            // none match, the result is null.
            if (getClassSchema(USER_CLASSES[i]) != null) return USER_CLASSES[i]; 
        }
        return null;
    }
    
    protected String getGroupClass() {
        for (int i = 0; i < GROUP_CLASSES.length; i++) {
            // "group" is tried before "groupOfNames", and null means neither class exists in the
            // schema.
            if (getClassSchema(GROUP_CLASSES[i]) != null) return GROUP_CLASSES[i];
        }
        return null;
    }
    
    private static String GROUP_CLASSES[] = { "group", "groupOfNames" };
    private static String USER_CLASSES[] = { "person", "user" };
    private static String OBJECT_CLASS = "objectClass";

    // Candidate attribute names for each setting
    private static String GROUP_MEMBER_ATTRS[] = {"uniqueMember", "member", "members"};
    private static String GROUP_DISPLAYNAME_ATTRS[] = {"cn", "description", "displayName"};
    private static String USER_DISPLAYNAME_ATTRS[] = {"displayname", "description", "displayName"};
    private static String USER_EMAIL_ATTRS[] = {"mail"};
    private static String USER_MEMBEROF_ATTRS[] = {"ismemberof", "memberOf"};
    private static String USER_USERNAME_ATTRS[] = {"uid", "sn", "sAMAccountName"};

    /**
     * Users are identified by their distinguished name, not by a schema lookup.
     */
    private static String USER_UNIQUEID_ATTR = "dn";
    private static boolean USER_MEMBEROF_ATTR_INCLUSIVE = false;
    private static String SEARCH_MODE_DEFAULT = "contains";
}
