package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;

import java.io.IOException;

public interface J2EEServer
{
	/**
	 * Codes for getEARType(), which selects the kind of EAR file that createEARFile produces.
	 */
	public static final int STANDARD_EAR=0;
	public static final int BEA_81_EAR=1;
	public static final int STANDARD_EAR_NO_CODE=2;

	/**
	* Creates an EAR file for a J2EE server
	*/

	public abstract void createEARFile()
		throws IOException, BridelinException;

	/**
	 * Returns an ObservableString that contains the name of the context of the WebDAV servlet,
	 * as it will be registered to the server.
	 */

	public abstract ObservableString getWebDAVContext();

	/**
	 * Returns an ObservableInteger that determines which kind of EAR file will be created.
	 */

	public abstract ObservableInteger getEARType();

	/**
	 * Returns an ObservableString that sets the admin role to something other than
	 * the default.
	 */

	public abstract ObservableString getAdminRole();
}
