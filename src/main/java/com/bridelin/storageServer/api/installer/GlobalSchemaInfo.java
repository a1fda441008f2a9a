package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;

/**
* This model allows the user to view global schema info from the database
*/

public interface GlobalSchemaInfo extends DatabaseInfo
{
	/**
	* Returns an ObservableString that contains the name of the virtual server
	*/

	public abstract ObservableString getVirtualServerName();

	/**
	 * Returns an ObservableString that contains the default name of the virtual
	 * server.
	 */

	public abstract ObservableString getDefaultVirtualServerName();

	/**
	* Returns an ObservableString that contains the license that has been applied to this
	* database
	*/

	public abstract ObservableString getLicense();
}
