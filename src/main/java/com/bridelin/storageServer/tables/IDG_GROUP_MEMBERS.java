/*
 * Defines a four-column membership table as static column and index objects tagged with one table
 * version, with getInstance building a new instance per call. Every column here is NOT_NULL,
 * positions 0 to 3 follow declaration order, and the unique index rejects a second row for the
 * same group and member pair.
 */
package com.bridelin.storageServer.tables;

public class IDG_GROUP_MEMBERS extends com.bridelin.common.dbAbstract.SmallTable
{
	public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4, 1, 0);
// Start Columns 

	private static int colCtr = 0; 
	/**
	 * colCtr is 0 here and reaches 4 after the last column, so a column added at the end gets
	 * position 4 without moving the others.
	 */
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn GROUP_PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn MEMBER_PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn CREATED_BY = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.TimestampColumn CREATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

// End Columns 

// Start Indexes 

	public static final com.bridelin.common.dbAbstract.Index IDG_GRP_MEMS_U1 = new com.bridelin.common.dbAbstract.Index(GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);

// End Indexes 


	public static com.bridelin.common.dbAbstract.SqlTable getInstance() { return new IDG_GROUP_MEMBERS(); }

	/**
	 * Private, so instances come only from getInstance.
	 */
	private IDG_GROUP_MEMBERS()
	{
	}

	// RCS field
	private static final String RCSVersion   = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/IDG_GROUP_MEMBERS.java,v 42.2 2004/07/01 17:08:13 dev_c Exp $");
}
