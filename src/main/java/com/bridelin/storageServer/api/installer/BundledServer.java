package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Credentials are given either as a plain-text password or as an MD5 digest, and
 * getMD5DigestPasscode reads back the digest form. isAdminPasswordBlank has the inverted sense:
 * true means no password is set. getCatalinaOptions and parseCatalinaOptions share one format, one
 * option per line. Settings made through the setters and the observable values reach the server
 * only through update().
 */
public interface BundledServer
{
	/**
	* Sets the path to Bridelin Web Services Server (the directory that contains the "bin" folder).
	*/

	public abstract void setBridelinHome(File home)
		throws FileNotFoundException;

	/*
	* Returns the path to Bridelin Web Services Server
	*/

	public abstract File getBridelinHome();

	/**
	 * Returns an ObservableString that contains the path to the Java Development Kit.
	 */

	public abstract ObservableString getJDKHome();

	/**
	* Sets the administrator credentials using a username, realm, and password.
	*/

	public abstract void setAdminCredentialsTextPassword(String username, String realm,
		String password)
		throws BridelinException;

	/**
	* Sets the administrator credentials using a username, realm, and an MD5 digest.
	*/

	public abstract void setAdminCredentialsMD5Digest(String username, String realm,
		String digest)
		throws BridelinException;

	/**
	 * Returns false if an admin password has been set; true if it hasn't.
	 */

	public abstract boolean isAdminPasswordBlank()
		throws BridelinException;

	/**
	 * Returns the username of the admin user.
	 */

	public abstract String getAdminUsername()
		throws BridelinException;

	/**
	 * Returns the realm of the admin user.
	 */

	public abstract String getAdminRealm()
		throws BridelinException;

	/**
	 * Returns an MD5 digest of the admin user's password.
	 */

	public abstract String getMD5DigestPasscode()
		throws BridelinException;

	/**
	* Returns an ObservableInteger, that contains the port that the bundled Web Services Server
	* runs HTTP on--for example, 80.
	*/

	public abstract ObservableInteger getHTTPPort();

	/**
	* Returns an ObservableBoolean that is true if you want the bundled server to reload the
	* WebDAV servlet when it detects changes in source or XML files.
	*/

	public abstract ObservableBoolean getAutoReloadOfChanges();

	/**
	* Returns an ObservableString that contains the maximum amount of memory that will be
	* allocated to the Java Heap.
	*/

	public abstract ObservableString getMaximumJavaHeapSize();

	/**
	 * Returns all of the options that will be passed to Catalina.bat or .sh on startup, each
	 * separated by a newline.
	 */

	public abstract String getCatalinaOptions()
		throws BridelinException;

	/**
	 * Takes a string with a set of Catalina.bat options in it, separated by newlines, and
	 * stores that set of options.
	 */

	public abstract void parseCatalinaOptions(String options);

	/**
	* Updates and saves these settings to the server in question.
	*/

	public abstract void update()
		throws BridelinException;
}
