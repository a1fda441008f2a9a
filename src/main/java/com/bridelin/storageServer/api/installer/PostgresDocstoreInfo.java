/*
 * Same supertypes as PostgreSQLDocstoreInfo: document-store info plus JDBC URL generation.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;

public interface PostgresDocstoreInfo
	extends DocstoreInfo, CanGenerateJDBCURL
{
}
