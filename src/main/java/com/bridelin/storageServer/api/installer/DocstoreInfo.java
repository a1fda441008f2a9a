package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;

/**
* This model allows the user to view docstore info from the database
*/

public interface DocstoreInfo extends DatabaseInfo
{
	/**
	 * Returns information about the global schema that is related to this
	 * docstore.
	 */

	public abstract GlobalSchemaInfo getGlobalSchemaInfo();

	/** Returns an observable identifier for this document store instance. */
	public abstract ObservableString getDocstoreId();

	/** Returns an observable name for this document store instance. */
	public abstract ObservableString getDocstoreName();

	/**
	* Returns true if the document store database exists and is usable.
	*/
	public abstract boolean isInstalled();
}
