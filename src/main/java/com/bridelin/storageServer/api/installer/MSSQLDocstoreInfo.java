/*
 * Marker interface for an MSSQL document store, joining DocstoreInfo with database-owner, owner,
 * JDBC URL, driver class name, standard filegroup and BLOB filegroup requirements; it declares no
 * members.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;

public interface MSSQLDocstoreInfo
	extends DocstoreInfo, NeedsDatabaseOwnerInfo, NeedsOwnerInfo, NeedsJDBCURL,
		NeedsDriverClassName, NeedsStandardFilegroups, NeedsBLOBFilegroups
{
}
