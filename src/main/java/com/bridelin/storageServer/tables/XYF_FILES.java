/*
 * Declares the schema of the central table of entries, one row per FILE_ID, as static column,
 * index and constraint objects. Its 27 columns take positions 0 to 26 from colCtr in declaration
 * order: audit columns first, then identity, ownership flags, status flags, sizes, paths and
 * version counters. A unique index on FILE_ID backs the primary key. Three reference constraints
 * tie the owner, the creator and the last updater to XYF_PRINCIPAL_LOOKUPS. Value constraints
 * limit FILE_TYPE_CODE to a fixed set and check three of the boolean flags. Other tables in this
 * package reference XYF_FILES.FILE_ID through their own foreign keys.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.BooleanConstraint;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.ValueConstraint;

/**
* The FILES table keeps track of every entry (folder, file, mount point, etc.) 
* within all {@link com.bridelin.storageServer.api.Space}s.
*/

public class XYF_FILES extends LargeTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * Each column initializer takes the current value and then increments it, so CREATION_DATE is
	 * 0, FILE_ID is 4 and CHILD_INHERIT_ON_CREATE is 26; inserting a column shifts all later
	 * positions.
	 */
	private static int colCtr = 0;

	// These four record creation and last update
	public static final TimestampColumn CREATION_DATE  = new TimestampColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn CREATED_BY        = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn LAST_UPDATED_BY   = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * FILE_ID sits at position 4, after the four audit columns, and other tables refer to it
	 * through XYF_FILES.FILE_ID rather than by position.
	 */
	public static final IntColumn FILE_ID           = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn OWNER_PRINCIPAL_ID  = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortAsciiColumn FILE_TYPE_CODE = new ShortAsciiColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	/**
	 * MIME_TYPE and CONTENT_LANGUAGE omit SqlTable.NOT_NULL, so either may hold null.
	 */
	public static final AsciiColumn MIME_TYPE       = new AsciiColumn( colCtr++, TABLE_VERSION );
	public static final AsciiColumn CONTENT_LANGUAGE= new AsciiColumn( colCtr++, TABLE_VERSION );
	public static final BooleanColumn REVISIONABLE_FLAG = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn OWNER_DELETE_FLAG = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn OWNER_WRITE_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn OWNER_INHERIT_DELETE_FLAG = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn OWNER_INHERIT_WRITE_FLAG  = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn LOGGING_FLAG    = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final BooleanColumn HAS_LOCKS       = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final BooleanColumn HAS_DEAD_PROPERTIES = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	/**
	 * Unlike the neighboring HAS_ flags, this one is declared without SqlTable.NOT_NULL.
	 */
	public static final BooleanColumn HAS_SUBSCRIPTIONS   = new BooleanColumn(colCtr++, TABLE_VERSION );
	public static final BooleanColumn QUOTA_LOCKED    = new BooleanColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	/**
	 * From here to the end, every column except FILE_SIZE is declared without SqlTable.NOT_NULL.
	 */
	public static final IntColumn LATEST_VERSION    = new IntColumn( colCtr++, TABLE_VERSION );
	public static final BigIntColumn FILE_SIZE      = new BigIntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final BigIntColumn QUOTA	   		= new BigIntColumn( colCtr++, TABLE_VERSION );
	public static final PathColumn PRE_MOVE_NAME    = new PathColumn( colCtr++, TABLE_VERSION );
	public static final PathColumn TRASHCAN_PATH    = new PathColumn( colCtr++, TABLE_VERSION );
	public static final IntColumn HIGHEST_VERSION   = new IntColumn( colCtr++, TABLE_VERSION );
	public static final IntColumn VERSIONING_FLAGS = new IntColumn( colCtr++, TABLE_VERSION );
	
	public static final LongUTF8Column CHILD_INHERIT_ON_CREATE = new LongUTF8Column( colCtr++, TABLE_VERSION );

	/**
	 * The unique index on FILE_ID is built with the extra true argument and becomes the basis of
	 * XYF_FILES_PK.
	 */
	public static final Index XYF_FILES_U1     = new Index( FILE_ID, Index.UNIQUE, true, TABLE_VERSION );
	public static final PrimaryKeyConstraint XYF_FILES_PK = new PrimaryKeyConstraint( XYF_FILES_U1 );
	/**
	 * Owner, creator and last updater each get their own constraint against
	 * XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID.
	 */
	public static final ReferenceKeyConstraint XYF_FILES_FK1 = new ReferenceKeyConstraint( OWNER_PRINCIPAL_ID, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID );
	public static final ReferenceKeyConstraint XYF_FILES_FK2 = new ReferenceKeyConstraint( CREATED_BY, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID );
	public static final ReferenceKeyConstraint XYF_FILES_FK3 = new ReferenceKeyConstraint( LAST_UPDATED_BY, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID );

	/**
	 * Allowed FILE_TYPE_CODE values for XYF_FILES_C1. The array is declared above C1 because
	 * static initializers run in textual order. It is package-visible and not final.
	 */
	static String l_FileTypeValues[] = {"D", "F","N","L"};
	public static final ValueConstraint XYF_FILES_C1  = new ValueConstraint( FILE_TYPE_CODE, l_FileTypeValues );
	/**
	 * REVISIONABLE_FLAG, OWNER_DELETE_FLAG and OWNER_WRITE_FLAG are the only flags given a
	 * BooleanConstraint; the other boolean columns have none declared in this class.
	 */
	public static final ValueConstraint XYF_FILES_C2  = new BooleanConstraint( REVISIONABLE_FLAG );
	public static final ValueConstraint XYF_FILES_C3  = new BooleanConstraint( OWNER_DELETE_FLAG );
	public static final ValueConstraint XYF_FILES_C4  = new BooleanConstraint( OWNER_WRITE_FLAG );

	/**
	 * Returns a new table object on every call; the schema it describes lives in this class's
	 * static fields.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_FILES();
	}

	private XYF_FILES()
	{
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_FILES.java,v 42.3 2004/10/05 14:27:22 devuser2 Exp $");

}
