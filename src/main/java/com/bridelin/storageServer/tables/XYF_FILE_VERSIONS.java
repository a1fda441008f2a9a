package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * This class represents a table named XYF_FILE_VERSIONS.  It defines all the columns, in addition to the indexes, primary key, reference keys, etc....<br><br>
 */
public class XYF_FILE_VERSIONS extends LargeTable
{

    /**
     * TABLE_VERSION represents the version in which this Table was created.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * colCtr counts the columns in this table.  Each new column takes the next position from this counter.
     */
    private static int colCtr = 0;

    /**
     * The foreign key to match up with primary key XYF_FILES.FILE_ID
     * Type: int<br><br>
     */
    public static final IntColumn FILE_ID          = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * The primary key column for XYF_FILE_VERSIONS
     * Type: int<br><br>
     */
    public static final IntColumn FILE_VERSION_ID  = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * HTTP Creation Date
     * Type: TimestampColumn<br><br>
     */
    public static final TimestampColumn CREATION_DATE  = new TimestampColumn   (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * internal "principal id"
     * Type: int<br><br>
     */
    public static final IntColumn CREATED_BY       = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * The version number
     * Type: int<br><br>
     */
    public static final IntColumn VERSION          = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * Reference to the blob ID
     * Type: int<br><br>
     */
    public static final IntColumn BLOB_ID          = new IntColumn         (colCtr++,TABLE_VERSION);

    /**
     * Version comment
     * Type: LongUTF8Column<br><br>
     */
    public static final LongUTF8Column VER_COMMENT    = new LongUTF8Column    (colCtr++,TABLE_VERSION);


    /**
     * Index XYF_FILE_VERS_U1 on table XYF_FILE_VERSIONS<br><br>
     * A Unique Index on FILE_VERSION_ID<br><br>
     */
    public static final Index XYF_FILE_VERS_U1 = new Index(FILE_VERSION_ID,Index.UNIQUE,true,TABLE_VERSION);

    /**
     * The XYF_FILE_VERS_U2 index metadata<br><br>
     */
    public static final Index XYF_FILE_VERS_U2 = new Index(FILE_ID,VERSION,Index.UNIQUE,TABLE_VERSION);

    /**
     * The XYF_FILE_VERS_N1 index metadata<br><br>
     */
    public static final Index XYF_FILE_VERS_N1 = new Index(BLOB_ID,Index.NOT_UNIQUE,TABLE_VERSION);

    /**
     * The primary key constraint on XYF_FILE_VERSIONS<br><br>
     */
    public static final PrimaryKeyConstraint XYF_FILE_PROPS_PK = new PrimaryKeyConstraint(XYF_FILE_VERS_U1);

    /**
     * This refers back to XYF_FILE_VERSIONS as a foreign key constraint on XYF_FILES<br><br>
     */
    public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK1 = new ReferenceKeyConstraint(FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID);

    /**
     * This refers back to XYF_FILE_VERSIONS as a foreign key constraint on XYF_BLOBS<br><br>
     */
    public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK2 = new ReferenceKeyConstraint(BLOB_ID, XYF_BLOBS.getInstance(), XYF_BLOBS.BLOB_ID);

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_FILE_VERSIONS();}

    /**
     * Instances come only from getInstance, which builds a new object on every call. The colCtr++
     * calls run in textual order, so positions follow declaration order: FILE_ID 0,
     * FILE_VERSION_ID 1, CREATION_DATE 2, CREATED_BY 3, VERSION 4, BLOB_ID 5, VER_COMMENT 6.
     * Reordering these declarations renumbers them. BLOB_ID and VER_COMMENT are built without
     * SqlTable.NOT_NULL, unlike the first five. The primary key is built on XYF_FILE_VERS_U1, so
     * FILE_VERSION_ID alone identifies a row. XYF_FILE_VERS_U2 also makes FILE_ID with VERSION
     * unique, which allows at most one row per version number of a file. Both reference
     * constraints read fields of XYF_FILES and XYF_BLOBS, so Java initializes those classes while
     * this one is being initialized.
     */
    private XYF_FILE_VERSIONS(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_FILE_VERSIONS.java,v 42.3 2005/04/12 20:48:48 devtwo Exp $");
}
