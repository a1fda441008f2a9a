package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.PrincipalManagerBase;

/**
 * <code>DefaultPrincipalManager</code>
 * Enables use of all PrincipalManagerBase interface methods.
 */
public class DefaultPrincipalManager extends PrincipalManagerBase {


	/**
	 * Determines whether principals may be created.
	 * @return true
	 */
	@Override
	public boolean isCreateEnabled() {
		return true;
	}

	/**
	 * Determines whether server contact list may be used.
	 * @return true
	 */
	@Override
	public boolean isContactListEnabled() {
		return true;
	}

	/**
	 * Determines whether authenticator information may be set.
	 * @return true
	 */
	@Override
	public boolean isSetAuthenticatorEnabled() {
		return true;
	}

	/**
	 * Determines whether email information may be set.
	 * @return true
	 */
	@Override
	public boolean isSetEmailEnabled() {
		return true;
	}

	/**
	 * Determines whether display name may be set.
	 * @return true
	 */
	@Override
	public boolean isSetDisplayNameEnabled() {
		return true;
	}

	/**
	 * Determines whether user date/time format may be set.
	 * @return true
	 */
	@Override
	public boolean isSetUserDateTimeFormatEnabled() {
		return true;
	}

	/**
	 * Determines whether user language code may be set.
	 * @return true
	 */
	@Override
	public boolean isSetUserLanguageCodeEnabled() {
		return true;
	}

	/**
	 * Determines whether user time zone code may be set.
	 * @return true
	 */
	@Override
	public boolean isSetUserTimezoneCodeEnabled() {
		return true;
	}

	/**
	 * Determines whether global groups may be used.
	 * @return true
	 */
	@Override
	public boolean isGlobalGroupEnabled() {
		return true;
	}

	/**
	 * Determines whether private groups may be used.
	 * @return true
	 */
	@Override
	public boolean isPrivateGroupEnabled() {
		return true;
	}

	/**
	 * Determines whether search for users may be used.
	 * @return true
	 */
	@Override
	public boolean isSearchForUsersEnabled() {
		return true;
	}

	/**
	 * Determines whether search for groups may be used.
	 * @return true
	 */
	@Override
	public boolean isSearchForGroupsEnabled() {
		return true;
	}

	/**
	 * Determines whether user's home directory may be set.
	 * @return true
	 */
	@Override
	public boolean isSetUserHomeDirectoryEnabled() {
		return true;
	}

	/**
	 * Determines whether UserID may be set.
	 * @return true
	 */
	@Override
	public boolean isSetUserIDEnabled() {
		return true;
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * Determines whether user is compatible with web UI.
	 * @return true
	 */
	@Override
	public boolean isWebUICompatibleUser() {
		return true;
	}

	// ------------------------- C L A S S   V A R I A B L E S -----------------------------------

	//rcs
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/DefaultPrincipalManager.java,v 42.0 2003/12/05 01:58:24 devone Exp $");
}
