/*
 * Defines a table of binary objects with fourteen columns positioned by colCtr in declaration
 * order. It adds four indexes, a primary key on BLOB_ID, and two value constraints that limit
 * STORAGE_STATE and BLOB_STATE to listed codes. Class initialization runs top to bottom, so the
 * code array has to be built before the constraint that reads it. XYF_BLOB_STORAGE depends on this
 * class, reading BLOB_ID and calling getInstance for its foreign key.
 */
package com.bridelin.storageServer.tables;

/**
* Table XYF_BLOBS  maintains a list of BLOBs (Binary Large Objects) stored 
* 			internally by the file system.
* @version $Revision: 42.3 $
*/

public class XYF_BLOBS extends com.bridelin.common.dbAbstract.LargeTable {
    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    private static int colCtr = 0;
    /**
     * Position 0 and the key column: the unique index XYF_BLOBS_U1, and through it the primary
     * key, are built on it.
     */
    public static final com.bridelin.common.dbAbstract.IntColumn BLOB_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn REF_COUNT = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.BigIntColumn BLOB_SIZE = new com.bridelin.common.dbAbstract.BigIntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    /**
     * Created without NOT_NULL, unlike REF_COUNT, BLOB_SIZE and STORAGE_STATE. XYF_BLOBS_C2 limits
     * it to the single listed value "D".
     */
    public static final com.bridelin.common.dbAbstract.ShortAsciiColumn BLOB_STATE = new com.bridelin.common.dbAbstract.ShortAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn STORAGE_STATE = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn STORAGE_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn STORAGE_LOCATION = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.LongAsciiColumn STORAGE_FILENAME = new com.bridelin.common.dbAbstract.LongAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn TEMPORARY_STORAGE_LOCATION = new com.bridelin.common.dbAbstract.IntColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.LongAsciiColumn TEMPORARY_STORAGE_FILENAME = new com.bridelin.common.dbAbstract.LongAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn VIRUSSCAN_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn RECOVER_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.AsciiColumn DIGEST = new com.bridelin.common.dbAbstract.AsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.BlobColumn DATA = new com.bridelin.common.dbAbstract.BlobColumn(colCtr++,TABLE_VERSION);
    /**
     * Unique on BLOB_ID, and the only index here given the extra boolean argument, passed as true.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_BLOBS_U1 = new com.bridelin.common.dbAbstract.Index(BLOB_ID,com.bridelin.common.dbAbstract.Index.UNIQUE, true ,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.Index XYF_BLOBS_N1 = new com.bridelin.common.dbAbstract.Index(DIGEST,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION);
    /**
     * Non-unique composite index on STORAGE_STATE first, then STORAGE_DATE.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_BLOBS_N2 = new com.bridelin.common.dbAbstract.Index(STORAGE_STATE,STORAGE_DATE,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.Index XYF_BLOBS_N3 = new com.bridelin.common.dbAbstract.Index(BLOB_STATE,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION
    );
    /**
     * Primary key taken from XYF_BLOBS_U1, so BLOB_ID is the table's key.
     */
    public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XYF_BLOBS_PK = new com.bridelin.common.dbAbstract.PrimaryKeyConstraint(XYF_BLOBS_U1);

	// allowed STORAGE_STATE codes
	static String[] l_storageStateValues = { 
		"5", "7","10","20","30",
		"40","50","60","70"};

    /**
     * Reads l_storageStateValues, which must already be assigned when this line runs. If the array
     * were moved below this field it would still be null here, because static fields initialize in
     * textual order. The codes are given as strings such as "5" and "70", although STORAGE_STATE
     * is an IntColumn.
     */
    public static final com.bridelin.common.dbAbstract.ValueConstraint XYF_BLOBS_C1 = new com.bridelin.common.dbAbstract.ValueConstraint(STORAGE_STATE,l_storageStateValues);
    /**
     * Allows only "D" in BLOB_STATE, using an array built inline.
     */
    public static final com.bridelin.common.dbAbstract.ValueConstraint XYF_BLOBS_C2 = new com.bridelin.common.dbAbstract.ValueConstraint(BLOB_STATE,new String[] {"D"});

    /**
     * Private, so instances come only from getInstance.
     */
    private XYF_BLOBS() {}

    static {
        // Assigns the blank final RCSVersion from ClassVersionCache.addClass during class
        // initialization.
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_BLOBS.java,v 42.3 2004/10/19 19:59:05 devtwo Exp $");
    }
    private static final String RCSVersion;

    /**
     * Returns a new object on each call. XYF_BLOB_STORAGE calls this while building its foreign
     * key, which also forces this class to initialize if it has not already.
     */
    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new XYF_BLOBS();
    }
}
