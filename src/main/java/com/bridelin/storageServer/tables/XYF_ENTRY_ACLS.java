/*
 * Declares the schema of a table holding one row per file and principal pair, with four permission
 * flags and four child-inheritance flags, all NOT NULL booleans. Columns take consecutive
 * positions from colCtr in declaration order, running from FILE_ID at 0 to
 * CHILD_INHERIT_PERMISSION_FLAG at 9. A two-column unique index on FILE_ID and PRINCIPAL_ID backs
 * the primary key. Two reference constraints point FILE_ID at XYF_FILES and PRINCIPAL_ID at
 * XYF_PRINCIPAL_LOOKUPS.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
*   The XYF_ENTRY_ACLS table keeps track of the permissions associated with each
*   file (XYF_FILES entry) and principal pairing:
*   - read 
*	- delete
*	- write
* 	- permission
*/

public class XYF_ENTRY_ACLS extends LargeTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	private static int colCtr = 0;
	public static final IntColumn FILE_ID = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn PRINCIPAL_ID = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final BooleanColumn READ_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn WRITE_FLAG = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn DELETE_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn PERMISSION_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 * A second set of the same four permissions, named for inheritance by children, stored as
	 * separate columns independent of their direct counterparts above.
	 */
	public static final BooleanColumn CHILD_INHERIT_READ_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn CHILD_INHERIT_WRITE_FLAG = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn CHILD_INHERIT_DELETE_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn CHILD_INHERIT_PERMISSION_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	
	
	/**
	 * Uniqueness on the pair means a principal has at most one row per file; a second row for the
	 * same pair violates this index and the primary key built on it.
	 */
	public static final Index XYF_ENTRY_ACLS_U1 = new Index( FILE_ID, PRINCIPAL_ID, Index.UNIQUE,TABLE_VERSION );
	public static final PrimaryKeyConstraint XYF_ENTRY_ACLS_PK = new PrimaryKeyConstraint( XYF_ENTRY_ACLS_U1 );

	/**
	 * Building these constraints calls getInstance on XYF_FILES and XYF_PRINCIPAL_LOOKUPS, which
	 * initializes those classes first if they have not been initialized yet.
	 */
	public static final ReferenceKeyConstraint XYF_ENTRY_ACLS_FK1 = new ReferenceKeyConstraint( FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID );
	public static final ReferenceKeyConstraint XYF_ENTRY_ACLS_FK2 = 
					new ReferenceKeyConstraint( PRINCIPAL_ID, 
												XYF_PRINCIPAL_LOOKUPS.getInstance(),
												XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID );

	/**
	 * Returns a new table object on each call, reached only through this factory because the
	 * constructor is private.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_ENTRY_ACLS();
	}

	private XYF_ENTRY_ACLS()
	{
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_ENTRY_ACLS.java,v 42.2 2004/07/01 17:08:13 devuser1 Exp $");

}
