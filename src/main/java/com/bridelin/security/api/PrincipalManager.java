/*
 * Static entry point for principal operations, most of which ask InstanceManager for the current
 * PrincipalManagerBase plug-in on each call and forward to it. Create, search, global-group and
 * private-group calls first check the matching capability query and throw WFSSecurityException
 * when the plug-in lacks it. A few calls add work of their own: duplicate checks before creating
 * users and global groups, trace logging, and user deletion. Deleting a user runs cleanupUser
 * first, which removes subscriptions, the base user record, per-document-store cached lookups and
 * event history inside one admin context committed at the end, and only then asks the plug-in to
 * delete the user.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.EventHistory;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

public class PrincipalManager {
	/**
	 * Reserved principal IDs for callers to compare against; none of these four constants is read
	 * inside this class.
	 */
	public static final String OWNER_PRINCIPAL_ID="OWNER@PUBLIC";
	public static final String ALL_PRINCIPALS_PRINCIPAL_ID="ALL_PRINCIPALS@PUBLIC";
	public static final String NO_USER_PRINCIPAL_ID="NO_USER@PUBLIC";
	public static final String AUTHENTICATED_PRINCIPAL_ID="AUTHENTICATED@PUBLIC";
	/**
	 * Passed as p_maxResults to ask for no limit on matches; createGlobalGroup uses it for its
	 * duplicate search.
	 */
	public static final int PRINCIPAL_SEARCH_UNLIMITED_RESULTS=-1;
	/**
	 * Not final and never assigned in this class, so it holds null until some other code sets it.
	 */
	public static String UNAUTHENTICATED_PRINCIPAL_ID;

	/**
	 * Each capability query asks the plug-in instance on every call; nothing is cached here, and
	 * the guarded methods below consult these before forwarding.
	 */
	public static boolean isWebUICompatibleUser() { return InstanceManager.getPrincipalManagerBaseInstance().isWebUICompatibleUser(); }

	public static boolean isCreateEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isCreateEnabled(); }

	public static boolean isContactListEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isContactListEnabled(); }

	public static boolean isSetAuthenticatorEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetAuthenticatorEnabled(); }

	public static boolean isSetEmailEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetEmailEnabled(); }

	public static boolean isSetUserHomeDirectoryEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetUserHomeDirectoryEnabled(); }

	public static boolean isSetUserIDEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetUserIDEnabled(); }

	public static boolean isSetDisplayNameEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetDisplayNameEnabled(); }

	public static boolean isSetUserDateTimeFormatEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetUserDateTimeFormatEnabled(); }

	public static boolean isSetUserLanguageCodeEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetUserLanguageCodeEnabled(); }

	public static boolean isSetUserTimezoneCodeEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSetUserTimezoneCodeEnabled(); }

	public static boolean isSearchForUsersEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSearchForUsersEnabled(); }

	public static boolean isSearchForGroupsEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isSearchForGroupsEnabled(); }

	public static boolean isGlobalGroupEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isGlobalGroupEnabled(); }

	public static boolean isPrivateGroupEnabled() { return InstanceManager.getPrincipalManagerBaseInstance().isPrivateGroupEnabled(); }

	/**
	 * Creates a user account that still needs registration, after checking that the UID is free in
	 * the given location.
	 */
	public static UserBase createUnregisteredUser(String p_UID,String p_location,byte[] p_authenticator,String p_displayName,String p_homeDirName,VirtualServer p_homeDirVirtualServer,Integer p_dateTimeFormatMask,String p_timezoneCode,String p_languageCode,String p_emailAddress,String p_creatingUser) throws BridelinException {
		// When the plug-in cannot create users, no lookup happens and WFSSecurityException is
		// thrown.
		if (isCreateEnabled()) {
			UserBase l_existingUser=InstanceManager.getPrincipalManagerBaseInstance().findUser(p_UID,p_location);
			// A user already holding this UID in this location causes DuplicatePrincipalException
			// carrying that user's principal ID.
			if (l_existingUser!=null)
				throw new DuplicatePrincipalException(l_existingUser.getPrincipalID(),"User " + p_UID + " already exists in " + p_location);
			// All supplied fields go to the plug-in unchanged, and its returned user is passed
			// back to the caller.
			return InstanceManager.getPrincipalManagerBaseInstance().createUnregisteredUser(p_UID, p_location,p_authenticator,p_displayName,p_homeDirName,p_homeDirVirtualServer,p_dateTimeFormatMask,p_timezoneCode,p_languageCode,p_emailAddress,p_creatingUser);
		}
		else throw new WFSSecurityException("PrincipalManager:156 - PrincipalManagerBase implementation " + InstanceManager.getPrincipalManagerBaseInstance().getClass() + "does not support user creation.");
	}

	/**
	 * Returns null when no user matches the principal ID, as the trace message below allows for.
	 */
	public static UserBase findUser(String p_principalID) throws BridelinException {
		UserBase l_user=InstanceManager.getPrincipalManagerBaseInstance().findUser(p_principalID);
		// The trace message is only built when user tracing is switched on, so an ordinary lookup
		// does no extra string work.
		if (XSSLog.m_bBridelinUserTrace) XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,"PrincipalManager:354","Find User returned " + (l_user==null ? "no results" : "user " + l_user.getDisplayName()) + " for principal ID " + p_principalID);
		return l_user;
	}

	public static UserBase findUser(String p_userid,String p_location) throws BridelinException {
		return InstanceManager.getPrincipalManagerBaseInstance().findUser(p_userid,p_location);
	}

	public static UserBase findUserFromLoginID(HttpServletRequest p_req,String p_loginUsername) throws BridelinException {
		return InstanceManager.getPrincipalManagerBaseInstance().findUserFromLoginID(p_req,p_loginUsername);
	}

	// search for users
	public static UserArray searchForUsers(String p_UIDCriteria, String p_location, String p_fullNameCriteria, String p_emailCriteria, int p_maxResults) throws BridelinException {
		// Wildcard user searches need isSearchForUsersEnabled; otherwise WFSSecurityException is
		// thrown without calling the plug-in.
		if (isSearchForUsersEnabled()) {
			UserArray l_result = InstanceManager.getPrincipalManagerBaseInstance().searchForUsers(p_UIDCriteria, p_location, p_fullNameCriteria, p_emailCriteria, p_maxResults);
			// The trace reads the user count and stopped flag of the result, so with tracing on
			// the plug-in has to return a non-null UserArray.
			if (XSSLog.m_bBridelinUserTrace) XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "PrincipalManager:440", new StringBuffer().append("User search found ").append(l_result.getUsers().length).append(" results. ").append( l_result.wasQueryStopped() ? " Query was stopped before returning all results. " : "").toString());
			return l_result;
		}
		else
			throw new WFSSecurityException("PrincipalManager:293 - PrincipalManagerBase implementation " + InstanceManager.getPrincipalManagerBaseInstance().getClass() + "does not support wildcard user account searches.");
	}

	// return the user "locations" available via searches
	public static String[] getUserLocations() { return InstanceManager.getPrincipalManagerBaseInstance().getUserLocations(); }

	// search for users and global groups
	public static PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria, String p_location, int p_maxResults) throws BridelinException {
		// Allowed when either user or group searching is enabled; which kinds of principal come
		// back is left to the plug-in.
		if (isSearchForUsersEnabled() || isSearchForGroupsEnabled()) {
			return InstanceManager.getPrincipalManagerBaseInstance().searchForPrincipals(p_IDCriteria, p_displayNameCriteria, p_location, p_maxResults);
		}
		else
			throw new WFSSecurityException("PrincipalManager:418 - PrincipalManagerBase implementation " + InstanceManager.getPrincipalManagerBaseInstance().getClass() + "does not support wildcard user or global group searches.");
	}

	/**
	 * Returns the plug-in's own success value; the tracing block only re-reads the account to log
	 * the outcome.
	 */
	public static boolean registerUser(String p_principalID,String p_token) throws BridelinException {
		boolean l_succeed=InstanceManager.getPrincipalManagerBaseInstance().registerUser(p_principalID,p_token);
		if (XSSLog.m_bBridelinUserTrace) {
			// The lookup goes through findUser, so it also emits its own trace line.
			UserBase l_user=findUser(p_principalID);
			// With tracing on, a missing account throws here after registration was already
			// attempted; with tracing off the plug-in's result is returned as is.
			if (l_user==null) throw new WFSSecurityException("PrincipalManager:426 - can't find user account to register");
			// The logged outcome is judged from the account's isRegistered state, not from
			// l_succeed.
			if (l_user.isRegistered()) XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,"PrincipalManager:425","New user account for " + p_principalID + " successfully registered");
			else XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,"PrincipalManager:429","Registration failed for " + p_principalID + ".  Received token did not match.");
		}
		return l_succeed;
	}

	public static UserBase getUnauthenticatedPrincipal() {	return InstanceManager.getPrincipalManagerBaseInstance().getUnauthenticatedPrincipal();	}

	public static Principal findPrincipal(String p_principalID) throws BridelinException { return InstanceManager.getPrincipalManagerBaseInstance().findPrincipal(p_principalID); }

	public static Principal findPrincipalByURL(String p_url) throws BridelinException { return InstanceManager.getPrincipalManagerBaseInstance().findPrincipalByURL(p_url); }

	public static boolean validateEmailUnique(String p_email,String p_location) throws BridelinException {
		return InstanceManager.getPrincipalManagerBaseInstance().validateEmailUnique(p_email,p_location);
	}

	/**
	 * This method deletes a user and does various cleanup operations needed.
	 * For instance, it deletes all subscriptions and event history for the user.
	 *
	 * @param p_user The user to delete
	 */
	public static void deleteUser(UserBase p_user) throws BridelinException {
		// A null user is rejected before any cleanup starts.
		if (p_user==null) throw new WFSSecurityException("PrincipalManager:672 - null p_user passed in by calling code");

		//cleanup any of the user's oddball properties
		cleanupUser(p_user.getPrincipalID());

		// Cleanup, including removal of the base user record, runs for every plug-in; the
		// plug-in's own delete is called only when it supports user creation.
		if (isCreateEnabled()) InstanceManager.getPrincipalManagerBaseInstance().deleteUser(p_user);
	}

	/**
	 * This method does some operations which clean up a user record.
	 * The first phase deletes all subscriptions which the user has.
	 *
	 * The second phase deletes the user record.
	 *
	 * The third phase invalidates any cached references to this
	 * user in each document store, after which the user's event
	 * history records are deleted.
	 */
	public static void cleanupUser(String p_principalID) throws BridelinException {
		//first of all, it would be nice if we had such a user
		UserBase l_user = null;
		// Uses findUser, so tracing applies; a missing user stops cleanup before any admin context
		// is opened.
		l_user = findUser(p_principalID);
		if(l_user==null)
			throw new WFSSecurityException("PrincipalManager:619 - The user with principal ID " + p_principalID + " could not be found.");

		// Set back to null after the commit so the finally below can tell a committed context from
		// one that must be rolled back.
		Context l_context=null;

		try {
			try {
				//step 1; delete subscriptions

				//obtain a Context for the admin operations
				l_context = AdminUtil.getContextForAdmin("Cleanup User");
				// Without a context no subscriptions, records or history are touched.
				if(l_context==null)
					throw new WFSSecurityException("PrincipalManager:566 - Unable to obtain context");

				// Every subscription held by the principal is deleted one at a time.
				Subscription[] l_subscription = FileSystem.getSubscriptions(p_principalID,l_context);

				for (int i = 0; i < l_subscription.length; i++)
					l_subscription[i].delete();

				//step 2; delete the user record
				JDBCConnection l_dbcon = null;
				try {
					try
						{
							// Step 2 borrows a connection to the base database, separate from the
							// per-store connections used in step 3.
							l_dbcon = JDBCConnectionPool.borrowBaseConnection();
							// The SQL helper is found by looking up UserBase.m_className on the
							// connection and casting it to UserBaseSql.
							UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup(UserBase.m_className);
							l_userBaseSql.delete(l_dbcon, p_principalID);
							if(XSSLog.m_bBridelinUserTrace)
								XSSLog.log(XSSLog.BRIDELIN_USER_TRACE,"PrincipalManager:650","Deleted user record for " + p_principalID);
						} //brace that goes with try
					finally
						{
							// The connection goes back to the pool even when the lookup or delete
							// throws.
							if (l_dbcon != null)
								JDBCConnectionPool.returnConnection(l_dbcon);
						}
				} //try
				catch(InternalException l_ie)
					{
						// InternalException from the pool or SQL layer is wrapped in
						// WFSSecurityException with the original kept as its cause.
						throw new WFSSecurityException("PrincipalManager:659", l_ie);
					}

				//step 3; invalidate internal caches of this user in each document store
				String[] l_docstores = DocumentStore.getAllDocumentStoreNames(l_context);
				JDBCConnection l_docCon = null;
				for (int i = 0; i < l_docstores.length; i++) {
					l_docCon = null;
					try
						{
							// Each store gets its own pooled connection, returned in the finally
							// before the next store; a failure in one store ends the loop and
							// later stores are not visited.
							l_docCon = JDBCConnectionPool.borrowConnection(l_docstores[i]);
							UserBaseSql l_userBaseSql = (UserBaseSql) l_docCon.sqlClassLookup(UserBase.m_className);
							l_userBaseSql.invalidateInternalLookup(l_docCon, p_principalID);
						}
					finally
						{
							if (l_docCon != null)
								JDBCConnectionPool.returnConnection(l_docCon);
						}
				}

				// Event history is removed through the same admin context, so it is part of the
				// commit that follows.
				EventHistory.deleteAllNotificationsFor( l_context,  p_principalID );

				//Commit our context
				l_context.commitContext();
				// Cleared only once the commit succeeds; if any earlier step throws, the finally
				// below rolls the context back.
				l_context=null;
			} //inner try
			finally
				{
					// A non-null context here means some step failed before the commit.
					if(l_context!=null)
						l_context.rollbackContext();
				} //inner finally
		} //wrapper try
		catch(BridelinException l_xe)
			{
				// BridelinException failures are logged and rethrown unchanged. Other exceptions
				// pass through unlogged.
				XSSLog.logException(XSSLog.ERROR,"PrincipalManager:571","Failed to cleanup user", l_xe);
				// The same exception object is rethrown after logging, so callers see the original
				// type and message.
				throw l_xe;
			}
	}

	/**
	 * Maps a relative URL within the principal URL space, passing the depth header and servlet
	 * context through to the plug-in.
	 */
	public static URLMap[] mapPrincipalURLSpace(String p_relativeURL,String p_depthHeader, BridelinServletContext p_context) throws BridelinException {return InstanceManager.getPrincipalManagerBaseInstance().mapPrincipalURLSpace(p_relativeURL, p_depthHeader, p_context); }

	public static PropertyName[] getSearchableProperties() throws BridelinException { return InstanceManager.getPrincipalManagerBaseInstance().getSearchableProperties(); }

	public static String getPropertyDescription(PropertyName p_prop, String p_language) throws BridelinException { return InstanceManager.getPrincipalManagerBaseInstance().getPropertyDescription(p_prop,p_language); }

	public static MessageBundle getPropertyMessageBundle(String p_acceptLanguage) { return InstanceManager.getPrincipalManagerBaseInstance().getPropertyMessageBundle(p_acceptLanguage); }

	/**
	 * Same as the six-argument form with a null location.
	 */
	public static PrincipalArray searchPrincipalURLSpace(String p_relativeURI, PropertyName[] p_props, String[] p_searchKeys, int p_maxResults, BridelinServletContext p_context) throws BridelinException {
		return InstanceManager.getPrincipalManagerBaseInstance().searchPrincipalURLSpace(p_relativeURI, p_props, p_searchKeys, p_maxResults, p_context, null);
	}

	public static PrincipalArray searchPrincipalURLSpace(String p_relativeURI, PropertyName[] p_props, String[] p_searchKeys, int p_maxResults, BridelinServletContext p_context, String p_location) throws BridelinException {
		return InstanceManager.getPrincipalManagerBaseInstance().searchPrincipalURLSpace(p_relativeURI, p_props, p_searchKeys, p_maxResults, p_context, p_location);
	}

	public static Group findGroup(String p_principalID) throws BridelinException { return InstanceManager.getPrincipalManagerBaseInstance().findGroup(p_principalID); }

	public static GlobalGroup createGlobalGroup(String p_name,String p_location,String p_displayName,String p_creatorID) throws BridelinException {
		if (isGlobalGroupEnabled()) {
			// The duplicate check uses p_name as ID criteria with no result limit, so any matching
			// user or group in that location blocks creation.
			PrincipalArray l_existingGlobalGroup=InstanceManager.getPrincipalManagerBaseInstance().searchForPrincipals(p_name,null,p_location,PrincipalManager.PRINCIPAL_SEARCH_UNLIMITED_RESULTS);
			if (l_existingGlobalGroup!=null) {
				Principal[] l_existingPrincipals=l_existingGlobalGroup.getPrincipals();
				// A null result or an empty or null principal array counts as no duplicate;
				// otherwise the first match's ID goes into the exception.
				if (l_existingPrincipals!=null && l_existingPrincipals.length!=0)
					throw new DuplicatePrincipalException(l_existingPrincipals[0].getPrincipalID(),"Group or user " + p_name + " already exists in " + p_location);
			}
			// Creation itself is only reached once the duplicate search found nothing.
			return InstanceManager.getPrincipalManagerBaseInstance().createGlobalGroup(p_name, p_location, p_displayName, p_creatorID);
		}
		else throw new WFSSecurityException("PrincipalManager:594 - global groups not supported by custom principal manager plugin.");
	}

	public static GlobalGroup findGlobalGroup(String p_principalID) throws BridelinException {
		// Lookup is refused with WFSSecurityException when the plug-in does not support global
		// groups.
		if (isGlobalGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().findGlobalGroup(p_principalID);
		else throw new WFSSecurityException("PrincipalManager:603 - global groups not supported by custom principal manager plugin.");
	}

	public static void deleteGlobalGroup(GlobalGroup p_group) throws BridelinException {
		// Deletion is forwarded only when global groups are supported; otherwise
		// WFSSecurityException is thrown and nothing is removed.
		if (isGlobalGroupEnabled()) InstanceManager.getPrincipalManagerBaseInstance().deleteGlobalGroup(p_group);
		else throw new WFSSecurityException("PrincipalManager:612 - global groups not supported by custom principal manager plugin.");
	}

	public static GroupArray searchForGroups(String p_nameCriteria,String p_descCriteria,String p_location,int p_maxResults) throws BridelinException {
		// Forwards to the plug-in's searchGroups method once group searching is confirmed.
		if (isSearchForGroupsEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().searchGroups(p_nameCriteria,p_descCriteria,p_location,p_maxResults);
		else throw new WFSSecurityException("PrincipalManager:700 - group searches are not supported by custom principal manager plugin.");
	}

	public static String[] getGlobalGroupLocations() { return InstanceManager.getPrincipalManagerBaseInstance().getGlobalGroupLocations(); }

	public static String[] getGroupLocations() { return InstanceManager.getPrincipalManagerBaseInstance().getGroupLocations(); }

	/**returns list of "locations" that use groups and are available to search */
	public static String[] getSearchableUserAndGroupLocations() throws WFSSecurityException{ return InstanceManager.getPrincipalManagerBaseInstance().getSearchableUserAndGroupLocations(); }

	public static String[] getSearchableUserLocations() throws WFSSecurityException{ return InstanceManager.getPrincipalManagerBaseInstance().getSearchableUserLocations(); }

	public static String[] getSearchableGroupLocations() throws WFSSecurityException{ return InstanceManager.getPrincipalManagerBaseInstance().getSearchableGroupLocations(); }

	public static String[] getSearchableGlobalGroupLocations() throws WFSSecurityException{ return InstanceManager.getPrincipalManagerBaseInstance().getSearchableGlobalGroupLocations(); }

	public static PrivateGroup findPrivateGroup(String p_principalID) throws BridelinException {
		// Each of the private-group finders below throws WFSSecurityException instead of returning
		// null when private groups are not supported.
		if (isPrivateGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().findPrivateGroup(p_principalID);
		else throw new WFSSecurityException("PrincipalManagerBase:1345 - user model does not support private group functions");
	}

	public static PrivateGroup findPrivateGroupByShortID(String p_shortID) throws BridelinException {
		// Finds a private group by its short ID rather than by its full principal ID.
		if (isPrivateGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().findPrivateGroupByShortID(p_shortID);
		else throw new WFSSecurityException("PrincipalManagerBase:1345 - user model does not support private group functions");
	}

	public static PrivateGroup findPrivateGroupByGroupKey(String p_groupKey) throws BridelinException {
		// Finds a private group by its group key, under the same capability check.
		if (isPrivateGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().findPrivateGroupByGroupKey(p_groupKey);
		else throw new WFSSecurityException("PrincipalManagerBase:1345 - user model does not support private group functions");
	}

	public static PrivateGroup createPrivateGroup(UserBase p_owner,String p_name) throws BridelinException {
		// Creates a private group with only an owner and a name.
		if (isPrivateGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().createPrivateGroup(p_owner,p_name);
		else throw new WFSSecurityException("PrincipalManager:637 - user model does not support private group functions");
	}

	public static PrivateGroup createPrivateGroup(UserBase p_owner,String p_name,String p_password,Timestamp p_expirationDate) throws BridelinException {
		// Differs from the two-argument form only in passing a password and expiration date on to
		// the plug-in.
		if (isPrivateGroupEnabled()) return InstanceManager.getPrincipalManagerBaseInstance().createPrivateGroup(p_owner,p_name,p_password,p_expirationDate);
		else throw new WFSSecurityException("PrincipalManager:637 - user model does not support private group functions");
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private PrincipalManager() {}

	/**
	 * Registers this class with ClassVersionCache when the class is initialised; the field itself
	 * is never read.
	 */
	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/PrincipalManager.java,v 42.12 2004/11/24 19:13:03 cvsuser2 Exp $");
}
