/*
 * Describes a six-column table schema as static column and index objects sharing one table
 * version, with getInstance returning a new instance each call. Positions 0 to 5 come from the
 * counter in declaration order. One unique index pairs group name with virtual server, and another
 * makes the principal id unique on its own.
 */
package com.bridelin.storageServer.tables;

public class IDG_GLOBAL_GROUPS extends com.bridelin.common.dbAbstract.SmallTable
{
	public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4, 1, 0);
// Start Columns 

	private static int colCtr = 0; 
	/**
	 * Gets position 0, and TABLE_VERSION and colCtr are declared above, so both are set before
	 * this initializer runs.
	 */
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.UTF8Column GROUP_NAME = new com.bridelin.common.dbAbstract.UTF8Column(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.IntColumn VIRTUAL_SERVER = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	/**
	 * Unlike its neighbours this column is built without the NOT_NULL flag through the
	 * two-argument constructor, yet it still takes position 3.
	 */
	public static final com.bridelin.common.dbAbstract.UTF8Column DESCRIPTION = new com.bridelin.common.dbAbstract.UTF8Column(colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn CREATED_BY = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.TimestampColumn CREATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

// End Columns 

// Start Indexes 

	public static final com.bridelin.common.dbAbstract.Index IDG_GBL_GRPS_U1 = new com.bridelin.common.dbAbstract.Index(GROUP_NAME, VIRTUAL_SERVER, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);
	/**
	 * Takes a single column, so no two rows may share a principal id, whatever their virtual
	 * server.
	 */
	public static final com.bridelin.common.dbAbstract.Index IDG_GBL_GRPS_U2 = new com.bridelin.common.dbAbstract.Index(PRINCIPAL_ID, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);

// End Indexes 


	public static com.bridelin.common.dbAbstract.SqlTable getInstance() { return new IDG_GLOBAL_GROUPS(); }

	private IDG_GLOBAL_GROUPS()
	{
	}

	// RCS field
	private static final String RCSVersion   = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/IDG_GLOBAL_GROUPS.java,v 42.2 2004/07/01 17:08:13 dev_c Exp $");
}
