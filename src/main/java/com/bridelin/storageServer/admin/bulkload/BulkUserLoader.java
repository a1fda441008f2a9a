package com.bridelin.storageServer.admin.bulkload;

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
 * language,timezone (actions add and delete). An added user is created and registered as the
 * admin pages do it; the home directory itself is not created.
 */
public class BulkUserLoader extends BulkLoader
{
	protected ActionHandler createHandler(int p_action, String[] p_fields)
	{
		return new UserActionHandler(p_action, p_fields);
	}

	private static class UserActionHandler extends ActionHandler
	{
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
			switch (m_action) {
				case 1 :
					addUser(l_userID, l_location, p_context);
					break;
				case 3 :
					UserBase l_user = PrincipalManager.findUser(l_userID, l_location);
					if (l_user == null)
						throw new PlugInException("BulkUserLoader:2 User " + l_userID + " not found in " + l_location + ".");
					PrincipalManager.deleteUser(l_user);
					break;
				default :
					throw new PlugInException("BulkUserLoader:3 Invalid action specified - " + getActionName() + ".");
			}
		}

		private void addUser(String p_userID, String p_location, Context p_context) throws BridelinException
		{
			String l_password = field(m_fields, 2);
			String l_homeDir = field(m_fields, 5);
			String l_homeVServerName = field(m_fields, 6);
			if (l_password == null || l_homeDir == null || l_homeVServerName == null)
				throw new PlugInException("BulkUserLoader:4 Password, home directory and its virtual server must be specified.");
			VirtualServer l_homeVServer = VirtualServer.find(l_homeVServerName);
			if (l_homeVServer == null)
				throw new PlugInException("BulkUserLoader:5 Invalid virtual server " + l_homeVServerName + ".");
			String l_displayName = field(m_fields, 3);
			String l_language = field(m_fields, 7);
			String l_timezone = field(m_fields, 8);
			UserBase l_user = PrincipalManager.createUnregisteredUser(p_userID, p_location,
				InternalUser.encryptPassword(l_password), l_displayName == null ? p_userID : l_displayName,
				l_homeDir, l_homeVServer, new Integer(1), l_timezone == null ? "GMT" : l_timezone,
				l_language == null ? "en" : l_language, field(m_fields, 4), p_context.getContextUser().getPrincipalID());
			if (!PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken()))
				throw new PlugInException("BulkUserLoader:6 User " + p_userID + " could not be registered.");
		}
	}
}
