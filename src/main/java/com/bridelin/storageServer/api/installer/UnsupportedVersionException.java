/*
 * Install-model exception for an unsupported version; p_system is passed on as the message.
 */
package com.bridelin.storageServer.api.installer;

public class UnsupportedVersionException extends InstallModelException
{
	public UnsupportedVersionException(String p_location, String p_system)
	{
		super(p_location, p_system);
	}
}
