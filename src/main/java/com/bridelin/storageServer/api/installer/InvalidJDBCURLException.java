/*
 * Install-model exception for a bad JDBC URL; p_system becomes the message, with an optional
 * cause.
 */
package com.bridelin.storageServer.api.installer;

public class InvalidJDBCURLException extends InstallModelException
{
	public InvalidJDBCURLException(String p_location, String p_system)
	{
		super(p_location, p_system);
	}

	public InvalidJDBCURLException(String p_location, String p_system, Exception l_exception)
	{
		super(p_location, p_system, l_exception);
	}

}
