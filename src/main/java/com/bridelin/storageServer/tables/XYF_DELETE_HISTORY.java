/*
 * Declares the schema of a table recording deleted file versions, as static column, index and
 * constraint objects built on the dbAbstract classes. Columns take consecutive positions from
 * colCtr in declaration order, and every column and index is tagged with TABLE_VERSION. The first
 * eight columns are NOT NULL. The unique index on FILE_VERSION_ID backs the primary key, and one
 * reference constraint ties the deleting principal to XYF_PRINCIPAL_LOOKUPS. All definitions are
 * built once during class initialization, while getInstance only creates a table object through
 * the private constructor.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
* DELETE_HISTORY lists the files which have been deleted from the system.
*/
public class XYF_DELETE_HISTORY extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * Running column position: each column initializer reads the current value and then increments
	 * it, so FILE_VERSION_ID gets 0, FILE_ID 1 and STORAGE_FILENAME 10. Inserting a column shifts
	 * every later position, and this counter must stay declared above the columns.
	 */
	private static int colCtr = 0;
	public static final IntColumn FILE_VERSION_ID  = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn FILE_ID          	= new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final PathColumn FULL_PATH    = new PathColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn VIRTUAL_SERVER   = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn REVISION          = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final BigIntColumn FILE_SIZE      = new BigIntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn DELETING_PRINCIPAL_ID  = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION ); 
	public static final TimestampColumn DELETION_DATE       = new TimestampColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION); 

	// The following 3 can be null.
	public static final IntColumn BLOB_ID       = new IntColumn( colCtr++, TABLE_VERSION );
	public static final IntColumn STORAGE_LOCATION_ID       = new IntColumn( colCtr++, TABLE_VERSION );
	public static final LongAsciiColumn STORAGE_FILENAME= new LongAsciiColumn( colCtr++, TABLE_VERSION );

	/**
	 * One row per FILE_VERSION_ID: this unique index is reused below as the primary key.
	 */
	public static final Index XYF_DELETE_HIST_U1     = new Index( FILE_VERSION_ID, Index.UNIQUE,TABLE_VERSION );
	public static final Index XYF_DELETE_HIST_N1     = new Index( BLOB_ID, Index.NOT_UNIQUE, TABLE_VERSION );
	public static final Index XYF_DELETE_HIST_N2     = new Index( DELETION_DATE, Index.NOT_UNIQUE, TABLE_VERSION );
        
	public static final PrimaryKeyConstraint XYF_DELETE_HIST_PK = new PrimaryKeyConstraint( XYF_DELETE_HIST_U1 );
	/**
	 * DELETING_PRINCIPAL_ID is the only column tied to another table; FILE_ID carries no reference
	 * constraint in this class.
	 */
	public static final ReferenceKeyConstraint XYF_DELETE_HIST_FK1 = 
					new ReferenceKeyConstraint( DELETING_PRINCIPAL_ID, 
												XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID );

	/**
	 * Returns a new table object on every call rather than a shared one; the definitions it
	 * describes are this class's static fields.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_DELETE_HISTORY();
	}

	private XYF_DELETE_HISTORY()
	{
	}

	/**
	 * Runs at class initialization and registers the header string with ClassVersionCache.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_DELETE_HISTORY.java,v 42.4 2004/07/01 17:08:13 devuser1 Exp $");

}
