/*
 * Declares the schema of a table as static column and index objects that each carry a position and
 * this table's version, while getInstance hands out a fresh table object through the private
 * constructor. Columns take positions 0 to 4 from the shared counter in declaration order, and one
 * unique index covers a pair of principal ids.
 */
package com.bridelin.storageServer.tables;

public class IDG_ADDRESS_BOOK_ENTRIES extends com.bridelin.common.dbAbstract.SmallTable
{
	/**
	 * Declared ahead of the columns so it is already set when each one is built, since static
	 * fields initialize in textual order.
	 */
	public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4, 1, 0);
// Start Columns 

	private static int colCtr = 0; 
	/**
	 * colCtr++ hands out 0 here and 1 to the next column, so inserting or moving a line shifts the
	 * position of every column below it.
	 */
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn ENTRY_PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.ShortAsciiColumn ENTRY_TYPE = new com.bridelin.common.dbAbstract.ShortAsciiColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.PrincipalIdColumn CREATED_BY = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
	public static final com.bridelin.common.dbAbstract.TimestampColumn CREATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

// End Columns 

// Start Indexes 

	public static final com.bridelin.common.dbAbstract.Index IDG_ADD_BK_ENTS_U1 = new com.bridelin.common.dbAbstract.Index(PRINCIPAL_ID, ENTRY_PRINCIPAL_ID, com.bridelin.common.dbAbstract.Index.UNIQUE, TABLE_VERSION);

// End Indexes 


	public static com.bridelin.common.dbAbstract.SqlTable getInstance() { return new IDG_ADDRESS_BOOK_ENTRIES(); }

	private IDG_ADDRESS_BOOK_ENTRIES()
	{
	}

	// RCS field
	private static final String RCSVersion   = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/IDG_ADDRESS_BOOK_ENTRIES.java,v 42.2 2004/07/01 17:08:13 dev_c Exp $");
}
