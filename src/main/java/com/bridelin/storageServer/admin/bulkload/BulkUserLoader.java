/*
 * Handles the user records of a bulk load. The loader passes the fields after the action to a
 * private handler, which checks the user ID and location and then adds, modifies or deletes the
 * user through PrincipalManager. Any PlugInException thrown here makes BulkLoader.load roll back
 * that record, report it and go on with the next one.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.EmailUtil;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.ActionHandler;

/**
 * Loads users. Record: action,userid,location,password,displayname,email,homedir,homevserver,
 * language,timezone (actions add, modify and delete). An added user is created and registered as
 * the admin pages do it; the home directory itself is not created. Modify sets the record's
 * non-empty fields as the admin's ModifyUser action does, and the home directory as given.
 */
public class BulkUserLoader extends BulkLoader
{
	protected ActionHandler createHandler(int p_action, String[] p_fields)
	{
		return new UserActionHandler(p_action, p_fields);
	}

	private static class UserActionHandler extends ActionHandler
	{
		/**
		 * Fields after the action are 0 user ID, 1 location, 2 password, 3 display name, 4 email,
		 * 5 home directory, 6 its virtual server, 7 language and 8 timezone; a missing or empty
		 * field reads as null.
		 */
		private String[] m_fields;

		UserActionHandler(int p_action, String[] p_fields)
		{
			m_action = p_action;
			m_fields = p_fields;
		}

		public void process(Context p_context) throws BridelinException
		{
			String l_userID = field(m_fields, 0);
			String l_location = field(m_fields, 1);
			if (l_userID == null || l_location == null)
				throw new PlugInException("BulkUserLoader:1 User ID and location must be specified.");
			// Code 1 adds, 2 modifies and 3 deletes; modify and delete look the user up first and
			// fail when it is not found.
			switch (m_action) {
				case 1 :
					addUser(l_userID, l_location, p_context);
					break;
				case 2 :
					modifyUser(findUser(l_userID, l_location), p_context);
					break;
				case 3 :
					PrincipalManager.deleteUser(findUser(l_userID, l_location));
					break;
				default :
					throw new PlugInException("BulkUserLoader:3 Invalid action specified - " + getActionName() + ".");
			}
		}

		private static UserBase findUser(String p_userID, String p_location) throws BridelinException
		{
			UserBase l_user = PrincipalManager.findUser(p_userID, p_location);
			if (l_user == null)
				throw new PlugInException("BulkUserLoader:2 User " + p_userID + " not found in " + p_location + ".");
			return l_user;
		}

		/**
		 * Only non-null fields are applied. Display name, email, language and timezone are written
		 * only when they differ from the stored value and the principal manager allows that
		 * change.
		 */
		private void modifyUser(UserBase p_user, Context p_context) throws BridelinException
		{
			String l_password = field(m_fields, 2);
			String l_displayName = field(m_fields, 3);
			String l_email = field(m_fields, 4);
			String l_homeDir = field(m_fields, 5);
			String l_homeVServerName = field(m_fields, 6);
			String l_language = field(m_fields, 7);
			String l_timezone = field(m_fields, 8);
			if (l_password != null)
				p_user.setAuthenticator(InternalUser.encryptPassword(l_password));
			if (l_displayName != null && !l_displayName.equals(p_user.getDisplayName()) && PrincipalManager.isSetDisplayNameEnabled())
				p_user.setDisplayName(l_displayName);
			if (l_email != null && PrincipalManager.isSetEmailEnabled()) {
				// The address is converted before the comparison, so an input that converts to the
				// stored address is not written again.
				l_email = EmailUtil.asciifyEmailAddress(l_email);
				if (!l_email.equals(p_user.getEmailAddress()))
					p_user.setEmailAddress(l_email);
			}
			// Either home field alone is enough. A missing directory keeps the current directory
			// name and a missing virtual server keeps the current one, so a record giving only a
			// new virtual server moves the same directory name there.
			if (l_homeDir != null || l_homeVServerName != null) {
				VirtualServer l_homeVServer = (l_homeVServerName == null) ? p_user.getHomeDirectoryVirtualServer()
					: VirtualServer.find(l_homeVServerName);
				if (l_homeVServer == null)
					throw new PlugInException("BulkUserLoader:5 Invalid virtual server " + l_homeVServerName + ".");
				p_user.setHomeDirectory(l_homeDir == null ? p_user.getHomeDirectoryName() : l_homeDir, l_homeVServer);
			}
			if (PrincipalManager.isWebUICompatibleUser()) {
				if (l_language != null && !l_language.equals(p_user.getLanguageCode()))
					p_user.setUserLanguageCode(l_language, p_context);
				if (l_timezone != null && !l_timezone.equals(p_user.getTimezoneCode()))
					p_user.setUserTimezoneCode(l_timezone, p_context);
			}
		}

		private void addUser(String p_userID, String p_location, Context p_context) throws BridelinException
		{
			String l_password = field(m_fields, 2);
			String l_homeDir = field(m_fields, 5);
			String l_homeVServerName = field(m_fields, 6);
			// Adding needs the password, the home directory and its virtual server; the other
			// fields fall back to defaults below.
			if (l_password == null || l_homeDir == null || l_homeVServerName == null)
				throw new PlugInException("BulkUserLoader:4 Password, home directory and its virtual server must be specified.");
			VirtualServer l_homeVServer = VirtualServer.find(l_homeVServerName);
			if (l_homeVServer == null)
				throw new PlugInException("BulkUserLoader:5 Invalid virtual server " + l_homeVServerName + ".");
			String l_displayName = field(m_fields, 3);
			String l_language = field(m_fields, 7);
			String l_timezone = field(m_fields, 8);
			// The display name defaults to the user ID, the timezone to GMT and the language to
			// en; the creating user is the context's user.
			UserBase l_user = PrincipalManager.createUnregisteredUser(p_userID, p_location,
				InternalUser.encryptPassword(l_password), l_displayName == null ? p_userID : l_displayName,
				l_homeDir, l_homeVServer, new Integer(1), l_timezone == null ? "GMT" : l_timezone,
				l_language == null ? "en" : l_language, field(m_fields, 4), p_context.getContextUser().getPrincipalID());
			// The user is registered at once with its own token, so an added user needs no
			// separate registration step; a false result fails the record.
			if (!PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken()))
				throw new PlugInException("BulkUserLoader:6 User " + p_userID + " could not be registered.");
		}
	}
}
