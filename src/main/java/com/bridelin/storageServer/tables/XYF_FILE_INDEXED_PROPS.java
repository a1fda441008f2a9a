/*
 * Declares the schema of a table of typed property slots, one row per file and version number.
 * Each row holds five nullable slots each for strings, longs and timestamps. Columns take
 * consecutive positions from colCtr in declaration order: the key columns at 0 and 1, strings at 2
 * to 6, longs at 7 to 11 and timestamps at 12 to 16. The composite unique index on FILE_ID and
 * VERSION_NUMBER backs the primary key, and FILE_ID references XYF_FILES.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Holds indexed property values for each file version.
 */
public class XYF_FILE_INDEXED_PROPS extends MediumTable
{
	/**
	 * At 4.2.18, this table's version is newer than the 4.1.0 carried by XYF_FILES.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 2, 18);

	private static int colCtr = 0;

	public static final IntColumn FILE_ID = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	public static final IntColumn VERSION_NUMBER = new IntColumn( SqlTable.NOT_NULL, colCtr++, TABLE_VERSION );
	
	/**
	 * String slots are declared as PathColumn and, like every slot column here, omit
	 * SqlTable.NOT_NULL, so any of them may be null.
	 */
	public static final PathColumn STRING1 = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING2 = new PathColumn(colCtr++, TABLE_VERSION); 
	public static final PathColumn STRING3 = new PathColumn(colCtr++, TABLE_VERSION); 
	/**
	 * The fourth and fifth slots of each type carry DbVersion 4.2.31 instead of TABLE_VERSION, yet
	 * still take the next colCtr positions in declaration order (here 5 and 6).
	 */
	public static final PathColumn STRING4 = new PathColumn(colCtr++, new DbVersion(4, 2, 31));
	public static final PathColumn STRING5 = new PathColumn(colCtr++, new DbVersion(4, 2, 31));
	
	public static final BigIntColumn LONG1 = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG2 = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG3 = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG4 = new BigIntColumn(colCtr++, new DbVersion(4, 2, 31));
	public static final BigIntColumn LONG5 = new BigIntColumn(colCtr++, new DbVersion(4, 2, 31));
	
	public static final TimestampColumn TIMESTAMP1 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP2 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP3 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP4 = new TimestampColumn(colCtr++, new DbVersion(4, 2, 31));
	public static final TimestampColumn TIMESTAMP5 = new TimestampColumn(colCtr++, new DbVersion(4, 2, 31));
	
	/**
	 * The file and version pair is unique, so each version of a file has at most one row; this
	 * index is also the primary key.
	 */
	public static final Index XYF_F_IDX_PROPS_U1 = new Index(new Column[] { FILE_ID, VERSION_NUMBER }, Index.UNIQUE, true, TABLE_VERSION );
	public static final PrimaryKeyConstraint XYF_F_IDX_PROPS_PK1 = new PrimaryKeyConstraint( XYF_F_IDX_PROPS_U1 );
	/**
	 * Only FILE_ID references XYF_FILES; VERSION_NUMBER is not tied to any other table in this
	 * class.
	 */
	public static final ReferenceKeyConstraint XYF_F_IDX_PROPS_FK1 = new ReferenceKeyConstraint( FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID );

	/**
	 * Returns a new table object on every call through the private constructor.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_FILE_INDEXED_PROPS();
	}

	private XYF_FILE_INDEXED_PROPS()
	{
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_FILE_INDEXED_PROPS.java,v 1.9 2005/04/12 20:48:48 devuser3 Exp $");
}
