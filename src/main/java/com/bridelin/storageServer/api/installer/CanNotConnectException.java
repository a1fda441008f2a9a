/*
 * Install-model exception for a failed connection, built either around a caught exception or from
 * a plain message.
 */
package com.bridelin.storageServer.api.installer;

public class CanNotConnectException extends InstallModelException
{
	public CanNotConnectException(String p_location, Exception p_exception)
	{
		super(p_location, p_exception);
	}

	public CanNotConnectException(String p_location, String p_message)
	{
		super(p_location, p_message);
	}
}
