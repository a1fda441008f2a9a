package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * The XYF_FILE_LOCKS table keeps track of the locks applied on a list of {@link XYF_FILES} entries.
 * It should be viewed as a join table between the FILES table and the set of lock entries.
 */

public class XYF_FILE_LOCKS extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	private static int colCtr = 0;
	public static final IntColumn FILE_ID = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn LOCK_ID = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );

	/**
	 * The pair forms the primary key, so a lock is recorded against a given file at most once.
	 */
	public static final Index XYF_FILE_LOCKS_U1 = new Index( new Column[] { FILE_ID, LOCK_ID }, Index.UNIQUE, true, TABLE_VERSION );
	/**
	 * The key leads with FILE_ID, so this separate index serves lookups by lock alone.
	 */
	public static final Index XYF_FILE_LOCKS_N1 = new Index( LOCK_ID, Index.NOT_UNIQUE, TABLE_VERSION );

	public static final PrimaryKeyConstraint XYF_FILE_LOCKS_PK = new PrimaryKeyConstraint( XYF_FILE_LOCKS_U1 );
	/**
	 * FILE_ID must exist in XYF_FILES. LOCK_ID has no reference key in this class.
	 */
	public static final ReferenceKeyConstraint XYF_FILE_LOCKS_FK1 = new ReferenceKeyConstraint( FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID );
	
	/**
	 * Returns a new instance on every call. The private constructor makes this the only way to get
	 * one.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_FILE_LOCKS();
	}

	private XYF_FILE_LOCKS()
	{
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_FILE_LOCKS.java,v 42.3 2005/04/19 20:38:58 devuser3 Exp $");

}
