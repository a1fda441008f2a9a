package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager;
import com.bridelin.util.XSSLog;

/**
 * Managers used to load arbitrary classes for APIs that need it.
 * <br/><br/>
 * Usage for the InstanceManager is expected to be akin to the following:
 * <br/><br/>
 * <code>InstanceManager.getPrincipalManagerBaseInstance()</code>
 * <br/><br/>
 * Interface behind this Object is subject to change at any time, and therefore use of this object is NOT RECOMMENDED.
 */
public class InstanceManager
{
	/**
	 * Gets the PrincipalManagerBase instance of the configured user lifecycle class.
	 *
	 * @return instance of PrincipalManagerBase.
	 */
	public static PrincipalManagerBase getPrincipalManagerBaseInstance() { return m_principalFactory; }

	public static SessionManagerBase getSessionManagerBaseInstance(){ return m_sessionManagerBase; }

	public static void reloadSessionManagerBaseInstance(){ m_sessionManagerBase = initSessionManagerBase(); }

	public static void reloadPrincipalManagerBaseInstance(){ m_principalFactory = initPrincipalManagerBase(); }

	// ------------------------------------- P R I V A T E    H E L P E R    M E T H O D S -----------------------------------------------

	private static PrincipalManagerBase initPrincipalManagerBase()
	{
		PrincipalManagerBase l_return = null;
		String l_implName = Parameters.getUserLifecycleClass();
		try
		{
			l_return = (PrincipalManagerBase)Class.forName(l_implName).newInstance();

			// warn if the user model doesn't match the LDAP settings:
			// a directory service user model needs LDAP, any other model needs LDAP off
			boolean l_isDirServiceUserModel = l_return instanceof DirectoryServicePrincipalManager;
			boolean l_isLdapOn = Parameters.getLdapType() != 0;

			if (l_isDirServiceUserModel && !l_isLdapOn || !l_isDirServiceUserModel && l_isLdapOn)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_ERROR, "InstanceManager:58", "WARNING: User model not consistent with LDAP settings.  Please correct in admin for things to work correctly.");
			}

		}
		catch (Exception l_e)
		{
			XSSLog.logException(XSSLog.ERROR, "InstanceManager:62", "ERROR: Failed to load user lifecycle class", l_e);
			// Ok fail back on "com.bridelin.security.DefaultPrincipalManager"
			try
			{
				l_return = (PrincipalManagerBase)Class.forName(DEFAULT_PM_CLASS).newInstance();
				if (XSSLog.m_bInfo)
					XSSLog.log(XSSLog.BRIDELIN_USER_INFO, "InstanceManager:67", "An instantiation of "
					   + Parameters.getUserLifecycleClass() + " could not be found, so "
					   + "PrincipalManager is using the default class "
					   + "com.bridelin.security.DefaultPrincipalManager");
			}
			catch (Exception l_e2)
			{
				XSSLog.logException(XSSLog.ERROR, "InstanceManager:72", "ERROR: Failed to load default PrincipalManagerBase class", l_e2);
				throw new RuntimeException();
			}
		}

		if (l_return != null)
		{
			PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID = l_return.getUnauthenticatedPrincipalID();
		}
		return l_return;

	}

	private static SessionManagerBase initSessionManagerBase() {

		SessionManagerBase l_return = null;
		String l_loadClass = Parameters.getHttpSessionLifecycleClass();

		try
		{
			l_return = (SessionManagerBase)Class.forName(l_loadClass).newInstance();

			// warn if the session model doesn't match the LDAP settings:
			// a directory service session model needs LDAP, any other model needs LDAP off
			boolean l_isDirServiceUserModel = l_return instanceof DirectoryServiceSessionManager;
			boolean l_isLdapOn = Parameters.getLdapType() != 0;

			if (l_isDirServiceUserModel && !l_isLdapOn || !l_isDirServiceUserModel && l_isLdapOn)
			{
				XSSLog.log(XSSLog.BRIDELIN_USER_ERROR, "InstanceManager:98", "WARNING: Session model not consistent with LDAP settings.  Please correct in admin for things to work correctly.");
			}

		}
		catch (Exception l_e)
		{
			//ok ignore class cast or illegal access, as we will still return null, but log other messages
			if (!(l_e instanceof ClassCastException) && !(l_e instanceof IllegalAccessException))
			{
				XSSLog.logException(XSSLog.ERROR, "InstanceManager:92", "ERROR: Failed to load session factory class", l_e);
				//throw error back to caller
				throw new RuntimeException(l_e.toString());
			}
		}

		if (l_return == null)
		{
			XSSLog.log(XSSLog.ERROR, "InstanceManager:98", "No class found for session manager plugin class " + l_loadClass);
		}

		return l_return;

	}


	/** PrincipalManagerBase class used when the configured class can't be loaded. */
	private static final String DEFAULT_PM_CLASS = "com.bridelin.security.DefaultPrincipalManager";

	/** SessionManagerBase instance. */
	private static SessionManagerBase m_sessionManagerBase = initSessionManagerBase();

	/** PrincipalManagerBase instance. */
	private static PrincipalManagerBase m_principalFactory = initPrincipalManagerBase();

	/** RCS Version **/
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/InstanceManager.java,v 42.0 2003/12/05 01:58:24 devone Exp $");

}
