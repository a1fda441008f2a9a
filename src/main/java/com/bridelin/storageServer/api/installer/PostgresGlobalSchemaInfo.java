/*
 * Same supertypes as PostgreSQLGlobalSchemaInfo: global-schema info plus JDBC URL generation.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;

public interface PostgresGlobalSchemaInfo
	extends GlobalSchemaInfo, CanGenerateJDBCURL
{
}
