/*
 * Driver-specific class-not-found exception; both constructors pass everything unchanged to the
 * parent, so getDatabaseType returns null unless the four-argument form is used.
 */
package com.bridelin.storageServer.api.installer;

public class JDBCDriverNotFoundException extends InstallerClassNotFoundException
{
	public JDBCDriverNotFoundException(
		String p_location, String p_className,
		ClassNotFoundException l_cnfe)
	{
		super(p_location, p_className, l_cnfe);
	}

	public JDBCDriverNotFoundException(
		String p_location, String p_className, String p_dbType,
		ClassNotFoundException l_cnfe)
	{
		super(p_location, p_className, p_dbType, l_cnfe);
	}
}
