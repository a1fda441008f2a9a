/*
 * Defines a small table with one row per file system NAME. Each row holds a type, a database
 * login, a connection URL, connection limits and timeouts, storage location ids, day counts, a
 * display name and a filter class name. Columns get positions 0 to 15 from the static counter
 * colCtr in declaration order. The unique index on NAME is built from that column field after the
 * columns. getInstance hands out a new instance through the private constructor.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Extends TinyTable rather than MediumTable as XY_FILE_PROPERTIES does, and every column except
 * TEMPORARY_STORAGE_LOCATION, DISPLAY_NAME and FILTER_CLASS is passed SqlTable.NOT_NULL.
 */
public class XY_FILE_SYSTEMS extends TinyTable{

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);

    //counter used to keep track of column indexes
    private static int colCtr = 0;

    //columns

    //a unique name identifying this file system to the application.
    public static final ShortAsciiColumn NAME              = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Position 1, and not part of the unique index, so two file systems may share a TYPE.
     */
    public static final ShortAsciiColumn TYPE              = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * DB_USERNAME and DB_PASSWORD take positions 2 and 3 and are both required.
     */
    public static final AsciiColumn DB_USERNAME            = new AsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final AsciiColumn DB_PASSWORD            = new AsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final ShortAsciiColumn DATABASE_TYPE           = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Position 5, an AsciiColumn like the login fields rather than a ShortAsciiColumn like NAME
     * and TYPE.
     */
    public static final AsciiColumn JDBC_CONNECTION_URL          = new AsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * The unit of these four ints comes only from their names: minutes here, plain counts for the
     * next two, and seconds for CONNECTION_DEAD_SECONDS.
     */
    public static final IntColumn CONNECTION_EXPIRATION_MINUTES  = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * No constraint in this definition relates MIN_CONNECTIONS to MAX_CONNECTIONS.
     */
    public static final IntColumn MAX_CONNECTIONS                = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn MIN_CONNECTIONS                = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn CONNECTION_DEAD_SECONDS        = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    
    //storage location ids
    public static final IntColumn STORAGE_LOCATION           = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Position 11, and the only storage location column not passed SqlTable.NOT_NULL, unlike
     * STORAGE_LOCATION at position 10.
     */
    public static final IntColumn TEMPORARY_STORAGE_LOCATION = new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * TEMPORARY_DELETE_DAYS and SYSTEM_DELETE_AUDIT_DAYS, at positions 12 and 13, hold day counts
     * as plain ints.
     */
    public static final IntColumn TEMPORARY_DELETE_DAYS       = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn SYSTEM_DELETE_AUDIT_DAYS    = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);


    /**
     * Position 14, kept apart from NAME, which alone carries the unique index, and not required.
     */
    public static final UTF8Column DISPLAY_NAME                  = new UTF8Column(colCtr++, TABLE_VERSION);

    /**
     * Position 15, the last; it passes DbVersion(4,2,11) while TABLE_VERSION is 4.1.0, yet it
     * still follows DISPLAY_NAME because position comes from source order.
     */
    public static final AsciiColumn FILTER_CLASS                 = new AsciiColumn(colCtr++, new DbVersion(4,2,11));

    
    //indexes
    public static final Index XY_FILE_SYSTEMS_U1
    = new Index(NAME, Index.UNIQUE, TABLE_VERSION);




    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {return new XY_FILE_SYSTEMS();}

    /**
    * Private constructor
    */
    private XY_FILE_SYSTEMS(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_FILE_SYSTEMS.java,v 42.4 2004/07/02 03:36:21 devuser3 Exp $");
}
