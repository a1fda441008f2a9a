/*
 * Marker interface for an Oracle global schema, joining GlobalSchemaInfo with JDBC URL generation,
 * standard tablespace and system password requirements.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.api.installer.requirements.NeedsSystemPassword;

public interface OracleGlobalSchemaInfo
	extends GlobalSchemaInfo, CanGenerateJDBCURL, NeedsStandardTablespaces,
    NeedsSystemPassword
{
}
