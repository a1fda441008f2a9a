/*
 * Gives a principal manager its default behaviour over user records in a database and over groups
 * kept by GlobalGroup and PrivateGroup. It covers user creation, registration and lookup, searches
 * by ID, display name and e-mail with SQL % wildcards, and mapping of a principals URL space laid
 * out as users or groups, then a principal, then a private group. Each public database method
 * borrows a pooled connection, looks up the UserBaseSql helper for UserBase, maps rows into
 * UserBase objects by column position, and returns the connection in a finally block. Several
 * methods call back through static methods of PrincipalManager, so their results depend on what
 * those methods do. One unauthenticated user is built lazily into a static field and rebuilt by
 * parameter watchers that the constructor registers.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.URLMapImpl;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract and with only a protected constructor, so instances exist only as subclasses, which
 * override the capability flags and may override any public method.
 */
public abstract class PrincipalManagerBase {

    /**
     * Capability flags: each one returns false in this base class, and a subclass overrides those
     * its user model supports. searchForPrincipals and findGroup consult some of them through
     * PrincipalManager before searching.
     */
    public boolean isCreateEnabled() {        return false;    }

    public boolean isContactListEnabled() {        return false;    }
    public boolean isSetAuthenticatorEnabled() {        return false;    }

    public boolean isSetEmailEnabled() {        return false;    }

    public boolean isSetDisplayNameEnabled() {        return false;    }

    public boolean isSetUserDateTimeFormatEnabled() {        return false;    }

    public boolean isSetUserLanguageCodeEnabled() {        return false;    }

    public boolean isSetUserTimezoneCodeEnabled() {        return false;    }
    public boolean isGlobalGroupEnabled() {        return false;    }
    public boolean isPrivateGroupEnabled() {        return false;    }
    public boolean isSearchForUsersEnabled() {        return false;    }

    public boolean isSearchForGroupsEnabled() {        return false;    }
    public boolean isSetUserHomeDirectoryEnabled() {        return false;    }

    public boolean isSetUserIDEnabled() {        return false;    }

    public boolean isWebUICompatibleUser() {        return false;    }


    /**
     * Validates the input, fills in defaults, inserts one user row and returns a UserBase built
     * from the same values without reading the row back. Checks run in order: login ID, location,
     * password length, then, inside the try, home directory and timezone. Any failure throws
     * before the insert, and the finally block rolls back and returns the connection on every
     * path.
     */
    public UserBase createUnregisteredUser( String loginID, String domain, byte[] authenticator,
        String userName, String homeDirectoryName, VirtualServer homeDirectoryVirtualServer, Integer dateTimeFormatMask,
        String timezoneCode, String languageCode, String emailAddress, String invitingUserID)
        throws InvalidIDException, PasswordException, DuplicatePrincipalException, WFSSecurityException
    {
        // Ensure this isn't an illegal user name
        if ((loginID==null) || loginID.equals("") || (!isUIDOK(loginID)))
            throw new InvalidIDException(loginID, "PrincipalManagerBase:"+"194");

        // Instantiate the virtual server object based on location passed (if valid)
        VirtualServer l_vServer=VirtualServer.find(domain);
        // A domain with no matching virtual server stops creation here, before any connection is
        // borrowed; its numeric ID is what the row stores.
        if (l_vServer==null)
            throw new WFSSecurityException("PrincipalManagerBase:"+"218 - virtual server could not be found with the name of "+domain);

        // passwords must be at least 6 bytes long
        if (authenticator==null || authenticator.length<6)
            throw new PasswordException("PrincipalManagerBase:"+"268 - password not long enough");


        // A blank display name falls back to the login ID. The e-mail is stored lower-cased, and a
        // null e-mail becomes empty, so the insert gets no null there.
        if (userName==null || userName.equals(""))
            userName=loginID;
        if (emailAddress==null)
            emailAddress="";
        else emailAddress=emailAddress.toLowerCase();

        String l_at="P";

        // get principal id
        // insert the user into the database
        JDBCConnection l_dbcon = null;
        try
        {
            // The connection stays borrowed through the insert and the commit; the finally block
            // is the only place it is given back.
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            UserBaseSql l_userBaseSql;
            // sqlClassLookup keyed by m_userClassName supplies the UserBaseSql helper that holds
            // the create, find and search statements.
            l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup( m_userClassName );

            int l_homeDirVServerID;
            // When no home directory server is given, the default virtual server's ID is stored in
            // its place.
            if (homeDirectoryVirtualServer!=null)
                l_homeDirVServerID=((VirtualServerImpl)homeDirectoryVirtualServer).getID();
            else // for user records where home directory vserver is not set
                l_homeDirVServerID=((VirtualServerImpl)VirtualServer.getDefaultVirtualServer()).getID();

            // Only the exact string "/" is refused here; null passes this check.
            if (homeDirectoryName!=null && homeDirectoryName.equals("/"))
                throw new WFSSecurityException("PrincipalManagerBase:"+"313 - Home directory cannot be /");

            Timestamp l_rightNow = ServletUtil.getGMT();

            // create principalID
            int l_userServerID = ((VirtualServerImpl)l_vServer).getID();
            // The principal ID is the login ID, '@', the numeric ID of the user's virtual server,
            // ':', then the next idg_users sequence value. For example, login jdoe on server ID 4
            // with sequence value 17 gives jdoe@4:17, so the same login on one server still yields
            // different principal IDs.
            String l_principalID=loginID+"@"+l_userServerID+":"+SequenceGenerator.getNextval( "idg_users" );
            // A random number, written as a decimal string, is stored as the user's token and also
            // set on the returned object.
            String l_token=Integer.toString(ServletUtil.getRandom());

            // default date/time format when none is given
            int l_dateTimeInt;
            // A null mask stores 3; any given mask is stored as is.
            if (dateTimeFormatMask==null)
                l_dateTimeInt=3;
            else
                l_dateTimeInt=dateTimeFormatMask.intValue();

            // Handle both null and "" as params to get the default Timezone.
            String l_timezoneCode=null;

            try
            {
                // Null or empty takes the configured default timezone. Any other code is kept only
                // if Timezone.findTimezone knows it; otherwise l_timezoneCode stays null and the
                // check below throws.
                if (timezoneCode==null || timezoneCode.equals(""))
                {
                    l_timezoneCode=Parameters.getDefaultTimezone();
                }
                else
                {
                    Timezone l_timezone=Timezone.findTimezone(timezoneCode);
                    if (l_timezone!=null)
                    {
                        l_timezoneCode=timezoneCode;
                    }
                }
            }
            catch (WFSSecurityException l_we)
            {
                // WFSSecurityException is a subclass of BridelinException, so it is caught first
                // to pass through unwrapped; other Bridelin exceptions get wrapped.
                throw l_we;
            }
            catch (BridelinException l_xe)
            {
                throw new WFSSecurityException("PrincipalManagerBase:"+"325",l_xe);
            }

            // Null here means the given code was not recognised or the default lookup gave null;
            // the message repeats the code the caller passed.
            if (l_timezoneCode==null)
            {
                throw new WFSSecurityException("PrincipalManagerBase:"+"328 - Can't find timezone code "+timezoneCode);
            }

            // create the new user in the DB
            l_userBaseSql.create( l_dbcon, l_principalID, loginID, l_userServerID, authenticator,
                userName, l_homeDirVServerID, homeDirectoryName, l_at, l_dateTimeInt, l_timezoneCode,
                languageCode, emailAddress, l_rightNow, l_principalID, l_token );

            // create a new UserBase object with the newly created user as a return value
            Timestamp l_lastlogin=l_rightNow;

            // The returned object is assembled from the values just stored, with the creation time
            // also used as the last-login time.
            UserBase l_newuser =
                new UserBase( l_principalID, loginID, userName, domain,
                    homeDirectoryVirtualServer, homeDirectoryName, languageCode, new Integer(l_dateTimeInt),
                    l_timezoneCode, emailAddress,
                    null,
                    l_token, l_rightNow, l_lastlogin, authenticator );

            if (XSSLog.m_bBridelinUserTrace) XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "PrincipalManagerBase:"+"256", "Created new user record for "+l_principalID);
            // Commit comes last, after the object and the trace log, so a failure in any earlier
            // step leaves nothing committed.
            l_dbcon.commit();
            return l_newuser;
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"304",l_ie);
        }
        catch (java.sql.SQLException l_se)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"306",l_se);
        }
        finally
        {
            if (l_dbcon!=null)
            {
                // Rollback runs on every exit. After a successful commit there is nothing left to
                // undo; on a failure it discards the uncommitted insert before the pooled
                // connection is returned. Errors here are only logged, so they do not replace the
                // result or the exception already in flight.
                try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "PrincipalManagerBase:220", l_fe); } //safe since it's a pooled connection
                try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "PrincipalManagerBase:221", l_fe); }
            }
        }
    }

    /**
     * Deletes expired unregistered accounts first, then asks UserBaseSql.registerUser to register
     * the account matching the login ID and token, and returns its answer. Only a true result is
     * committed; on false the rollback in finally discards whatever the attempt changed on this
     * connection.
     */
    public boolean registerUser(String loginID, String authenticationToken)
        throws WFSSecurityException
    {
        JDBCConnection l_dbcon = null;
        try
        {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            // Purge errors are logged inside purgeUnregisteredUsers and not thrown, so
            // registration still proceeds when the purge fails.
            purgeUnregisteredUsers(l_dbcon);
            UserBaseSql l_userBaseSql;
            l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup( m_userClassName );
            boolean l_registered=l_userBaseSql.registerUser(l_dbcon,loginID,authenticationToken);
            if (l_registered)
            {
                if (XSSLog.m_bBridelinUserTrace) XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "PrincipalManagerBase:"+"352", "Registered user record for "+loginID);
                l_dbcon.commit();
            }
            else
            {
                if (XSSLog.m_bBridelinUserTrace) XSSLog.log( XSSLog.BRIDELIN_USER_TRACE, "PrincipalManagerBase:"+"359", "Could not register user record for "+loginID);
            }
            return l_registered;
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"368",l_ie);
        }
        catch (java.sql.SQLException l_se)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"370",l_se);
        }
        finally
        {
            if (l_dbcon!=null)
            {
                try { l_dbcon.rollback(); } catch (java.sql.SQLException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "PrincipalManagerBase:268", l_fe); } //safe since it's a pooled connection
                try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "PrincipalManagerBase:269", l_fe); }
            }
        }
    }

    public void deleteUser(UserBase p_user)
        throws WFSSecurityException
    {
        //not implemented
    }

    /**
     * Counts users with this e-mail on the named location's virtual server. It returns true only
     * when the count row is present and holds 0, so a missing row gives false.
     */
    public boolean validateEmailUnique(String p_email, String p_locationName)
        throws WFSSecurityException
    {
        JDBCConnection l_dbcon = null;
        try
        {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon
                .sqlClassLookup( m_userClassName );
            JDBCResultSet l_rset = null;
            boolean l_isUnique = false;
            // p_locationName must name an existing virtual server; the lookup result is used
            // directly.
            int l_vsID = ((VirtualServerImpl)VirtualServer.find(p_locationName))
                .getID();
            try
            {
                l_rset = l_userBaseSql.validateEmailUnique(l_dbcon, p_email, l_vsID);
                if (l_rset.next())
                {
                    if ( l_rset.getInt(1) == 0)
                    {
                        l_isUnique = true;
                    }
                }
                return l_isUnique;
            }
            finally
            {
                // The result set is closed before the outer finally returns the connection.
                if (l_rset != null)
                    l_rset.close();
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:433", l_ie);
        }
        finally
        {
            if (l_dbcon != null)
            {
                try { JDBCConnectionPool.returnConnection(l_dbcon); } catch (InternalException l_fe) { XSSLog.logException(XSSLog.SQL_REQ_ERROR, "PrincipalManagerBase:324", l_fe); }
            }
        }
    }

    public String getUnauthenticatedPrincipalID() {        return "NOBODY@PUBLIC";    }

    /**
     * Looks up a user by full principal ID. The unauthenticated ID is answered from the shared
     * cached object, which is built on first use, and the three special public principals return
     * null without a query. Any other ID runs UserBaseSql.find and maps the first row, or gives
     * null when no row matches.
     */
    public UserBase findUser(String p_principalID)
        throws WFSSecurityException
    {
        /* If finding successful, returns non-null UserBase object.  Otherwise, returns null. */

        UserBase l_return=null;

        if (p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
        {
            if (m_unauthenticatedUser == null)
                configureUnauthenticatedUser();
            return m_unauthenticatedUser;
        }

        // special principals are never stored in the database
        else if(p_principalID.equals("ALL_PRINCIPALS@PUBLIC") || p_principalID.equals("OWNER@PUBLIC") || p_principalID.equals("NO_USER@PUBLIC")){
            return null;
        }
        else
        {
            try
            {
                JDBCConnection l_dbcon=null;
                try
                {
                    l_dbcon=JDBCConnectionPool.borrowBaseConnection();

                    JDBCResultSet l_rset=null;
                    try
                    {
                        UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup( m_userClassName );
                        l_rset = l_userBaseSql.find( l_dbcon, p_principalID );
                        if (l_rset.next())
                        {
                            // Columns are read by position: 1 login ID, 2 location server ID, 3
                            // authenticator bytes, 4 display name, 5 home directory name, 6 home
                            // directory server ID, 8 date/time mask, 9 timezone, 10 language, 11
                            // e-mail, 12 token. Columns 13 and 14 are the timestamps, in the
                            // places where createUnregisteredUser puts creation and last-login
                            // time. A changed query must keep this order.
                            VirtualServer l_homeDirVS = VirtualServerImpl.find(l_rset.getInt(6));

                            // A row whose home directory server or location server cannot be found
                            // raises an error instead of returning null.
                            if(l_homeDirVS == null)
                            {
                                throw new WFSSecurityException("PrincipalManagerBase:"+"419");
                            }
                            int l_userLocationID = l_rset.getInt(2);
                            VirtualServer l_userLocationVS = VirtualServerImpl.find(l_userLocationID);
                            if(l_userLocationVS == null)
                            {
                                    if (XSSLog.m_bBridelinUserTrace)
                                        XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "PrincipalManagerBase:"+"556", "Virtual server " + l_userLocationID + " can't be found for user " + p_principalID);
                                    throw new WFSSecurityException("PrincipalManagerBase:"+"552  Virtual server " + l_userLocationID + " can't be found for user " + p_principalID);
                            }

                            String l_locationName = l_userLocationVS.getName();

                            l_return=new UserBase(p_principalID,
                                                  l_rset.getString(1),
                                                  l_rset.getUTF8String(4),
                                                  l_locationName,
                                                  l_homeDirVS,
                                                  l_rset.getUTF8String(5),
                                                  l_rset.getString(10),
                                                  new Integer(l_rset.getInt(8)),
                                                  l_rset.getString(9),
                                                  l_rset.getString(11),
                                                  null,
                                                  l_rset.getString(12),
                                                  l_rset.getTimestamp(13),
                                                  l_rset.getTimestamp(14),
                                                  l_rset.getBytes(3));
                        }
                    }
                    finally
                    {
                        if (l_rset != null)
                            l_rset.close();
                    }
                }
                finally
                {
                    // Runs after the inner finally has closed the result set; a failure to return
                    // the connection surfaces as InternalException and is wrapped below.
                    if (l_dbcon!=null) JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
            catch (InternalException l_ie)
            {
                throw new WFSSecurityException("PrincipalManagerBase:"+"557",l_ie);
            }

            if (XSSLog.m_bBridelinUserTrace)
            {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,
                    "PrincipalManagerBase:"+"576",
                    "User database lookup performed for "+p_principalID+((l_return==null)?" found nothing ":"succeeded"));
            }
            return l_return;
        }

    }

    /**
     * Lists the URL maps shown for a principals URL and the levels beneath it, as the depth header
     * selects. The segment count is the start level: 0 root, 1 users or groups, 2 a principal, 3 a
     * private group. Depth code 1 shows one more level and code 2 shows down to the private-group
     * level. For example, /users/abc with code 1 spans levels 2 to 3: first the map of the first
     * user matching abc, then, if that user is the context user, the groups in its contact list.
     * Anonymous users and a null URL get null.
     */
    public URLMap[] mapPrincipalURLSpace(String p_relativeURL, String depthHeader,
            BridelinServletContext context) throws WFSSecurityException, BridelinException {
        if ((p_relativeURL == null) ||
                context.getContextUser().getPrincipalID().equals(
                        PrincipalManager.
                        UNAUTHENTICATED_PRINCIPAL_ID)) {
            return null;
        }

        MessageBundle l_msgBun = MessageBundleFactory.
                getPreferredMessageBundle("com.bridelin.storageServer.messages.Common",
                                          context.getHttpServletRequest());

        String[] l_url = tokenizeURL(p_relativeURL);
        int l_beginLevel = l_url.length;
        // More than three segments is deeper than any level here, so nothing is mapped.
        if ((l_beginLevel < 0) || (l_beginLevel > 3)) {
            return null;
        }
        int l_depth = ROOT_LEVEL;
        try {
            // A missing header counts as INFINITY; one that cannot be parsed is an error.
            l_depth = WebdavUtil.getDepthCode( (depthHeader==null) ? "INFINITY" : depthHeader );
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("Invalid depth header: "+depthHeader, l_ie);
        }
        // Last level to be displayed
        int l_endLevel = l_beginLevel;
        // Any other depth code leaves the end level equal to the start, so only the addressed node
        // is listed.
        if (l_depth == 1)
            l_endLevel++;
        else if (l_depth == 2)
            l_endLevel = PRIVATE_GROUP_LEVEL;

        URL l_baseURL = null;
        try {
            l_baseURL = new URL(context, Parameters.getPrincipalServletOutPrefix());
        }
        catch (MalformedURLException l_mue) {
            throw new WFSSecurityException("Error forming URL", l_mue);
        }
        // Category URLs are built on this base with a trailing slash.
        String l_base = l_baseURL.toString() + "/";
        Collection l_maps = new ArrayList();

        // Display root
        if (l_beginLevel == ROOT_LEVEL)
            l_maps.add(new URLMapImpl(context, l_base,
                                      l_msgBun.getString("DISPLAYNAME_ROOT")));

        // Display "users" and "groups" category
        if ((l_beginLevel <= CATEGORY_LEVEL) && (l_endLevel > ROOT_LEVEL)) {
            // At the root both categories are listed; at a category URL only the one its first
            // segment names.
            if ((l_beginLevel == ROOT_LEVEL) ||
                    l_url[0].equals(USERS_URL_SEGMENT))
                l_maps.add(new URLMapImpl(context,
                                          l_base + USERS_URL_SEGMENT + "/",
                                          l_msgBun.getString("DISPLAYNAME_USERS")));
            if ((l_beginLevel == ROOT_LEVEL) ||
                    l_url[0].equals(GROUPS_URL_SEGMENT))
                l_maps.add(new URLMapImpl(context,
                                          l_base + GROUPS_URL_SEGMENT + "/",
                                          l_msgBun.getString("DISPLAYNAME_GROUPS")));
        }

        // Display principals
        UserBase[] l_users = null;
        if ((l_beginLevel >= PRINCIPAL_LEVEL) &&
                (l_endLevel > CATEGORY_LEVEL)) {
            // The second segment is searched as a user ID on the request's virtual server with a
            // limit of 1. The map is added only when the URL stops at the principal, but deeper
            // URLs still need the result for the private-group step.
            if (l_url[0].equals(USERS_URL_SEGMENT)) {
                l_users = PrincipalManager.searchForUsers(
                                              l_url[1],
                                              context.getVirtualServer().getName(),
                                              null, null, 1).getUsers();
                if ((l_users != null) && (l_users.length > 0) &&
                        (l_beginLevel == PRINCIPAL_LEVEL))
                    l_maps.add(new URLMapImpl(context, l_users[0]));
            }
            // Groups are resolved the same way, by name on the request's virtual server with a
            // limit of 1.
            if (l_url[0].equals(GROUPS_URL_SEGMENT)) {
                Group[] l_groups = PrincipalManager.searchForGroups(
                                                   l_url[1], null,
                                                   context.getVirtualServer().
                                                   getName(), 1).
                                                   getGroups();
                if ((l_groups != null) && (l_groups.length > 0) &&
                        (l_beginLevel == PRINCIPAL_LEVEL))
                    l_maps.add(new URLMapImpl(context, l_groups[0]));
            }
        }

        // Display private groups
        if ((l_beginLevel <= PRIVATE_GROUP_LEVEL) &&
                (l_endLevel > PRINCIPAL_LEVEL) && (l_users != null) &&
                (l_users.length > 0)) {
            // At the principal level every group in the contact list is listed; at the
            // private-group level only the one whose ID equals the third segment. Contacts are
            // read only for a found user equal to the context user, so other users' groups do not
            // appear.
            boolean l_all = (l_beginLevel < PRIVATE_GROUP_LEVEL);
            for (int i = 0; i < l_users.length; i++) {
                if (l_users[i].equals(context.getContextUser())) {
                    Principal[] l_contacts = l_users[i].getContactList();
                    for (int j = 0; j < l_contacts.length; j++)
                        if ((l_contacts[j] instanceof Group) &&
                                (l_all || l_contacts[j].getID().equals(l_url[2])))
                            l_maps.add(new URLMapImpl(context, l_contacts[j]));
                }
            }
        }

        return (URLMap[]) l_maps.toArray(new URLMap[0]);
    }

    /**
     * The two properties that searchPrincipalURLSpace accepts, DAV displayname and the Bridelin
     * userid, each paired with the message key that describes it.
     */
    public PropertyName[] getSearchableProperties() {
        return new PropertyName[] {
                new PropertyNameImpl( m_displayNamePropID, "PRINCIPAL_LONG_ID" ),
                new PropertyNameImpl( m_userPropID, "PRINCIPAL_SHORT_ID" )
        };
    }

    /**
     * Returns null for property objects of another class and for any property other than those
     * two; the text comes from the Common bundle for the given language.
     */
    public String getPropertyDescription( PropertyName prop, String language )
    {
        if ( !(prop instanceof PropertyNameImpl) )
        {
            return null;
        }
        PropertyID l_prop = ((PropertyNameImpl)prop).getPropertyID();
        MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle(
            "com.bridelin.storageServer.messages.Common", language);
        if (l_prop.equals( m_displayNamePropID ))
            return l_msgBun.getString( "PRINCIPAL_LONG_ID" );
        else if (l_prop.equals( m_userPropID ))
            return l_msgBun.getString( "PRINCIPAL_SHORT_ID" );
        else
            return null;
    }

    public MessageBundle getPropertyMessageBundle( String acceptLanguage )
    {
        return MessageBundleFactory.getPreferredMessageBundle(
            "com.bridelin.storageServer.messages.Common", acceptLanguage );
    }


    public UserBase find(String p_UID, String server) throws WFSSecurityException
    {
        return findUser(p_UID,server);
    }

    /**
     * Finds one user by login ID and location name. An exact match through findExact comes first;
     * when that finds nothing, an unlimited wildcard search runs and its first result is taken.
     * Because searchForUsers sorts by principal ID, the fallback picks the smallest principal ID
     * among the matches, and a '*' in p_UID acts as a wildcard there. An empty ID returns null at
     * once.
     */
    public UserBase findUser(String p_UID, String server) throws WFSSecurityException
    {
        try
        {
            // validate search string
            if (p_UID.equals(""))
            {
                return null;
            }

            UserBase l_return=null;

            // now hit the database for best available UserBase
            JDBCConnection l_dbcon=null;
            JDBCResultSet l_rset=null;
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup( m_userClassName );
                l_rset = l_userBaseSql.findExact(l_dbcon, p_UID, server);
                if(l_rset.next())
                {
                    // findExact rows start with the principal ID, so each field sits one column
                    // later than in findUser(String): 3 is the location server ID, 4 the
                    // authenticator, 7 the home directory server ID, and so on.
                    VirtualServer l_homeDirVS = VirtualServerImpl.find(l_rset.getInt(7));

                    if(l_homeDirVS == null)
                    {
                        throw new WFSSecurityException("PrincipalManagerBase:"+"419");
                    }
                    l_return=new UserBase(
                                          l_rset.getUTF8String(1),
                                          l_rset.getString(2),
                                          l_rset.getUTF8String(5),
                                          VirtualServerImpl.find(l_rset.getInt(3)).getName(),
                                          l_homeDirVS,
                                          l_rset.getUTF8String(6),
                                          l_rset.getString(11),
                                          new Integer(l_rset.getInt(9)),
                                          l_rset.getString(10),
                                          l_rset.getString(12),
                                          null,
                                          l_rset.getString(13),
                                          l_rset.getTimestamp(14),
                                          l_rset.getTimestamp(15),
                                          l_rset.getBytes(4));
                }
            }
            finally
            {
                // The finally blocks are nested so the connection is returned even if closing the
                // result set throws.
                try
                {
                    if (l_rset!=null) l_rset.close();
                }
                finally
                {
                    if (l_dbcon!=null) JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }

            if (l_return == null)
            {
                UserBase[] l_searchResults = null;
                l_searchResults = searchForUsers(p_UID,server,null,null,-1).getUsers();
                if (l_searchResults != null)
                {
                    if (l_searchResults.length >= 1 && l_searchResults[0] != null)
                    {
                        if (l_searchResults.length > 1 && XSSLog.m_bInfo) XSSLog.log( XSSLog.BRIDELIN_USER_INFO, "PrincipalManagerBase:"+"889", "find returned more than one user for "+p_UID+" "+server+".  Using the first one returned");
                        l_return = l_searchResults[0];
                    }
                }
            }
            return l_return;
        }
        catch (BridelinException l_xe)
        {
            // Security exceptions pass through unwrapped; other Bridelin exceptions are wrapped.
            if (l_xe instanceof WFSSecurityException)
            {
                throw (WFSSecurityException)l_xe;
            }
            throw new WFSSecurityException("PrincipalManagerBase:"+"881", l_xe);
        }
    } // exact user search


    /**
     * Searches users by ID, location name, display name and e-mail. Each criterion is a pattern in
     * which null or empty means % and '*' becomes %. A limit of -1 means no limit; otherwise at
     * most limit users come back, and the UserArray flag reports whether more matched. Results are
     * sorted by principal ID before they are returned.
     */
    public UserArray searchForUsers(String uid, String location,
            String displayNameCriteria, String emailCriteria, int limit)
            throws WFSSecurityException, BridelinException {
        // normalize parameters
        uid = ( (uid == null) || uid.equals("")) ? "%" : uid;
        location = ( (location == null) || location.equals("")) ? "%" :
                   location;
        displayNameCriteria = ( (displayNameCriteria == null) ||
                               displayNameCriteria.equals("")) ? "%" :
                              displayNameCriteria;
        emailCriteria = ( (emailCriteria == null) || emailCriteria.equals(""))
                        ? "%" : emailCriteria;
        // translate '*' wildcards into SQL wildcards
        uid = uid.replace('*', '%');
        location = location.replace('*', '%');
        displayNameCriteria = displayNameCriteria.replace('*', '%');
        emailCriteria = emailCriteria.replace('*', '%');

        boolean l_unlimited = (limit == -1);
        UserArray userArray = null;
        // Database stuff
        JDBCConnection l_dbcon = null;
        JDBCResultSet l_rset = null;
        try {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup(
                    m_userClassName);
            Vector l_users = new Vector(10);
            // The query asks for one row beyond the limit, so an extra match can be detected
            // without being returned; -1 is passed unchanged to mean no limit.
            l_rset = l_userBaseSql.find(l_dbcon, uid, location, displayNameCriteria,
                                        emailCriteria,
                                        l_unlimited ? limit : (limit+1) );
            boolean l_moreResults = false;
            // Trace with limit 2 and three matching rows: two rows are read and limit drops to 0,
            // so the loop exits without calling next again and l_moreResults is still true. The
            // next() below then finds the third row and the flag becomes true. With only two rows
            // that next() returns false, and with limit 0 no row is read at all.
            while ( (l_unlimited || (limit > 0)) &&
                   (l_moreResults = l_rset.next())) {
                VirtualServer l_homeDirVS = VirtualServerImpl.find(l_rset.
                        getInt(7));
                // A user whose home directory server is missing aborts the whole search rather
                // than being skipped.
                if (l_homeDirVS == null) {
                    throw new WFSSecurityException("PrincipalManagerBase:"+"419");
                }
                UserBase l_newuser = new UserBase(
                        l_rset.getUTF8String(1),
                        l_rset.getString(2),
                        l_rset.getUTF8String(5),
                        VirtualServerImpl.find(l_rset.
                                               getInt(3)).
                        getName(),
                        l_homeDirVS,
                        l_rset.getUTF8String(6),
                        l_rset.getString(11),
                        new Integer(l_rset.getInt(9)),
                        l_rset.getString(10),
                        l_rset.getString(12),
                        null,
                        l_rset.getString(13),
                        l_rset.getTimestamp(14),
                        l_rset.getTimestamp(15),
                        l_rset.getBytes(4));
                l_users.addElement(l_newuser);
                limit--;
            }
            boolean l_maxResultsFound = l_moreResults && l_rset.next();
            UserBase[] l_return = new UserBase[l_users.size()];
            l_users.copyInto(l_return);
            // Sorting happens after the cut, so under a limit the kept users are the first rows
            // the database returned, sorted among themselves.
            userSort(l_return);
            userArray = new UserArray(l_return, l_maxResultsFound);
        } catch (InternalException l_ie) {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1098", l_ie);
        } finally {
            try {
                if (l_rset != null)
                    l_rset.close();
            } finally {
                if (l_dbcon != null)
                    JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        return userArray;
    }


    /**
     * Names of all virtual servers, in the order findVirtualServers returns them; no database
     * query is made, unlike getSearchableUserLocations.
     */
    public String[] getUserLocations()
    {
        VirtualServer[] l_vServers = VirtualServer.findVirtualServers();
        String[] l_serverNames = new String[l_vServers.length];
        for(int i=0;i<l_vServers.length;i++)
        {
            l_serverNames[i] = l_vServers[i].getName();
        }
        return l_serverNames;
    }

    /**
     * Location names as the UserBaseSql query returns them, one per row, in row order.
     */
    public String[] getSearchableUserLocations() throws WFSSecurityException
    {

        // Database stuff
        JDBCConnection l_dbcon = null;
        JDBCResultSet l_rset = null;
        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup( m_userClassName );
                l_rset = l_userBaseSql.getSearchableUserLocations( l_dbcon );
                Vector l_locations = new Vector(10);
                while (l_rset.next())
                {
                    l_locations.addElement( l_rset.getString(1) );
                }
                String[] l_return = new String[l_locations.size()];
                l_locations.copyInto( l_return );
                return l_return;
            }
            finally
            {
                try
                {
                    if (l_rset != null) l_rset.close();
                }
                finally
                {
                    if (l_dbcon != null) JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"932", l_ie);
        }
    }



    /**
     * Searches users and then groups with the same ID and display-name patterns, sharing one
     * result budget between them. For example, a maximum of 10 with 7 users found leaves 3 for
     * groups. Each half runs only if its PrincipalManager flag is on, and both results are merged
     * into one PrincipalArray; -1 means no limit for either.
     */
    public PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria,
        String p_location, int p_maxResults)
        throws WFSSecurityException, BridelinException
    {
        String l_ID = ((p_IDCriteria==null) || (p_IDCriteria.equals("")))
                ? "%" : p_IDCriteria;
        String l_displayName = ((p_displayNameCriteria==null) || (p_displayNameCriteria.equals("")))
                 ? "%" : p_displayNameCriteria;
        l_ID=l_ID.replace('*','%');
        l_displayName=l_displayName.replace('*','%');

        // first execute the upcall for user searching, or the default of doing nothing
        UserArray l_users = null;
        GroupArray l_groups = null;
        if (PrincipalManager.isSearchForUsersEnabled())
        {
            l_users=searchForUsers(l_ID, p_location, l_displayName, "%", p_maxResults);
            if (p_maxResults != -1 && l_users != null)
            {
                p_maxResults = p_maxResults - l_users.getUsers().length;
                if (p_maxResults < 0) p_maxResults = 0;
            }
        }
        if (PrincipalManager.isSearchForGroupsEnabled())
        {
            // The display-name pattern goes in as the group description criterion, and
            // searchForGroups throws when p_location is null.
            l_groups=searchForGroups(l_ID, l_displayName, p_location, p_maxResults);
        }
        PrincipalArray l_principals = new PrincipalArray();
        l_principals.merge(l_users);
        l_principals.merge(l_groups);
        return l_principals;
    }

    /**
     * Searches on the request's own virtual server, since no location is passed.
     */
    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL, PropertyName[] p_props,
            String[] p_keys, int p_maxResults, BridelinServletContext p_context)
        throws WFSSecurityException, InvalidSearchPropertyException, BridelinException
    {
        return searchPrincipalURLSpace(p_relativeURL, p_props, p_keys, p_maxResults, p_context, null);
    }

    /**
     * Runs a property search below a principals URL. Each property and key pair is one criterion,
     * and the key is matched as a substring. Users, the context user's private groups and global
     * groups are searched as the URL allows. The first criterion's matches are then narrowed by
     * each later one through Vector.retainAll, which compares with equals. One result budget is
     * shared by all searches and criteria, and the returned flag is set if any search reports it
     * was stopped at its limit.
     */
    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL,
                                                  PropertyName[] p_props,
                                                  String[] p_keys,
                                                  int p_maxResults,
                                                  BridelinServletContext p_context,
                                                  String p_location)
            throws WFSSecurityException, InvalidSearchPropertyException,
            BridelinException {
        String l_serverName = p_context.getVirtualServer().getName();
        // A non-empty p_location replaces the request's virtual server as the search location.
        if (p_location != null && ! p_location.equals(""))
            l_serverName = p_location;
        Vector l_matchedPrincipals = new Vector();

        // With no properties given, the search is one display-name criterion with an empty key,
        // which matches everything.
        if (p_props == null)
            p_props = new PropertyNameImpl[] {
                      new PropertyNameImpl(m_displayNamePropID,
                                           "PRINCIPAL_LONG_ID")
            };
        if (p_keys == null)
            p_keys = new String[] {
                     new String("")
            };
        // Properties and keys are paired by index, so the two arrays must be the same length.
        if (p_keys.length != p_props.length)
            throw new WFSSecurityException(
                    "PrincipalManagerBase:"+"1125 unequal number of property names and "+
                    "search strings");

        boolean l_unlimited = (p_maxResults == -1);
        String[] l_url = tokenizeURL(p_relativeURL);
        // Anything deeper than the private-group level cannot be searched and raises
        // ReportNotSupportedException.
        if (l_url.length > PRIVATE_GROUP_LEVEL)
            throw new ReportNotSupportedException(p_context);
        String l_searchID = "%";
        boolean l_isSelf = false;
        // Below a category the second segment names the principal. l_searchID keeps that name, and
        // l_isSelf records whether its first match is the context user, which is what permits
        // private groups to be searched at the private-group level.
        if (l_url.length > CATEGORY_LEVEL) {
            l_searchID = l_url[1];
            UserArray l_userArray = searchForUsers(l_url[1],
                    l_serverName, null, null,
                    1);
            UserBase[] l_users = l_userArray.getUsers();
            if ((l_users.length > 0) &&
                    l_users[0].equals(p_context.getContextUser()))
                l_isSelf = true;
        }

        boolean l_continueSearch = l_unlimited || (p_maxResults > 0);
        boolean l_quotaExceeded = false;

        for (int i = 0; l_continueSearch && (i < p_props.length); i++) {
            // Parse the property to be searched
            if (! (p_props[i] instanceof PropertyNameImpl))
                throw new WFSSecurityException(
                        "PrincipalManagerBase:"+"1130 invalid PropertyName object");
            PropertyID l_prop = ( (PropertyNameImpl) p_props[i]).getPropertyID();
            int l_searchType = KEY_UNKNOWN;
            if (l_prop.equals(m_displayNamePropID)) {
                l_searchType = KEY_DISPLAYNAME;
            }
            else if ( l_prop.equals( m_userPropID ) )
                l_searchType = KEY_USERID;
            else{
                throw new InvalidSearchPropertyException( l_prop.getNamespaceName(),
                    l_prop.getPropertyName() );
            }
            String l_key = p_keys[i];
            String l_sqlkey; // this is for database search
            // An empty key matches any value; otherwise it is wrapped in %, so key ann becomes
            // %ann% and matches anywhere in the field.
            if (l_key == null || l_key.length() == 0)
            {
                l_sqlkey = "%";
                l_key = "";
            }
            else
                l_sqlkey = "%" + l_key + "%";

            UserBase[] l_userSet = null;
            Group[] l_groupSet = null;
            Vector l_contactSet = new Vector();
            if (l_searchType == KEY_USERID) {
                // Searching by UID
                if (l_url.length > CATEGORY_LEVEL) {
                    // When the URL names a principal, a user-ID key must be a case-insensitive
                    // substring of that name; key OH against /users/john passes. A failing key
                    // moves straight to the next criterion without touching the matched set, and a
                    // passing one is replaced by the exact name.
                    if (l_searchID.toLowerCase().indexOf(l_key.toLowerCase()) == -1)
                        continue;
                    l_sqlkey = l_searchID; // use exact match instead
                }

            // First search user if desired
            if (l_continueSearch && ( (l_url.length == ROOT_LEVEL) ||
                                     l_url[CATEGORY_LEVEL - 1].
                                     equals(USERS_URL_SEGMENT))) {
                // First, search user on principal-URL if requested
                if (l_url.length < PRIVATE_GROUP_LEVEL) {
                    // Users are searched only above the private-group level. The count found is
                    // taken from the shared budget, clamped at 0, and a spent budget stops every
                    // later search and criterion.
                    UserArray l_userArray = searchForUsers(l_sqlkey,
                                                 l_serverName, null, null,  p_maxResults);
                    if (l_userArray != null) {
                        l_quotaExceeded |= l_userArray.wasQueryStopped();
                        l_userSet = l_userArray.getUsers();
                        if (! l_unlimited) {
                            p_maxResults -= l_userSet.length;
                            if (p_maxResults < 0)
                                p_maxResults = 0;
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }

                // Then, search private groups as users if requested
                if ((l_url.length < PRIVATE_GROUP_LEVEL) || l_isSelf) {
                    Principal[] l_contacts = p_context.getContextUser().
                                             getContactList();
                    // At the private-group level the third segment must contain the key
                    // case-insensitively, or this criterion is skipped. When it does, the segment
                    // itself becomes the key, so only private groups whose ID contains it are
                    // collected.
                    if (l_url.length == PRIVATE_GROUP_LEVEL)
                        if (l_url[PRIVATE_GROUP_LEVEL - 1].toLowerCase().indexOf(
                                l_key.toLowerCase()) == -1)
                            continue;
                        else
                            l_key = l_url[PRIVATE_GROUP_LEVEL - 1];
                    for (int j = 0; l_continueSearch && (j < l_contacts.length);
                             j++) {
                        if ( (l_contacts[j] instanceof PrivateGroup) &&
                            l_contacts[j].getID().toLowerCase().indexOf(
                                                l_key.toLowerCase()) != -1) {
                            l_contactSet.add(l_contacts[j]);
                            // Each private group collected uses one unit of the budget.
                            if (! l_unlimited)
                                l_continueSearch= (-- p_maxResults > 0);
                        }
                    }
                }
            }

            // Then, search groups if desired
            if (l_continueSearch && ((l_url.length == ROOT_LEVEL) ||
                    l_url[CATEGORY_LEVEL - 1].
                    equals(GROUPS_URL_SEGMENT))) {
                // In the user-ID branch the group name criterion is the substring pattern or the
                // exact principal name, with no description criterion.
                GroupArray l_groupArray = searchForGroups(l_sqlkey,
                                                          null,
                        l_serverName, p_maxResults);
                if (l_groupArray != null) {
                    l_groupSet = l_groupArray.getGroups();
                      l_quotaExceeded |= l_groupArray.wasQueryStopped();
                    if (! l_unlimited) {
                        p_maxResults -= l_groupSet.length;
                        if (p_maxResults < 0)
                            p_maxResults = 0;
                        l_continueSearch = (p_maxResults > 0);
                    }
                }
            }
        }
        else {
            // Searching by display name
            // First, search user if desired
            if (l_continueSearch && ( (l_url.length == ROOT_LEVEL) ||
                                     l_url[CATEGORY_LEVEL - 1].
                                     equals(USERS_URL_SEGMENT))) {
                // First, search user on principal-URL if requested
                if (l_url.length < PRIVATE_GROUP_LEVEL) {
                    // For display-name keys the ID pattern is % above the principal level and the
                    // named principal below it, and the key goes in as the display-name pattern.
                    UserArray l_userArray = searchForUsers(l_searchID,
                                                 l_serverName , l_sqlkey, null, p_maxResults);
                    if (l_userArray != null) {
                        l_userSet = l_userArray.getUsers();
                        l_quotaExceeded |= l_userArray.wasQueryStopped();
                        if (! l_unlimited) {
                            p_maxResults -= l_userSet.length;
                            if (p_maxResults < 0)
                                p_maxResults = 0;
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }

                // Then, search private groups as users if requested
                if ((l_url.length < PRIVATE_GROUP_LEVEL) || l_isSelf) {
                    Principal[] l_contacts = p_context.getContextUser().
                                             getContactList();
                    // Private groups match when their display name contains the key; at the
                    // private-group level their ID must also equal the third segment.
                    for (int j = 0; l_continueSearch && (j < l_contacts.length);
                             j++)
                        if ( (l_contacts[j] instanceof PrivateGroup) &&
                            l_contacts[j].getDisplayName().toLowerCase().indexOf(
                                                 l_key.toLowerCase()) != -1 &&
                            ( (l_url.length < PRIVATE_GROUP_LEVEL) ||
                             l_contacts[j].getID().equals(l_url[PRIVATE_GROUP_LEVEL -
                                                          1]))) {
                            l_contactSet.add(l_contacts[j]);
                            if (! l_unlimited && (p_maxResults > 0))
                                l_continueSearch = (-- p_maxResults > 0);
                        }
                }
            }

            // Then, search groups if desired
            if (l_continueSearch && ((l_url.length == ROOT_LEVEL) ||
                    l_url[CATEGORY_LEVEL - 1].
                    equals(GROUPS_URL_SEGMENT))) {
                // The principal name, or %, is the name criterion, and the key pattern goes in as
                // the description criterion.
                GroupArray l_groupArray = searchForGroups(l_searchID,
                        l_sqlkey, l_serverName, p_maxResults);
                if (l_groupArray != null) {
                    l_groupSet = l_groupArray.getGroups();
                    l_quotaExceeded |= l_groupArray.wasQueryStopped();
                    if (! l_unlimited) {
                        p_maxResults -= l_groupSet.length;
                        if (p_maxResults < 0)
                            p_maxResults = 0;
                        l_continueSearch = (p_maxResults > 0);
                    }
                }
            }
        }

        // May be reduced by intersection
        if (i == 0) {
            // First criteria evaluated
            for (int j = 0; (l_userSet != null) && (j < l_userSet.length);
                     j++)
                l_matchedPrincipals.add(l_userSet[j]);
            for (int j = 0; (l_groupSet != null) && (j < l_groupSet.length);
                     j++)
                l_matchedPrincipals.add(l_groupSet[j]);
            l_matchedPrincipals.addAll(l_contactSet);
        }
        else {
            // Intersect with next criteria:
            // - Add user and group names to a vector
            // - Get intersection of user vector and searched vector
            int l_size =
                (l_userSet == null ? 0 : l_userSet.length) +
                (l_groupSet == null ? 0 : l_groupSet.length) +
                l_contactSet.size();
            // Later criteria keep only principals this one also found, so a criterion that finds
            // nothing empties the result.
            Vector l_set = new Vector(l_size);
            int j;
            for (j = 0; (l_userSet != null) && (j < l_userSet.length); j++)
                l_set.add(l_userSet[j]);
            for (j = 0; (l_groupSet != null) && (j < l_groupSet.length); j++)
                l_set.add(l_groupSet[j]);
            l_set.addAll(l_contactSet);
            l_matchedPrincipals.retainAll(l_set);
        }
    }

        // The result keeps the order of the first criterion: users, then groups, then private
        // groups.
        Principal[] l_return = new Principal[l_matchedPrincipals.size()];
        l_matchedPrincipals.copyInto(l_return);
        return new PrincipalArray (l_return, l_quotaExceeded);

    }


    /**
     * A user match wins; the ID is tried as a group only when findUser returns null.
     */
    public Principal findPrincipal(String p_principalID) throws BridelinException
    {
        Principal l_principal;
        if ((l_principal = findUser(p_principalID)) != null) {
            return l_principal;
        }
        return findGroup(p_principalID);
    }

    /**
     * Resolves an absolute principal URL. The virtual server comes from the URL, the
     * principal-servlet input prefix is stripped from the decoded path, and the rest must be users
     * or groups, a name, and optionally a private group. For example, .../users/jdoe/team finds
     * jdoe at that location and returns the Group with ID team from jdoe's contact list; paths of
     * any other shape return null.
     */
    public Principal findPrincipalByURL(String p_url) throws BridelinException
    {
        URL l_url;
        try {
            l_url = new URL(p_url);
        }
        catch (MalformedURLException l_mue) {
            throw new WFSSecurityException("Malformed URL <"+p_url+">", l_mue);
        }

        // Parse virtual server
        VirtualServer l_vs = VirtualServer.find(l_url);
        if (l_vs == null)
            throw new WFSSecurityException("Error parsing virtual server");
        String l_location = l_vs.getName();

        // Parse file
        String l_path = ServletUtil.httpSafe2String(l_url.getFile());

        // Split components
        if (l_path.startsWith(Parameters.getPrincipalServletInPrefix()))
            l_path = l_path.substring(Parameters.getPrincipalServletInPrefix().
                                      length());
        String[] l_urls = tokenizeURL(l_path);
        int l_numTokens = l_urls.length;
        if ((l_numTokens < PRINCIPAL_LEVEL) || (l_numTokens > PRIVATE_GROUP_LEVEL))
            return null;
        if ((! l_urls[CATEGORY_LEVEL - 1].equals(USERS_URL_SEGMENT)) &&
                (! l_urls[CATEGORY_LEVEL - 1].equals(GROUPS_URL_SEGMENT)))
            return null;
        if (l_urls[CATEGORY_LEVEL - 1].equals(GROUPS_URL_SEGMENT)) {
            // A group URL resolves by a name search limited to 1 and takes the first hit; a third
            // segment is not consulted for groups.
            Group[] l_ggs = searchForGroups(l_urls[PRINCIPAL_LEVEL - 1], "",
                                            l_location, 1).getGroups();
            return l_ggs.length > 0 ? l_ggs[0] : null;
        }
        UserBase l_user = findUser(l_urls[PRINCIPAL_LEVEL - 1], l_location);
        if ((l_user == null) || (l_numTokens == PRINCIPAL_LEVEL))
            return l_user;
        Principal[] l_contacts = l_user.getContactList();
        for (int i = 0; i < l_contacts.length; i++) {
            if ((l_contacts[i] instanceof Group) &&
                    l_contacts[i].getID().equals(l_urls[PRIVATE_GROUP_LEVEL - 1]))
                return l_contacts[i];
        }

        return null;
    }


    /**
     * Global groups are checked first, and private groups only when PrincipalManager reports them
     * enabled; otherwise the result is null.
     */
    public Group findGroup(String p_principalID) throws WFSSecurityException
    {
        Group l_group = null;

        l_group = findGlobalGroup(p_principalID);
        if ( l_group != null )
            return l_group;
        if ( PrincipalManager.isPrivateGroupEnabled() )
        {
            return findPrivateGroup( p_principalID );
        }
        else
            return null;
    }

    public GlobalGroup createNewGlobalGroup(String p_name,
                                            String p_location,
                                            String p_description,
                                            String p_creatorID) throws BridelinException
    {
        return createGlobalGroup( p_name, p_location, p_description, p_creatorID );
    }

    /**
     * The location must be non-null and name an existing virtual server; GlobalGroup.create
     * receives both the server object and the name.
     */
    public GlobalGroup createGlobalGroup(String p_name, String p_location,
                                         String p_description,
                                         String p_creatorID) throws BridelinException
    {
        if (p_location==null)
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1258 - Location for global group creation "+
                "may not be null");
        }
        VirtualServerImpl l_vserver = (VirtualServerImpl) VirtualServer.find( p_location );
        if ( l_vserver == null )
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1262 - Location for global group creation was not found");
        }
        return GlobalGroup.create( l_vserver, p_name, p_location, p_description, p_creatorID );
    }

    public GlobalGroup findGlobalGroup( String p_principalID ) throws WFSSecurityException
    {
        return GlobalGroup.findGlobalGroup( p_principalID );
    }

    public void removeGlobalGroup(GlobalGroup p_group) throws WFSSecurityException
    {
        deleteGlobalGroup( p_group );
    }

    public void deleteGlobalGroup(GlobalGroup p_group) throws WFSSecurityException
    {
        GlobalGroup.removeGlobalGroup( p_group );
    }

    /**
     * Lists every virtual server name, the same list getUserLocations gives.
     */
    public String[] getGlobalGroupLocations()
    {
        VirtualServer[] l_vServers = VirtualServer.findVirtualServers();
        String[] l_serverNames = new String[l_vServers.length];
        for(int i=0;i<l_vServers.length;i++)
        {
            l_serverNames[i] = l_vServers[i].getName();
        }
        return l_serverNames;
    }

    /* getGroupLocations */
    public String[] getGroupLocations()
    {
        return getGlobalGroupLocations();
    }

    /**
     * Union of the searchable user and group locations from PrincipalManager: user locations first
     * in their own order, then any group locations not already present. A null from either source
     * counts as empty.
     */
    public String[] getSearchableUserAndGroupLocations()
        throws WFSSecurityException
    {
        Vector l_locations = new Vector();
        String[] l_userLocs = PrincipalManager.getSearchableUserLocations();
        if ( l_userLocs == null )
            l_userLocs = new String[0];
        for ( int i = 0; i < l_userLocs.length; i++ )
            l_locations.add( l_userLocs[i] );
        String[] l_groupLocs = PrincipalManager.getSearchableGroupLocations();
        if ( l_groupLocs == null )
            l_groupLocs = new String[0];
        for ( int i = 0; i < l_groupLocs.length; i++ )
            if ( ! l_locations.contains( l_groupLocs[i] ) )
                l_locations.add( l_groupLocs[i] );
        String[] l_return = new String[l_locations.size()];
        l_locations.copyInto( l_return );
        return l_return;
    }

    public String[] getSearchableGroupLocations()
        throws WFSSecurityException
    {
        return getSearchableGlobalGroupLocations();
    }

    public String[] getSearchableGlobalGroupLocations()
        throws WFSSecurityException
    {
        return GlobalGroup.getSearchableGlobalGroupLocations( );
    }


    // METHODS FOR SEARCHGROUPS

    /* searchGroups */
    /*! Delegates to searchForGroups. */
    public GroupArray searchGroups(String p_nameCriteria,
                                     String p_descCriteria, String p_location, int p_maxResults)
        throws WFSSecurityException
    {
        return searchForGroups(p_nameCriteria, p_descCriteria, p_location, p_maxResults );
    }   /* searchGroups */

    /* searchForGroups */
    public GroupArray searchForGroups(String p_nameCriteria,
                                     String p_descCriteria, String p_location, int p_maxResults)
        throws WFSSecurityException
    {
        // figure out search syntax
        if ((p_nameCriteria == null) || (p_nameCriteria.equals("")))
            p_nameCriteria = "%";
        if ((p_descCriteria == null) || (p_descCriteria.equals("")))
            p_descCriteria = "%";
        // Unlike searchForUsers, the location cannot be a wildcard: null or an unknown virtual
        // server name throws, while empty name and description criteria become %.
        if ( p_location == null )
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1365 The search "+
                "location may not be null");
        }
        VirtualServerImpl l_vserver = (VirtualServerImpl)VirtualServer.find( p_location );
        if ( l_vserver == null )
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1371 The search "+
                "location was not found");
        }

        // translate '*' wildcards into SQL wildcards
        String l_nameCriteria = p_nameCriteria.replace('*', '%');
        String l_descCriteria = p_descCriteria.replace('*', '%');
        boolean l_unlimited = (p_maxResults == -1);
        // A limited search passes one more than requested, so 5 becomes 6. l_stop is true when the
        // count is still 0 or below after that, so -2 becomes -1; GlobalGroup.searchGroups
        // receives both values.
        if ( ! l_unlimited )
            p_maxResults++;
        boolean l_stop = ( ! l_unlimited && ( p_maxResults <= 0 ) );

        return GlobalGroup.searchGroups( l_nameCriteria, l_descCriteria,
            p_location, p_maxResults, l_unlimited, l_stop );
    }   /* searchForGroups */


    /**
     * Private-group lookups test this object's own isPrivateGroupEnabled, which returns false in
     * this base class, so they throw unless a subclass turns it on. Database errors are wrapped
     * with their own message, and security exceptions pass through unwrapped.
     */
    public com.bridelin.security.api.PrivateGroup findPrivateGroup(String p_principalID)
        throws WFSSecurityException
    {
        if ( ! isPrivateGroupEnabled() )
            throw new WFSSecurityException("PrincipalManagerBase:"+"1345 - user model does not support private group functions");
        try
        {
            return PrivateGroup.findPrivateGroupByPrincipalID( p_principalID );
        }
        catch ( InternalException l_xe )
        {
            throw new WFSSecurityException("PrincipalManagerBase:"+"1334 - database error finding private group", l_xe);
        }
        catch ( BridelinException l_xe )
        {
            if ( l_xe instanceof WFSSecurityException )
                throw (WFSSecurityException)l_xe;
            throw new WFSSecurityException("PrincipalManagerBase:"+"1353", l_xe);
        }
    }   /* findPrivateGroup */

    /**
     * Same guard as findPrivateGroup; exceptions from PrivateGroup propagate as thrown.
     */
    public PrivateGroup findPrivateGroupByShortID(String p_shortID) throws BridelinException {
        if ( ! isPrivateGroupEnabled() )
            throw new WFSSecurityException("PrincipalManagerBase:"+"1343 - user model does not support private group functions");

        return PrivateGroup.findPrivateGroupByShortID(p_shortID);
    }
    public PrivateGroup findPrivateGroupByGroupKey(String p_groupKey) throws BridelinException {
        if ( ! isPrivateGroupEnabled() )
            throw new WFSSecurityException("PrincipalManagerBase:"+"1342 - user model does not support private group functions");

        return PrivateGroup.findPrivateGroupByGroupKey(p_groupKey);
    }

    /**
     * Guarded shortcut for a group with no password and no expiration date.
     */
    public com.bridelin.security.api.PrivateGroup createPrivateGroup(UserBase p_owner,
            String p_name )
        throws WFSSecurityException
    {
        if ( ! isPrivateGroupEnabled() )
            throw new WFSSecurityException("PrincipalManagerBase:"+"1343 - user model does "+
                "not support private group functions");
        return createPrivateGroup( p_owner, p_name, null, null);
    }

    public com.bridelin.security.api.PrivateGroup createPrivateGroup(UserBase p_owner, String p_name,
            String p_password, java.sql.Timestamp p_expirationDate )
        throws WFSSecurityException
    {
        return PrivateGroup.create( p_owner, p_name, p_password, p_expirationDate );
    }


    /**
     * Utility method to determine user object associated with login post.
     * A "domain\" prefix is stripped and an "@location" suffix selects the
     * location; otherwise the virtual server of the request is used.
     * @param req HttpServletRequest This is the request object from the login POST
     * @param loginUsername String This is the name the user logged in as
     * @return UserBase This is the user for the login attempt.
     * @throws BridelinException
     */
    public UserBase findUserFromLoginID(
            HttpServletRequest req, String loginUsername) throws BridelinException {

        String l_userID = loginUsername;
        // The raw login name is first tried as a full principal ID, so an input such as jdoe@4:17
        // resolves directly.
        UserBase l_user = PrincipalManager.findUser(loginUsername);
        if (l_user != null) return l_user;

        int l_backslash;
        // Example: CORP\jdoe@east becomes user jdoe at location east. Text up to the first
        // backslash is dropped, and the split is at the first '@' after it.
        if (l_userID != null && (l_backslash = l_userID.indexOf("\\")) != -1) {
            l_userID = l_userID.substring(l_backslash + 1);
        }
        String l_location = null;
        int l_at;
        if (l_userID != null && (l_at = l_userID.indexOf('@')) != -1) {
            l_location = l_userID.substring(l_at + 1);
            l_userID = l_userID.substring(0, l_at);
        } else {
            // Without an '@', the location is the virtual server serving this request.
            VirtualServer l_vServer = NetworkAddress.findVirtualServer(req);
            if (l_vServer == null)
                throw new WFSSecurityException("PrincipalManagerBase:"+"1678 - No virtual server associated with URL.");

            l_location = l_vServer.getName();
        }

        l_user = PrincipalManager.findUser(l_userID, l_location);
        // A failed lookup raises AuthenticationException instead of returning null, unlike the
        // findUser methods.
        if (l_user == null)
            throw new AuthenticationException("PrincipalManagerBase:"+"1684 - User "
                    + l_userID + " not found.");
        return l_user;
    }



    //
    // module private and protected methods
    //

    /**
     * This method should only be called by subclasses
     */
    protected PrincipalManagerBase()
    {
        // Each instance registers its own watcher, and every watcher rebuilds the same static
        // unauthenticated user.
        registerUnauthenticatedPrincipalParameterChangeWatcher();
    }


    /**
     * This watcher is to capture changes to any parameter used when
     * constructing the user object for the unauthenticated user
     */
    private void registerUnauthenticatedPrincipalParameterChangeWatcher()
    {
        ParameterChangeWatcher l_watcher = new ParameterChangeWatcher()
        {
            public void parameterHasChanged(ParameterImpl p_parameter, String p_oldValue)
            {
                configureUnauthenticatedUser();
            }
        };

        // These four parameters feed configureUnauthenticatedUser; a change to any of them
        // replaces the cached object, so readers see the new settings on their next call.
        ParameterMaster.DEFAULT_COUNTRY.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.DEFAULT_LANGUAGE.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.HOME_DIR_FOR_UNAUTH_USERS.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.DEFAULT_TIMEZONE.registerParameterChangeWatcher(l_watcher);
    }


    /**
     * The user object for the unauthenticated user is placed in a static so
     * that it does not have to be created everytime the getContextUser method is called.
     */
    private void configureUnauthenticatedUser()
    {
        String l_lang;

        // Language alone when no country is set, otherwise language_country; de and AT give de_AT.
        if ( Parameters.getDefaultCountry().equals( "" ) )
        {
            l_lang = Parameters.getDefaultLanguage();
        }
        else
        {
            l_lang = Parameters.getDefaultLanguage() + "_" + Parameters.getDefaultCountry();
        }

        Timestamp l_rightNow = ServletUtil.getGMT();
        String l_homeDirName = Parameters.getHomeDirForUnauthUsers();
        // The cached user has no location and no home directory server, uses mask 1 and an empty
        // e-mail, and has a null token and authenticator.
        m_unauthenticatedUser =
            new UserBase(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID,
                         "NOBODY",
                         "UNAUTHENTICATED",
                         null,
                         null,
                         l_homeDirName,
                         l_lang,
                         new Integer(1),
                         Parameters.getDefaultTimezone(),
                         "",
                         "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709",  // SHA-1 hash of the empty string
                         null,
                         l_rightNow,
                         l_rightNow,
                         null);
    }


    /**
     * @return the User object for the unauthenticated user
     */
    public UserBase getUnauthenticatedPrincipal()
    {
        // Built lazily on first use; after that, only the parameter watchers replace it.
        if (m_unauthenticatedUser == null)
            configureUnauthenticatedUser();
        return m_unauthenticatedUser;
    }


    protected String[] tokenizeURL( String p_url )
    {
        // Empty segments are dropped, so "/users//abc/" gives ["users", "abc"], and the callers
        // treat that count as the URL level. Each segment is converted only after splitting, so
        // whatever the conversion produces stays inside one segment. Slashes are unescaped before
        // the segment is decoded, so a name that holds the text "%2F" keeps it.
        StringTokenizer l_st = new StringTokenizer( p_url, "/", false );
        int l_len = l_st.countTokens();
        String[] l_url = new String[l_len];
        for(int i=0 ; i < l_len ;i++)
            l_url[i] = ServletUtil.httpSafe2String(StringUtil.unEscapeSlashes( l_st.nextToken() ));
        return l_url;
    }   /* tokenizeURL */

    /* isUIDOK */
    /*! Tests to see if the string is a legal Workplace UID */
    protected static boolean isUIDOK( String p_UID )
    {
        // verify that this is a legal UID
        char[] l_nameChars = p_UID.toCharArray();
        // Any character outside ASCII, or an ASCII character not marked in m_okUIDChars, fails the
        // ID: jdoe42 passes, while j.doe and jöe fail. The test for 128 and above comes first
        // because the table has only 128 entries.
        boolean l_nameValid = true;
        for(int i = 0;i < l_nameChars.length;i++)
        {
            if(l_nameChars[i] >= 128)
                l_nameValid = false;
            else if(!m_okUIDChars[l_nameChars[i]])
                l_nameValid = false;
        }
        return l_nameValid;
    }   /* isUIDOK */

    /* okUIDCharArray */
    private static boolean[] okUIDCharArray(){
    // The index is the character code. The loops below use '9'+1, 'Z'+1 and 'z'+1 as exclusive
    // bounds, so the last digit and letters are included.
    boolean l_okChars[] = new boolean[128];
    for ( int i = 0; i < 128; i++ )
    {
        l_okChars[i] = false;
    }
    for ( int i = '0'; i < '9'+1; i++ )
    {
        l_okChars[i] = true;
    }
    for ( int i = 'A'; i < 'Z'+1; i++ )
    {
        l_okChars[i] = true;
    }
    for ( int i = 'a'; i < 'z'+1; i++ )
    {
        l_okChars[i] = true;
    }

    // only ASCII letters and digits are allowed
    return l_okChars;
}

    /**
     * Property identities used by the searches and descriptions; displayname and userid are the
     * two search keys.
     */
    protected static PropertyID m_displayNamePropID =
        new PropertyID( Namespace.findDavNamespace(), "displayname" );
    protected static PropertyID m_resourceTypePropID =
        new PropertyID( Namespace.findDavNamespace(), "resourcetype" );
    protected static PropertyID m_principalPropID =
        new PropertyID( Namespace.findDavNamespace(), "principal-URL" );
    protected static PropertyID m_userPropID =
        new PropertyID( Namespace.findBridelinNamespace(), "userid" );
    protected static PropertyID m_alternateURIsetPropID =
        new PropertyID( Namespace.findDavNamespace(), "alternate-URI-set");
    protected static PropertyID m_groupMemberSetID =
        new PropertyID( Namespace.findDavNamespace(), "group-member-set" );
    protected static PropertyID m_groupMembershipID =
        new PropertyID( Namespace.findDavNamespace(), "group-membership" );

    // The key values used for the search
    protected static final int KEY_UNKNOWN = 0;
    protected static final int KEY_DISPLAYNAME = 1;
    protected static final int KEY_USERID = 2;

    // URL segments for the search
    protected static final String USERS_URL_SEGMENT = "users";
    /**
     * First path segment below the principal root, choosing the category.
     */
    protected static final String GROUPS_URL_SEGMENT = "groups";

    // The level of the URL
    private static final int ROOT_LEVEL = 0;
    /**
     * A level equals the number of URL segments: root has none, category one, principal two,
     * private group three.
     */
    private static final int CATEGORY_LEVEL = ROOT_LEVEL + 1;
    private static final int PRINCIPAL_LEVEL = CATEGORY_LEVEL + 1;
    private static final int PRIVATE_GROUP_LEVEL = PRINCIPAL_LEVEL + 1;


    private static int m_userCount = -1;
    /**
     * Shared by every instance; configureUnauthenticatedUser builds and replaces it.
     */
    private static UserBase m_unauthenticatedUser = null;

    // characters allowed in user IDs
    private static final boolean[] m_okUIDChars = okUIDCharArray();


    // class names used to look up the matching SQL helper classes
    private static String m_userClassName = "com.bridelin.security.api.UserBase";
    private static String m_globalGroupClassName = "com.bridelin.security.api.GlobalGroup";
    private static String m_privateGroupClassName = "com.bridelin.security.api.PrivateGroup";


    // sorting of users by principal ID
    private static void userSort(UserBase[] p_users)
        throws WFSSecurityException
    {
        // An empty array gives a right bound of -1, which the recursive form returns on at once.
        userSort(p_users, 0, p_users.length - 1);
    }

    /* userSort */
    private static void userSort(UserBase[] p_array, int p_left, int p_right)
        throws WFSSecurityException
    {
        // In-place quicksort on principal ID using String.compareTo, so the order follows UTF-16
        // code units and uppercase sorts before lowercase. The middle element is swapped to the
        // front as the pivot, l_last marks the end of the run smaller than the pivot, and the
        // pivot is placed there before both sides recurse.
        if (p_left >= p_right)
        {
            return;
        }
        swap(p_array, p_left, (p_left + p_right) / 2);
        int l_last = p_left;
        for (int l_current = p_left + 1; l_current <= p_right; l_current++)
        {
            String l_str1 = p_array[l_current].getPrincipalID();
            String l_str2 = p_array[p_left].getPrincipalID();
            if (l_str1.compareTo( l_str2 ) < 0)
            {
                ++l_last;
                swap(p_array, l_last, l_current);
            }
        }
        swap(p_array, p_left, l_last);
        userSort(p_array, p_left, l_last - 1);
        userSort(p_array, l_last + 1, p_right);
    }   /* userSort */

    /* swap */
    private static void swap(Object[] p_array, int p_i, int p_j)
    {
        Object l_temp = p_array[p_i];
        p_array[p_i] = p_array[p_j];
        p_array[p_j] = l_temp;
    }   /* swap */

    /**
     * Reads the accounts the UserBaseSql query marks for purging and, under an admin context,
     * deletes each one's home directory and then the user. When the principal no longer resolves,
     * it calls cleanupUser instead. Failures are logged and swallowed, so the caller carries on.
     */
    private void purgeUnregisteredUsers(JDBCConnection p_dbcon)
    {
        JDBCResultSet l_rset = null;
        Context l_adminContext = null;

        try {
            try {
                try {
                    l_adminContext = AdminUtil.getContextForAdmin("PrincipalManagerBase.PurgeUnregisteredUsers");

                    UserBaseSql l_userBaseSql = (UserBaseSql) p_dbcon.sqlClassLookup(m_userClassName);
                    l_rset = l_userBaseSql.findUsersToPurge(p_dbcon);
                    while (l_rset.next()) {
                        String l_principalID = l_rset.getUTF8String(1);
                        UserBase l_user = PrincipalManager.findUser(l_principalID);
                        if (l_user != null) {
                            FileSystemEntry l_homeDir = FileSystem.findEntry(l_user.
                                    getHomeDirectoryVirtualServer(),
                                    l_user.getHomeDirectoryName(), true,
                                    l_adminContext);
                            if (l_homeDir != null)
                                l_homeDir.delete(true);
                            PrincipalManager.deleteUser(l_user);
                        } else {
                            PrincipalManager.cleanupUser(l_principalID);
                        }
                    }

                    // Clearing the context after commit keeps the finally block from rolling it
                    // back; on any exception the context is still set and gets rolled back.
                    l_adminContext.commitContext();
                    l_adminContext = null;
                } finally {
                    if (l_adminContext != null)
                        l_adminContext.rollbackContext();
                }
            } finally {
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (InternalException l_ie) {
            XSSLog.log(XSSLog.BRIDELIN_USER_ERROR, "PrincipalManagerBase:"+"320",
                       "Can't access database.");
        } catch (BridelinException l_xe) {
            XSSLog.log(XSSLog.BRIDELIN_USER_ERROR, "PrincipalManagerBase:"+"331",
                       "Error finding unregistered accounts to delete");
        }
    }

    private static final String RCSVersion =
        ClassVersionCache.addClass(
            "$Header: /usr/cvs/wfs42/com/bridelin/security/api/PrincipalManagerBase.java,v 42.22 2004/10/14 18:23:18 devuser Exp $");
}
