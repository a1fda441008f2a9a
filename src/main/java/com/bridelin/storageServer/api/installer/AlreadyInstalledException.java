/*
 * Install-model exception for an existing install; both arguments pass straight to
 * InstallModelException.
 */
package com.bridelin.storageServer.api.installer;

public class AlreadyInstalledException extends InstallModelException
{
	public AlreadyInstalledException(String p_location, String p_message)
	{
		super(p_location, p_message);
	}
}
