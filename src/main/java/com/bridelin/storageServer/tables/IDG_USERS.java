/*
 * Declares the schema of a user table as static column and index descriptors for the dbAbstract
 * layer. Each column takes its position from the shared counter colCtr as class initialization
 * runs down the field list, so declaration order fixes column order. Every column and index is
 * tagged with TABLE_VERSION. The indexes are built from column objects declared above them, and
 * getInstance hands out a table object to callers that need an SqlTable.
 */
package com.bridelin.storageServer.tables;

/**
* Table IDG_USERS maintains a list of users in the file system.
* @version $Revision: 42.3 $
*/
public class IDG_USERS extends com.bridelin.common.dbAbstract.SmallTable {
    /**
     * Passed to every column and index in this class, so all of them carry the same DbVersion.
     */
    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    /**
     * Incremented once per column as static initializers run in textual order: PRINCIPAL_ID gets
     * 0, USERNAME 1, and so on up to TOKEN at 16. Inserting or moving a column shifts the position
     * of every column declared after it.
     */
    private static int colCtr = 0;
    /**
     * The only column in this table built with the NOT_NULL flag; every other column here is
     * created without it.
     */
    public static final com.bridelin.common.dbAbstract.PrincipalIdColumn PRINCIPAL_ID = new com.bridelin.common.dbAbstract.PrincipalIdColumn(com.bridelin.common.dbAbstract.Column.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.AsciiColumn USERNAME = new com.bridelin.common.dbAbstract.AsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn USER_SERVER = new com.bridelin.common.dbAbstract.IntColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn CREATION_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.PrincipalIdColumn CREATED_BY = new com.bridelin.common.dbAbstract.PrincipalIdColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn LAST_UPDATE_DATE = new com.bridelin.common.dbAbstract.TimestampColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.PrincipalIdColumn LAST_UPDATED_BY = new com.bridelin.common.dbAbstract.PrincipalIdColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.ShortAsciiColumn USER_AUTHENTICATION_TYPE = new com.bridelin.common.dbAbstract.ShortAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.RawColumn USER_AUTHENTICATOR = new com.bridelin.common.dbAbstract.RawColumn(2000, colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.UTF8Column DISPLAY_NAME = new com.bridelin.common.dbAbstract.UTF8Column(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.PathColumn HOME_DIRECTORY = new com.bridelin.common.dbAbstract.PathColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn HOME_DIRECTORY_VIRTUAL_SERVER = new com.bridelin.common.dbAbstract.IntColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn DATE_TIME_FORMAT_MASK = new com.bridelin.common.dbAbstract.IntColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.ShortAsciiColumn TIMEZONE_ID = new com.bridelin.common.dbAbstract.ShortAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.ShortAsciiColumn LANGUAGE_CODE = new com.bridelin.common.dbAbstract.ShortAsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.AsciiColumn EMAIL = new com.bridelin.common.dbAbstract.AsciiColumn(colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.ShortAsciiColumn TOKEN = new com.bridelin.common.dbAbstract.ShortAsciiColumn(colCtr++,TABLE_VERSION);
    /**
     * Unique index on PRINCIPAL_ID, so no two rows may share a principal id.
     */
    public static final com.bridelin.common.dbAbstract.Index IDG_USERS_U1 = new com.bridelin.common.dbAbstract.Index(PRINCIPAL_ID,com.bridelin.common.dbAbstract.Index.UNIQUE,TABLE_VERSION); 
    public static final com.bridelin.common.dbAbstract.Index IDG_USERS_N1 = new com.bridelin.common.dbAbstract.Index(EMAIL,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION); 
    public static final com.bridelin.common.dbAbstract.Index IDG_USERS_N2 = new com.bridelin.common.dbAbstract.Index(TOKEN,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION); 
    /**
     * Composite, non-unique index on USERNAME then USER_SERVER, so this index does not stop one
     * username from repeating for the same server.
     */
    public static final com.bridelin.common.dbAbstract.Index IDG_USERS_N3 = new com.bridelin.common.dbAbstract.Index(USERNAME,USER_SERVER,com.bridelin.common.dbAbstract.Index.NOT_UNIQUE,TABLE_VERSION); 
    /**
     * Private, so instances come only from getInstance.
     */
    private IDG_USERS() {}

    static {
        // Assigns the blank final RCSVersion, declared below, from the value
        // ClassVersionCache.addClass returns for this class's header string. A blank static final
        // must be assigned exactly once during class initialization, and this block does that.
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/IDG_USERS.java,v 42.3 2004/07/01 17:08:12 devone Exp $");
    }
    private static final String RCSVersion;

    /**
     * Builds a new IDG_USERS on every call rather than returning a shared one.
     */
    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new IDG_USERS();
    }

}
