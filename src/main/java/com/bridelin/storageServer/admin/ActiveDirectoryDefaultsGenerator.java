package com.bridelin.storageServer.admin;

import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.Parameters;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * LDAP defaults for an Active Directory server, whose schema is fixed: users are of class "user"
 * (found by sAMAccountName), groups of class "group" (members in "member"), and a user's groups
 * are listed, not inclusively, in "memberOf".
 */
public class ActiveDirectoryDefaultsGenerator extends LdapDefaultsGenerator {

    public ActiveDirectoryDefaultsGenerator(String p_serverURL, String p_serverPort, boolean p_sslFlag,
            String p_appUserDN, String p_appPassword)
            throws AuthenticationException, NamingException, WFSSecurityException {
        super(p_serverURL, p_serverPort, p_sslFlag, p_appUserDN, p_appPassword);
    }

    public String getObjectClass() {
        return "objectClass";
    }

    public String getGroupMembersAttribute() {
        return "member";
    }

    public String getGroupDisplayNameAttribute() {
        return "cn";
    }

    public String getUserUsernameAttribute() {
        return "sAMAccountName";
    }

    public String getUserUniqueIDAttribute() {
        return "dn";
    }

    public String getUserDisplayNameAttribute() {
        return "displayName";
    }

    public String getUserEmailAttribute() {
        return "mail";
    }

    public String getUserMemberOfAttribute() {
        return "memberOf";
    }

    public boolean isUserMemberOfAttributeInclusive() {
        return false;
    }

    public String getSearchMode() {
        return "contains";
    }

    public int getLdapType() {
        return Parameters.LDAP_TYPE_ACTIVE_DIR;
    }

    /** Runs inside the super constructor: static data only. */
    protected String getUserClass() {
        return "user";
    }

    protected String getGroupClass() {
        return "group";
    }
}
