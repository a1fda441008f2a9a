/*
 * Marker interface for an MSSQL global schema, joining GlobalSchemaInfo with database-owner,
 * owner, JDBC URL, driver class name and standard filegroup requirements; no own members.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;

public interface MSSQLGlobalSchemaInfo
	extends GlobalSchemaInfo, NeedsDatabaseOwnerInfo, NeedsOwnerInfo, NeedsJDBCURL,
		NeedsDriverClassName, NeedsStandardFilegroups
{
}
