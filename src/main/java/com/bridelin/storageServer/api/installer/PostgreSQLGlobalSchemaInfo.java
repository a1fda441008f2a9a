/*
 * Global-schema info plus JDBC URL generation, with no extra members.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;

public interface PostgreSQLGlobalSchemaInfo
	extends GlobalSchemaInfo, CanGenerateJDBCURL
{
}
