/*
 * Install-model exception for a class that failed to load, keeping the class name and, optionally,
 * a database type.
 */
package com.bridelin.storageServer.api.installer;

public class InstallerClassNotFoundException extends InstallModelException
{
	private String m_className;

	public InstallerClassNotFoundException(
		String p_location, String p_className,
		ClassNotFoundException l_cnfe)
	{
		// p_location becomes the message and the ClassNotFoundException the stored cause.
		super(p_location, l_cnfe);

		m_className = p_className;
	}

	public InstallerClassNotFoundException(
		String p_location, String p_className, String p_dbType,
		ClassNotFoundException l_cnfe)
	{
		// Reuses the three-argument form, then adds the database type.
		this(p_location, p_className, l_cnfe);

		m_dbType = p_dbType;
	}

	public String getClassName()
	{
		return m_className;
	}

	public String getDatabaseType()
	{
		return m_dbType;
	}

	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private String m_dbType = null;
}
