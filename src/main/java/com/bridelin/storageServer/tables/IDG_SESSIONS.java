/*
 * Describes a seven-column session table as static column and index objects sharing one table
 * version, and getInstance constructs a new instance each call. Positions 0 to 6 come from the
 * counter in declaration order. One unique index covers SESSION_ID alone, and another covers the
 * principal id and key value pair.
 */
package com.bridelin.storageServer.tables;

public class IDG_SESSIONS extends com.bridelin.common.dbAbstract.SmallTable
{
	/**
	 * Passed to every column and index below, so it must stay declared ahead of them.
	 */
	public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4, 1, 0);
// Start Columns 

	private static int colCtr = 0; 
	public static final com.bridelin.common.dbAbstract.IntColumn SESSION_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.TimestampColumn LOGIN_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.AsciiColumn KEY_VALUE = new com.bridelin.common.dbAbstract.AsciiColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	/**
	 * Built as a timestamp column, while TIMEOUT_DATE below uses the big-int type, so the two
	 * dates do not share a column type.
	 */
	public static final com.bridelin.common.dbAbstract.TimestampColumn EXPIRATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.AsciiColumn GROUP_DIGEST = new com.bridelin.common.dbAbstract.AsciiColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	/**
	 * The only column here built without NOT_NULL, and as the last one it takes position 6.
	 */
	public static final com.bridelin.common.dbAbstract.BigIntColumn TIMEOUT_DATE = new com.bridelin.common.dbAbstract.BigIntColumn(colCtr++,TABLE_VERSION);

// End Columns 

// Start Indexes 

	public static final com.bridelin.common.dbAbstract.Index IDG_SESSIONS_U1 = new com.bridelin.common.dbAbstract.Index(SESSION_ID, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);
	/**
	 * With this index a principal can hold several sessions only under different key values.
	 */
	public static final com.bridelin.common.dbAbstract.Index IDG_SESSIONS_U2 = new com.bridelin.common.dbAbstract.Index(PRINCIPAL_ID, KEY_VALUE, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);

// End Indexes 


	public static com.bridelin.common.dbAbstract.SqlTable getInstance() { return new IDG_SESSIONS(); }

	private IDG_SESSIONS()
	{
	}

	// RCS field
	private static final String RCSVersion   = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/IDG_SESSIONS.java,v 42.2 2004/07/01 17:08:13 dev_c Exp $");
}
