/*
 * Declares a comments table with seven non-null columns positioned by colCtr in declaration order.
 * It has two unique indexes: one on COMMENT_ID, and one on file, server and comment name. Unlike
 * XYF_BLOBS and XYF_BANDWIDTH_USAGE, it declares no primary key constraint, so only these indexes
 * enforce uniqueness.
 */
package com.bridelin.storageServer.tables;

/**
 * Table XYF_COMMENTS maintains a list of comments associated with files.
 * @version $Revision: 42.2 $
 */
public class XYF_COMMENTS extends com.bridelin.common.dbAbstract.MediumTable {

    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);

    /**
     * Positions run from COMMENT_ID at 0 through COMMENT_TEXT at 6; reordering the fields below
     * renumbers them.
     */
    private static int colCtr = 0;
    public static final com.bridelin.common.dbAbstract.IntColumn COMMENT_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.AsciiColumn COMMENT_NAME = new com.bridelin.common.dbAbstract.AsciiColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn FILE_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn SERVER_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn AUTHOR_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn CREATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    /**
     * Long UTF-8 text, declared NOT_NULL like every column in this class.
     */
    public static final com.bridelin.common.dbAbstract.LongUTF8Column COMMENT_TEXT = new com.bridelin.common.dbAbstract.LongUTF8Column(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.Index XYF_COMMENTS_U1 = new com.bridelin.common.dbAbstract.Index(COMMENT_ID, com.bridelin.common.dbAbstract.Index.UNIQUE,TABLE_VERSION);
    /**
     * Unique over FILE_ID, SERVER_ID and COMMENT_NAME in that order, so one file on one server can
     * hold several comments only under distinct names. For example, two comments with the same
     * name on file 7, server 1 would collide.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_COMMENTS_U2 = new com.bridelin.common.dbAbstract.Index(
        new com.bridelin.common.dbAbstract.Column[] {FILE_ID,SERVER_ID,COMMENT_NAME}, com.bridelin.common.dbAbstract.Index.UNIQUE,TABLE_VERSION);

    /**
     * Private, so instances come only from getInstance.
     */
    private XYF_COMMENTS() {}

    static {
        // Assigns the blank final RCSVersion from ClassVersionCache.addClass during class
        // initialization.
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_COMMENTS.java,v 42.2 2004/07/01 17:08:12 devone Exp $");
    }
    private static final String RCSVersion;

    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new XYF_COMMENTS();
    }
}
