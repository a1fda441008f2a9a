/*
 * Marker interface for an Oracle document store, joining DocstoreInfo with JDBC URL generation,
 * standard tablespace, system password and BLOB tablespace requirements; no members of its own.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.api.installer.requirements.NeedsSystemPassword;

public interface OracleDocstoreInfo
  extends DocstoreInfo, CanGenerateJDBCURL, NeedsStandardTablespaces, NeedsSystemPassword, NeedsBLOBTablespace
{
}
