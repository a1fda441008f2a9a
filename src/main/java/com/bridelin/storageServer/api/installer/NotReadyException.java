/*
 * Install-model exception for a step that is not ready, taking a message and optionally a cause.
 */
package com.bridelin.storageServer.api.installer;

public class NotReadyException extends InstallModelException
{
	public NotReadyException(String p_location, String p_message)
	{
		super(p_location, p_message);
	}

	public NotReadyException(String p_location, String p_message, Exception p_exception)
	{
		super(p_location, p_message, p_exception);
	}
}
