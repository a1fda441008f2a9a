/*
 * Marker interface joining global-schema info with JDBC URL generation and standard tablespace
 * requirements; adds no members.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;

public interface DB2GlobalSchemaInfo
	extends GlobalSchemaInfo, CanGenerateJDBCURL, NeedsStandardTablespaces
{
}
