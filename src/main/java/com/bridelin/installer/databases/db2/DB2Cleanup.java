package com.bridelin.installer.databases.db2;

import com.bridelin.installer.databases.oracle.OracleCleanup;

/**
 * DB2 repair jobs on a document store: the standard SQL of OracleCleanup.resetDirectorySizes
 * serves DB2 as written.
 */
public class DB2Cleanup extends OracleCleanup
{
}
