/*
 * Describes a table holding blob data in rows keyed by BLOB_ID and LAST_BYTE, with a foreign key
 * from BLOB_ID back to XYF_BLOBS.BLOB_ID. Its three columns take positions 0 to 2 from colCtr in
 * declaration order.
 */
package com.bridelin.storageServer.tables;

/**
* Table XYF_BLOB_STORAGE: This table contains a list of the data in the BLOBs  
* 			(Binary Large Objects) stored in this file system.
* @version $Revision: 42.2 $
*/
public class XYF_BLOB_STORAGE extends com.bridelin.common.dbAbstract.LargeTable {
    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    private static int colCtr = 0;
    public static final com.bridelin.common.dbAbstract.IntColumn BLOB_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn LAST_BYTE = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.DataColumn DATA = new com.bridelin.common.dbAbstract.DataColumn(colCtr++,TABLE_VERSION);
    /**
     * Unique on the pair, so one blob may have many rows but at most one per LAST_BYTE value.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_BLOB_STOR_U1 = new com.bridelin.common.dbAbstract.Index(BLOB_ID,LAST_BYTE,com.bridelin.common.dbAbstract.Index.UNIQUE,TABLE_VERSION);
    /**
     * Reads XYF_BLOBS.BLOB_ID and calls XYF_BLOBS.getInstance, so XYF_BLOBS is initialized before
     * this constraint is built. The referenced table is a freshly created XYF_BLOBS object.
     */
    public static final com.bridelin.common.dbAbstract.ReferenceKeyConstraint XYF_BLOB_STOR_FK1 = new com.bridelin.common.dbAbstract.ReferenceKeyConstraint(BLOB_ID,XYF_BLOBS.getInstance(),XYF_BLOBS.BLOB_ID);

    private XYF_BLOB_STORAGE() {}

    static {
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_BLOB_STORAGE.java,v 42.2 2004/07/01 17:08:13 devone Exp $");
    }
    private static final String RCSVersion;

    /**
     * Returns a new object on each call.
     */
    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new XYF_BLOB_STORAGE();
    }

}
