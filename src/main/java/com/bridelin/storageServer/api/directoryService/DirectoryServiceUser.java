package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Represents a {@link com.bridelin.security.api.User} that is authenticated against and retrieved from an LDAP directory.
 * This class maps internal LDAP user attributes to similar WFS concepts and attributes.
 */
public class DirectoryServiceUser extends UserBase
{

    // A DirectoryServiceUser object represents a user logged in via an external LDAP directory.
    //
    // Note: the setters call the base class and then remove the user from the LDAP session cache.

    /**
     * FOR INTERNAL USE ONLY
     */
    public DirectoryServiceUser(String p_principalIDNonHTTPSafe)
    {

        super(ServletUtil.string2HttpSafe(p_principalIDNonHTTPSafe));
        return;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    public DirectoryServiceUser(String p_principalIDNonHTTPSafe, String p_username, String p_displayName,
                                Domain p_userDomain, String p_DN)
    {

        this(p_principalIDNonHTTPSafe, p_username, p_displayName,
             null, null, null, null, null, null, null, null, null, null, null, null,
             p_userDomain, p_DN);
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    public DirectoryServiceUser(String p_principalIDNonHTTPSafe, String p_username, String p_displayName,
                                String p_location,
                                VirtualServer p_homeDirectoryVirtualServer, String p_homeDirectory,
                                String p_languageCode, Integer p_dateTimeFormatCode, String p_timezoneCode,
                                String p_emailAddress, String p_groupsDigest,
                                String p_registrationToken, Timestamp p_creationDate, Timestamp p_lastUpdateDate,
                                byte[] p_authenticator, Domain p_domain, String p_DN)
    {

        super(ServletUtil.string2HttpSafe(p_principalIDNonHTTPSafe), p_username, p_displayName, p_location,
              p_homeDirectoryVirtualServer, p_homeDirectory, p_languageCode, p_dateTimeFormatCode, p_timezoneCode,
              p_emailAddress, p_groupsDigest, p_registrationToken, p_creationDate, p_lastUpdateDate, p_authenticator);

        m_userDomain = p_domain;
        m_DN = p_DN;

        return;
    }

    /**
     * Returns the principal URL for a User.
     *
     * @param p_context the servlet context to do the lookup in
     * @return the principal URL, or null for the built-in principals
     * @exception BridelinException
     */
    public String getPrincipalURL(BridelinServletContext p_context)
        throws BridelinException
    {

        String l_principalURL = null;
        String l_principalID = getPrincipalID();

        if(l_principalID.equals("ALL_PRINCIPALS@PUBLIC") || l_principalID.equals("AUTHENTICATED@PUBLIC") ||
           l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
            return null;

        URL l_baseURL = null;
        try
        {
            l_baseURL = new URL(p_context, Parameters.getPrincipalServletOutPrefix());
        }catch(MalformedURLException l_mue)
        {
            String l_msg = "DirectoryServiceUser.getPrincipalURL():334 - Error forming URL";
            XSSLog.logException(XSSLog.ERROR, l_msg, l_mue);
            throw new PlugInException(l_msg, l_mue);
        }
        String l_base = l_baseURL.toString();

        l_principalURL = new StringBuffer().append(l_base).append("/").append("ldap").
            append("/").append(StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(this.getDomain().getName()))).
            append("/").
            append(DirectoryServicePrincipalManager.getUsersUrlSegment()).
            append("/").
            append(StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getUsername())))
            .toString();

        return l_principalURL;
    }

    /**
     * Returns the display name of the User, or an empty string if none.
     */
    public String getDisplayName()
        throws BridelinException
    {

        String l_displayName = super.getDisplayName();
        if(l_displayName == null)
            return "";
        else
            return l_displayName;
    }

    /**
     * Returns the name of the User's domain as its location.
     *
     * @return the domain name, or null if the User has no domain
     * @exception BridelinException
     */
    public String getLocation()
        throws BridelinException
    {

        if(getDomain() != null)
            return getDomain().getName();
        else
            return null;
    }

    /**
     * Retrieves a list of the principal group pathes to which the User
     * belongs. The List will contain the principal paths for each group to
     * wich the User belongs. The user is granted the permissions for each
     * group in the list.
     *
     * @return a String array of WFS principal group pathes
     * @exception WFSSecurityException
     */
    public String[] getGroupMembership()
        throws WFSSecurityException
    {

        if((m_allGroups == null) && (!this.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)))
        {
            // Get all groups from both sources
            String[] l_dirSvcGroups = getDirectoryServiceGroups();
            String[] l_wfsGroups = getWfsGroups();
            String[] l_allGroups = (String[])StringUtil.concatStringArrays(l_dirSvcGroups, l_wfsGroups);

            // Remove duplicates
            l_allGroups = ServletUtil.removeDuplicates(l_allGroups);

            // Sort them
            Arrays.sort(l_allGroups);

            if(XSSLog.m_bBridelinUserTrace)
            {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:219", "  (getGroupMembership) l_allGroups: " + StringUtil.stringArrayToString(l_allGroups, "  :: "));
            }

            // Cache
            m_allGroups = l_allGroups;

            // Early GC
            l_dirSvcGroups = null;
            l_wfsGroups = null;
            l_allGroups = null;
        }

        if(m_allGroups == null)  // getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)
            return new String[0];
        else
            return m_allGroups;
    }

    /**
     * Returns an identifier representing the state of the groups to which
     * the user belongs. The LDAP cache is checked first; otherwise the
     * base class digest is used.
     *
     * @exception BridelinException
     */
    public String getGroupMembershipDigest()
        throws BridelinException
    {

        if(m_groupDigest == null)
        {
            // check the cache
            m_groupDigest = LdapCaches.getLdapCaches().getGroupDigestFromCache(getPrincipalID());

            // If we got anything, then we're done
            if(m_groupDigest != null)
                return m_groupDigest;

            // It wasn't cached.  Try to get it.
            m_groupDigest = super.getGroupMembershipDigest();
        }
        return m_groupDigest;
    }

    /**
     * Looks up the User's home directory.
     *
     * @param p_context A valid security context
     * @return the home directory, or null if it is not set or not a directory
     */
    public FileSystemDirectory getHomeDirectory(Context p_context)
        throws BridelinException
    {

        VirtualServer l_vServer = getHomeDirectoryVirtualServer();
        String l_entryName = getHomeDirectoryName();
        FileSystemDirectory l_returnDir = null;

        if(l_vServer == null || l_entryName == null)
            return null;

        FileSystemEntry l_entry = FileSystem.findEntry(l_vServer, l_entryName, false,
                                                       p_context);
        if(l_entry != null && l_entry instanceof FileSystemDirectory)
            l_returnDir = (FileSystemDirectory)l_entry;

        return l_returnDir;
    }

    /**
     * Returns the User's email address.
     *
     * @return email address, returns an empty string if none
     */
    public String getEmailAddress()
        throws BridelinException
    {

        String l_emailAddress = super.getEmailAddress();
        if(l_emailAddress == null)
            return "";
        else
            return l_emailAddress;
    }

    /**
     * Determines if User registration is enabled.
     *
     * @return always false
     */
    public static boolean isRegistrationEnabled()
    {

        return false;
    }

    public String getUsername()
        throws BridelinException
    {

        return getID();
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    public String getDN()
    {

        return m_DN;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    public Domain getDomain()
    {

        return m_userDomain;
    }

    /**
     * Returns a boolean value representing the registration status
     *
     * @return always true
     * @exception BridelinException
     */
    public boolean isRegistered()
        throws BridelinException
    {

        return true;
    }

    /**
     * @see com.bridelin.security.api.User#setDisplayName
     */
    public void setDisplayName(String p_displayName)
        throws BridelinException
    {

        super.setDisplayName(p_displayName);
        invalidateSessionCache();
    }

    /**
     * @see com.bridelin.security.api.User#setEmailAddress
     */
    public void setEmailAddress(String p_emailAddress)
        throws BridelinException
    {

        super.setEmailAddress(p_emailAddress);
        invalidateSessionCache();
    }

    /**
     * Assigns the home directory entry for the User by it's pathname and
     * invalidates the session cache.
     *
     * @param p_homeDirectoryName this is a path to the directory Entry
     * @param p_homeDirectoryVirtualServer a reference to the virtual server
     * @exception BridelinException
     */
    public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer)
        throws BridelinException
    {

        super.setHomeDirectory(p_homeDirectoryName, p_homeDirectoryVirtualServer);
        invalidateSessionCache();
    }

    /**
     * Assigns the DateTime Format code to the User for DateTime fields to
     * display in that format.
     *
     * @param p_formatCode an integer to denote the format in which to display
     * DateTime fields.
     * @exception BridelinException
     */
    public void setUserDateTimeFormat(int p_formatCode)
        throws BridelinException
    {

        super.setUserDateTimeFormat(p_formatCode);
        invalidateSessionCache();
    }

    /**
     * Assigns the Language code to the User for language constants to display
     * in that language.
     *
     * @param p_languageCode a String entry which denotes the language
     * translations to display to the user.
     * @param p_context a Secuity Context
     * @exception BridelinException
     */
    public void setUserLanguageCode(String p_languageCode, Context p_context)
        throws BridelinException
    {

        super.setUserLanguageCode(p_languageCode, p_context);
        invalidateSessionCache();
    }

    /**
     * Assigns the Time Zone code to the User for DateTime constants to display
     * in that time zone.
     *
     * @param p_timezoneCode a String entry which denotes the time zone to
     * display times in.
     * @param p_context A Users Context
     * @exception BridelinException
     */
    public void setUserTimezoneCode(String p_timezoneCode, Context p_context)
        throws BridelinException
    {

        super.setUserTimezoneCode(p_timezoneCode, p_context);
        invalidateSessionCache();
    }

    public static String[] getExtraAttributeNames()
    {

        return m_extraAttributeNames;
    }

    public static void setExtraAttributeNames(String[] p_extraAttributeNames)
    {

        m_extraAttributeNames = p_extraAttributeNames;
    }

    // Collects the names of all LDAP attributes to fetch for a user: userid,
    // display name, email, object class, unique id (unless it is "dn") and
    // the configured extra attributes.
    protected static String[] getAllAttributeNamesForUser()
        throws WFSSecurityException
    {

        Vector l_names = new Vector(10);
        String l_useridAttributeName = Parameters.getLdapAttributeNameForUserid();
        if(l_useridAttributeName != null && !l_useridAttributeName.equals(""))
            l_names.add(l_useridAttributeName);
        String l_displayNameAttributeName = Parameters.getLdapAttributeNameForUserDisplayName();
        if(l_displayNameAttributeName != null && !l_displayNameAttributeName.equals(""))
            l_names.add(l_displayNameAttributeName);
        String l_emailAttributeName = Parameters.getLdapAttributeNameForUserEmail();
        if(l_emailAttributeName != null && !l_emailAttributeName.equals(""))
            l_names.add(l_emailAttributeName);
        String l_objectClassName = Parameters.getLdapObjectClassAttrName();
        if(l_objectClassName != null && !l_objectClassName.equals(""))
            l_names.add(l_objectClassName);
        else
            throw new WFSSecurityException("DirectoryServiceUser:468  Object class name for LDAP must not be null.");

        String l_uniqueIDName = Parameters.getLdapUniqueValueAttributeName();
        if(l_uniqueIDName != null && !l_uniqueIDName.equals(""))
        {
            if(!l_uniqueIDName.toLowerCase().equals("dn"))
                l_names.add(l_uniqueIDName);
        }
        else
            throw new WFSSecurityException("DirectoryServiceUser:468  Object class name for LDAP must not be null.");

        // Add the extra attributes
        String[] l_extraAttributeNames = getExtraAttributeNames();
        for(int i = 0; i < l_extraAttributeNames.length; i++)
            l_names.add(l_extraAttributeNames[i]);

        // Pull it out
        String[] l_returnAttributeNames = new String[l_names.size()];
        l_names.copyInto(l_returnAttributeNames);

        return l_returnAttributeNames;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    public Hashtable getExtraAttributes()
    {

        return m_extraLDAPAttrs;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    protected String[] getDirectoryServiceGroups()
        throws WFSSecurityException
    {

        if(m_dirSvcGroups == null)
        {

            HashSet l_allDirectoryServiceGroupsForThisUser = getDirectoryServiceGroupsHash();

            int l_arrayIndex = 0;
            m_dirSvcGroups = new String[l_allDirectoryServiceGroupsForThisUser.size()];
            for(Iterator l_iter = l_allDirectoryServiceGroupsForThisUser.iterator(); l_iter.hasNext(); )
            {
                m_dirSvcGroups[l_arrayIndex] = ServletUtil.string2HttpSafe((String)l_iter.next());
                l_arrayIndex++;
            }
        }
        return m_dirSvcGroups;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    protected String getValidSessionID()
    {

        return m_validSessionID;
    }

    /**
     * FOR INTERNAL USE ONLY
     */
    protected void setValidSessionID(String p_validSessionID)
    {

        m_validSessionID = p_validSessionID;
    }

    //-------------------------------------------------
    // Protected Methods
    //-------------------------------------------------
    protected HashSet getDirectoryServiceGroupsHash()
        throws WFSSecurityException
    {

        HashSet l_allDirectoryServiceGroups = new HashSet();

        try
        {
            //1. Determine all group containers

            Domain[] l_allGroupDomains = Domain.getGroupDomains();
            Domain l_groupDomain = null;
            boolean l_getGroupsFromUserMemberOf = false;
            boolean l_getGroupsFromGroupMembers = false;

            if(!Parameters.getLdapAttributeNameForMembersOf().equals(""))
                l_getGroupsFromUserMemberOf = true;

            if(!Parameters.getLdapGroupMemberAttrName().equals(""))
            {
                if (!Parameters.isLdapMemberOfInclusive() || Parameters.getLdapAttributeNameForMembersOf().equals(""))
                    l_getGroupsFromGroupMembers = true;
            }//end if

            if(XSSLog.m_bBridelinUserTrace)
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:710", "The control flags to determine group membership are:  getGroupsFromUserMemberOf=" + l_getGroupsFromUserMemberOf + " getGroupsFromGroupMembers=" + l_getGroupsFromGroupMembers);

            if(!l_getGroupsFromUserMemberOf && !l_getGroupsFromGroupMembers)
                throw new WFSSecurityException("DirectoryServiceUser:717 There may be a configuration error.  Both control flags to determine group membership are false");

            //2. getDirectContainingGroups
            if(l_getGroupsFromUserMemberOf)
            {
                l_allDirectoryServiceGroups = getDirectGroupsUsingMemberOf();
                if(XSSLog.m_bBridelinUserTrace)
                    XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:733", "Direct Containing Groups (via USER.memberOf): " + StringUtil.stringCollectionToString(l_allDirectoryServiceGroups, " :: "));
            }

            if(l_getGroupsFromGroupMembers)
            {
                HashSet l_directContainingGroupsUsingMembers = new HashSet();
                HashSet l_directGroupsInDomain = new HashSet();

                for(int i = 0; i < l_allGroupDomains.length; i++)
                {
                    l_directGroupsInDomain = getDirectContainingGoups(getDN(), l_allGroupDomains[i]);
                    l_directContainingGroupsUsingMembers.addAll(l_directGroupsInDomain);
                }

                if(XSSLog.m_bBridelinUserTrace)
                    XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:733", "Direct Containing Groups (via GROUP.members): " + StringUtil.stringCollectionToString(l_directContainingGroupsUsingMembers, " :: "));

                //3. add direct containing groups to the hashset
                l_allDirectoryServiceGroups.addAll(l_directContainingGroupsUsingMembers);

                //4. determine containing groups of direct containing groups and add them to hashset
                HashSet l_workedOnAndFound = new HashSet();
                HashSet l_toWorkOn = l_allDirectoryServiceGroups;
                HashSet l_newFound = new HashSet();
                Iterator l_toWorkOnIterator = l_toWorkOn.iterator();
                String l_groupDNToWorkOn = null;

                while(l_toWorkOnIterator.hasNext())
                {
                    l_groupDNToWorkOn = (String)l_toWorkOnIterator.next();
                    l_workedOnAndFound.add(l_groupDNToWorkOn);

                    for(int i = 0; i < l_allGroupDomains.length; i++)
                    {
                        //get containing groups of l_groupDNToWorkOn from the current domain
                        l_newFound = getDirectContainingGoups(l_groupDNToWorkOn, l_allGroupDomains[i]);

                        //remove groups from newFound that are already in workedOnAndFound
                        HashSet l_newToWorkOn = new HashSet();
                        l_newToWorkOn.addAll(l_newFound);
                        l_newToWorkOn.removeAll(l_workedOnAndFound);

                        //add newToWorkOn entries to toWorkOn
                        l_toWorkOn.addAll(l_newToWorkOn);
                    }
                    //now remove l_groupDNToWorkOn since it is processed
                    l_toWorkOn.remove(l_groupDNToWorkOn);

                    l_toWorkOnIterator = l_toWorkOn.iterator();
                }//end while

                //add in workedOnAndFound entries to allDirectoryServiceGroups

                l_allDirectoryServiceGroups.addAll(l_workedOnAndFound);
            }//end if

            if(XSSLog.m_bBridelinUserTrace)
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:772", "All DirSvc Groups: " + StringUtil.stringCollectionToString(l_allDirectoryServiceGroups, " :: "));
        }
        catch(Exception l_ex)
        {
            if(l_ex instanceof WFSSecurityException)
                throw (WFSSecurityException)l_ex;
            else
                throw new WFSSecurityException("DirectoryServiceUser.getDirectoryServiceGroupsHash():808", l_ex);
        }

        return l_allDirectoryServiceGroups;
    }

    protected void setExtraAttributes(Hashtable p_extraLDAPAttrs)
    {

        m_extraLDAPAttrs = p_extraLDAPAttrs;
    }

    //This function determines the direct contaning groups looking at the value of "memberOf" attribute
    //on a user object.
    //#########################################################
    protected HashSet getDirectGroupsUsingMemberOf()
        throws WFSSecurityException
    {
        HashSet l_dirSvcGroups = new HashSet();
        NamingEnumeration l_searchResultsEnum = null;
        SearchResult l_searchResult = null;


        try
        {
            //Get attribute names to get (only memberOf attribute)
            String l_memberOfAttributeName = Parameters.getLdapAttributeNameForMembersOf();
            if(l_memberOfAttributeName.equals(""))
                throw new WFSSecurityException("DirectoryServiceUser:670  Expected value for memberof attribute name");
            else
            {
                String[] l_attributeNamesToGet = {l_memberOfAttributeName};
                Attributes l_userAttributes = DirectoryServiceUtil.getObjectAttributes(ServletUtil.httpSafe2String(getDN()), l_attributeNamesToGet);
                if(l_userAttributes != null)
                {
                    Attribute l_LDAPAttr = l_userAttributes.get(l_memberOfAttributeName);

                    if(l_LDAPAttr != null)
                    {
                        NamingEnumeration l_attributeValues = l_LDAPAttr.getAll();
                        String l_groupDN = null;
                        while(l_attributeValues.hasMore())
                        {
                            l_groupDN = l_attributeValues.next().toString();

                            l_dirSvcGroups.add(l_groupDN);
                        }
                    }
                }
            }

        }
        catch(NamingException l_nex)
        {
            throw new WFSSecurityException("DirectoryServiceUser:688 ", l_nex);
        }

        return l_dirSvcGroups;
    }

    //This function determines the direct contaning groups looking at the value of "member" attribute
    //on a group object.
    //#########################################################
    protected HashSet getDirectContainingGoups(String p_memberDN, Domain p_domain)
        throws WFSSecurityException
    {
        HashSet l_directContainingGroups = new HashSet();
        String[] l_attributeNamesToGet = new String[0]; //no attributes, only DNs please
        SearchControls l_searchControls = DirectoryServiceUtil.getDefaultSearchControls();
        l_searchControls.setReturningAttributes(l_attributeNamesToGet);
        NamingEnumeration l_searchResultsEnum = null;
        SearchResult l_searchResult = null;

        String l_searchFilter = "(& (" + Parameters.getLdapObjectClassAttrName() + "=" +
                Parameters.getLdapGroupObjectClass() + ") " +
                "(" + Parameters.getLdapGroupMemberAttrName() + "=" + escapeFilterValue(p_memberDN) + ") " + ")";
        String l_searchContext = p_domain.getDN();

        InitialDirContext l_dirContext = DirectoryServiceUtil.getDirectoryContextForAdmin();

        l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(l_dirContext, l_searchFilter,
                l_searchContext, l_searchControls);

        try
        {
            while(l_searchResultsEnum != null && l_searchResultsEnum.hasMore())
            {
                l_searchResult = (SearchResult)l_searchResultsEnum.next();
                String l_groupDN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult,
                        l_searchContext);

                l_directContainingGroups.add(l_groupDN);
            }
        }
        catch(PartialResultException l_ex)
        {
            //This is actually OK; it probably means that while searching
            //we got back some referrals.  If the referrals are "successful", then the search
            //will be just fine and everything will work.
            //We ignore this exception
            if(XSSLog.m_bBridelinUserTrace)
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:754", "Ignoring PartialResultException; probably success with referral");
        }
        catch(CommunicationException l_ce)
        {
            throw new WFSSecurityException("DirectoryServiceUser:779", l_ce);
        }
        catch(NamingException l_ne)
        {
            throw new WFSSecurityException("DirectoryServiceUser:755", l_ne);
        }
        finally
        {
            try
            {
                l_dirContext.close();
            }
            catch(NamingException l_ne)
            {
                if(XSSLog.m_bBridelinUserTrace)
                    XSSLog.logException(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:770", l_ne);
            }
        }
        return l_directContainingGroups;
    }

    // Escapes a value for use inside an LDAP search filter (RFC 4515)
    private static String escapeFilterValue(String p_value)
    {
        if(p_value == null)
            return null;

        StringBuffer l_escaped = new StringBuffer(p_value.length());
        for(int i = 0; i < p_value.length(); i++)
        {
            char l_char = p_value.charAt(i);
            switch(l_char)
            {
                case '\\':
                    l_escaped.append("\\5c");
                    break;
                case '*':
                    l_escaped.append("\\2a");
                    break;
                case '(':
                    l_escaped.append("\\28");
                    break;
                case ')':
                    l_escaped.append("\\29");
                    break;
                case '\u0000':
                    l_escaped.append("\\00");
                    break;
                default:
                    l_escaped.append(l_char);
            }
        }
        return l_escaped.toString();
    }

    protected String[] getWfsGroups()
        throws WFSSecurityException
    {

        if(m_wfsGroups == null)
        {
            String[] l_wfsGroups = null;
            try
            {
                l_wfsGroups = super.getGroupMembership();
            }
            catch(com.bridelin.security.api.WFSSecurityException l_wse)
            {
                // Security exceptions are passed on unchanged
                throw l_wse;
            }
            catch(BridelinException l_xe)
            {
                throw new WFSSecurityException("DirectoryServiceUser:828", l_xe);
            }
            if(l_wfsGroups != null)
                m_wfsGroups = l_wfsGroups;
            else
                m_wfsGroups = new String[0];
        }

        return m_wfsGroups;
    }

    protected void invalidateSessionCache()
    {

        if(XSSLog.m_bBridelinUserTrace)
            XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:664", "DirectoryServiceUser.invalidateSessionCache()");

        if(getValidSessionID() != null)
        {
            // This user is a session user; thus we should remove their object from the session cache
            // so the next time we authenticate against LDAP will be re-fetched
            if(XSSLog.m_bBridelinUserTrace)
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServiceUser:670", "(invalidateSessionCache)  removing user from session cache ");
            LdapCaches.getLdapCaches().removeUserFromSessionCache(getValidSessionID());
        }
    }

    protected void getExtraUserAttributesFromDirectory()
        throws WFSSecurityException
    {

        String[] l_attributesToGet = getExtraAttributeNames();

        if((l_attributesToGet == null) || (l_attributesToGet.length == 0))
        {
            return;
        }
        else
        {
            Attributes l_userAttributes = DirectoryServiceUtil.getObjectAttributes(m_DN, l_attributesToGet);

            if(l_userAttributes == null)
                return;

            String[] l_attributeNames = getExtraAttributeNames();

            Hashtable l_extraLDAPAttrs = new Hashtable();

            for(int i = 0; i < l_attributeNames.length; i++)
            {

                String l_userAttributeName = l_attributeNames[i];
                Attribute l_extraAttribute = l_userAttributes.get(l_userAttributeName);

                if(l_extraAttribute != null)
                {
                    String l_attrLDAPValue;
                    try
                    {
                        l_attrLDAPValue = (String)l_extraAttribute.get();
                        if(XSSLog.m_bBridelinUserTrace)
                            XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DirectoryServicePrincipalManager", "(buildDirectoryServiceUser) Adding Extra LDAP Attr, name: " +
                                                                        l_userAttributeName + " l_attrLDAPValue: " + l_attrLDAPValue);

                        l_extraLDAPAttrs.put(l_userAttributeName, l_extraAttribute);
                    }
                    catch(NamingException l_ne)
                    {
                        XSSLog.logException(XSSLog.BRIDELIN_USER_ERROR, "DirectoryServiceUser:836", l_ne);
                    }
                }
            }
            setExtraAttributes(l_extraLDAPAttrs);
        }
    }

    private String m_DN = null;
    private String m_validSessionID = null;
    private Domain m_userDomain = null;
    private Hashtable m_extraLDAPAttrs = null;
    private String m_groupDigest = null;

    // Groups
    private String[] m_allGroups = null; // Combination of Directory Service and WFS groups, cached
    private String[] m_dirSvcGroups = null; // Directory Service based, cached
    private String[] m_wfsGroups = null; // WFS based, cached

    private static String[] m_extraAttributeNames = new String[0];

    public static String m_className = "com.bridelin.storageServer.api.directoryService.DirectoryServiceUser";

    // RCS
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/directoryService/DirectoryServiceUser.java,v 42.4 2004/10/01 20:50:39 devuser Exp $");

}
