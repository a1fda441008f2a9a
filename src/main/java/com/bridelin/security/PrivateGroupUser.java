package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Collection;

/**
 *  A group whose name is that of a user. Most user operations are not supported by this class.
 *
 * @name PrivateGroupUser
 */

public class PrivateGroupUser extends UserBase {

    /**
     * Constructs PrivateGroupUser with same name as user.
     * 
     * @param principalID The user's principal ID.
     * @param username    The user's name. It's also this group's name.
     */
    public PrivateGroupUser(String principalID, String username) throws BridelinException {
        // The username is passed twice, so this group's name fills both name arguments of the
        // base. The rest are fixed defaults from Parameters plus the current GMT time, taken once
        // at construction.
        super(principalID, username, username, null, null, Parameters
                .getHomeDirForUnauthUsers(), null, new Integer(1), Parameters
                .getDefaultTimezone(), "", null, null, ServletUtil.getGMT(), ServletUtil.getGMT(),
                null);
    }

    /**
     * Not supported for this class.
     *
     * @name getPrincipalURL
     */
    public String getPrincipalURL(BridelinServletContext ctx) throws BridelinException {
        // Callers holding a UserBase must be ready for WFSSecurityException here and from every
        // other member of this class marked unsupported. The numeric tag in each message tells the
        // throwing methods apart in logs.
        throw new WFSSecurityException("PrivateGroupUser:101 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name getLocation
     */
    public String getLocation() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:105 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name getAuthenticator
     */
    public byte[] getAuthenticator() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:111 - method not supported for this class.");
    }

    /**
     * Returns the format used for date/time-related properties that are displayed to a particular
     * user.
     *
     * @name getDateFormat
     */
    public DateFormat getDateFormat() throws BridelinException {
        // These getters just delegate. Their values come from what the constructor passed to the
        // base class.
        return super.getDateFormat();
    }

    /** 
     * @name getPrincipalID
     */
    public String getPrincipalID() {
        return super.getPrincipalID();
    }

    /**
     * Always returns an empty array.
     *
     * @name getGroupMembership
     */
    public String[] getGroupMembership() throws BridelinException {
        // A fresh empty array is built on each call, so a caller that writes into it affects no
        // other caller.
        return new String[] {};
    }

    /**
     * Returns the digest of this instance's group membership.
     *
     * @name getGroupMembershipDigest
     */
    public String getGroupMembershipDigest() throws BridelinException {
        return super.getGroupMembershipDigest();
    }

    /**
     * Recalculates the group membership digest.
     *
     * @name recalculateGroupMembershipDigest
     */
    public String recalculateGroupMembershipDigest() throws BridelinException {
        return super.recalculateGroupMembershipDigest();
    }

    /**
     * Returns this PrivateGroupUser' "creation" date.
     *
     * @name getCreationDate
     */
    public Timestamp getCreationDate() {
        return super.getCreationDate();
    }

    /**
     * Returns the default (home) FileSystemDirectory. Has no meaning to PrivateGroupUser.
     *
     * @name getHomeDirectory
     */
    public FileSystemDirectory getHomeDirectory(Context ctx) throws BridelinException {
        return super.getHomeDirectory(ctx);
    }

    /**
     * Returns the path of the default home directory. Has no meaning to PrivateGroupUser.
     *
     * @name getHomeDirectoryName
     */
    public String getHomeDirectoryName() throws BridelinException {
        return super.getHomeDirectoryName();
    }

    /**
     * Returns the VirtualServer where the default (home) directory resides. Has no meaning to
     * PrivateGroupUser.
     *
     * @name getHomeDirectoryVirtualServer
     */
    public VirtualServer getHomeDirectoryVirtualServer() throws BridelinException {
        return super.getHomeDirectoryVirtualServer();
    }

    /**
     * Returns this PrivateGroupUser' "date format code".
     *
     * @name getDateFormatCode
     */
    public int getDateFormatCode() throws BridelinException {
        return super.getDateFormatCode();
    }

    /**
     * Returns this PrivateGroupUser' "timezone code".
     *
     * @name getTimezoneCode
     */
    public String getTimezoneCode() throws BridelinException {
        return super.getTimezoneCode();
    }

    /**
     * Not supported for this class.
     *
     * @name getLastUpdateDate
     */
    public Timestamp getLastUpdateDate() throws BridelinException {
        // This throws even though the constructor supplied timestamps. Only getCreationDate
        // exposes one of them.
        throw new WFSSecurityException("PrivateGroupUser:175 - method not supported for this class.");
    }

    /**
     * Returns this PrivateGroupUser' "language code".
     *
     * @name getLanguageCode
     */
    public String getLanguageCode() throws BridelinException {
        return super.getLanguageCode();
    }

    /** 
     * @name getID
     */
    public String getID() throws BridelinException {
        return super.getID();
    }

    /**
     * @name getDisplayName
     */
    public String getDisplayName() throws BridelinException {
        return super.getDisplayName();
    }

    /**
     * Not supported for this class.
     *
     * @name getEmailAddress
     */
    public String getEmailAddress() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:201 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name getRegisterUserToken
     */
    public String getRegisterUserToken() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:205 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name isRegistered
     */
    public boolean isRegistered() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:211 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name getProperties
     */
    public Property[] getProperties(BridelinServletContext ctx) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:215 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setAuthenticator
     */
    public void setAuthenticator(byte[] password) throws BridelinException {
        // Every setter below throws, so an instance keeps the values it was given at construction.
        throw new WFSSecurityException("PrivateGroupUser:221 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setID
     */
    public void setID(String id) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:225 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setDisplayName
     */
    public void setDisplayName(String dispname) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:231 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setHomeDirectory
     * @see com.bridelin.security.api.UserBase
     */
    public void setHomeDirectory(String homeDirectoryName, VirtualServer homeDirectoryVS)
            throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:253 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setUserDateTimeFormat
     */
    public void setUserDateTimeFormat(int dateFormatCode) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:251 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setUserTimezoneCode
     */
    public void setUserTimezoneCode(String timezoneCode, Context c) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:255 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setUserLanguageCode
     */
    public void setUserLanguageCode(String languageCode, Context c) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:261 - method not supported for this class.");
    }

    /**
     * Not supported for this class.
     *
     * @name setEmailAddress
     */
    public void setEmailAddress(String email) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:265 - method not supported for this class.");
    }

    /**
     * Not supported for this class
     *
     * @name getContactList
     */
    public Principal[] getContactList() throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:271 - method not supported for this class");
    }

    /**
     * Not supported for this class
     *
     * @name getPrincipalsFromResultSet
     */
    private Collection getPrincipalsFromResultSet(JDBCResultSet rs) throws BridelinException,
            InternalException {
        throw new WFSSecurityException("PrivateGroupUser:275 - method not supported for this class");
    }

    /**
     * Not supported for this class
     *
     * @name addContact
     */
    public void addContact(Principal newContact) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:281 - method not supported for this class");
    }

    /**
     * Not supported for this class
     *
     * @name removeContact
     * @see com.bridelin.security.api.UserBase
     */
    public void removeContact(Principal oldContact) throws BridelinException {
        throw new WFSSecurityException("PrivateGroupUser:285 - method not supported for this class");
    }

    /** 
     * @name hashCode
     */
    public int hashCode() {
        // This defers to the base class, like equals below. Keep the two in step so that equal
        // instances always hash alike.
        return super.hashCode();
    }

    /** 
     * @name equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Not supported for this class
     *
     * @name validateAuthenticator
     */
    public void validateAuthenticator(byte[] authenticator) throws AuthenticationException,
            WFSSecurityException {
        // This throws WFSSecurityException, not AuthenticationException. A caller that catches
        // only authentication failures will see it propagate.
        throw new WFSSecurityException("PrivateGroupUser:301 - method not supported for this class");
    }
}
