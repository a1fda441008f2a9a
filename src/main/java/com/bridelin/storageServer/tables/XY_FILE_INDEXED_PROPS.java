/*
 * Defines a table with one row per FILE_ID and VERSION_NUMBER pair, and each row carries five
 * path-string, five big-integer and five timestamp slots. Each column is a static final field, and
 * the shared static counter colCtr gives each one the next column position. Static fields
 * initialize in source order, so a column's position is its place in the file. The unique index is
 * built from the column fields and so is declared after them. Outside the class, getInstance is
 * the only way to get an instance, because the constructor is private.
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
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * provides a definition of XY_FILE_INDEXED_PROPS
*/
public class XY_FILE_INDEXED_PROPS extends MediumTable{

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,23);
    
    //counter used to keep track of column indexes
    private static int colCtr = 0;


    /*
    * TABLE DEFINITION
    */

    //columns
    public static final IntColumn FILE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Together with FILE_ID, forms the unique key XY_F_IDX_PROPS_U1, and these two are the only
     * columns here passed SqlTable.NOT_NULL.
     */
    public static final IntColumn VERSION_NUMBER = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Takes position 2 because FILE_ID and VERSION_NUMBER used 0 and 1, so inserting a column
     * above this one would shift every later position by one.
     */
    public static final PathColumn STRING1 = new PathColumn(colCtr++, TABLE_VERSION);
    public static final PathColumn STRING2 = new PathColumn(colCtr++, TABLE_VERSION);
    public static final PathColumn STRING3 = new PathColumn(colCtr++, TABLE_VERSION);
    /**
     * STRING4 and STRING5 pass DbVersion(4,2,31) instead of TABLE_VERSION (4,2,23), but their
     * positions, 5 and 6, still come from source order.
     */
    public static final PathColumn STRING4 = new PathColumn(colCtr++, new DbVersion(4,2,31));
    public static final PathColumn STRING5 = new PathColumn(colCtr++, new DbVersion(4,2,31));

    /**
     * LONG1 through LONG5 take positions 7 to 11, after the five path columns.
     */
    public static final BigIntColumn LONG1 = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn LONG2 = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn LONG3 = new BigIntColumn(colCtr++, TABLE_VERSION);
    /**
     * Like STRING4 and STRING5, LONG4 and LONG5 (positions 10 and 11) carry their own
     * DbVersion(4,2,31).
     */
    public static final BigIntColumn LONG4 = new BigIntColumn(colCtr++, new DbVersion(4,2,31));
    public static final BigIntColumn LONG5 = new BigIntColumn(colCtr++, new DbVersion(4,2,31));

    /**
     * TIMESTAMP1 through TIMESTAMP5 take positions 12 to 16.
     */
    public static final TimestampColumn TIMESTAMP1 = new TimestampColumn(colCtr++, TABLE_VERSION);
    public static final TimestampColumn TIMESTAMP2 = new TimestampColumn(colCtr++, TABLE_VERSION);
    public static final TimestampColumn TIMESTAMP3 = new TimestampColumn(colCtr++, TABLE_VERSION);
    /**
     * TIMESTAMP4 and TIMESTAMP5 also use DbVersion(4,2,31), and after TIMESTAMP5 colCtr is left at
     * 17.
     */
    public static final TimestampColumn TIMESTAMP4 = new TimestampColumn(colCtr++, new DbVersion(4,2,31));
    public static final TimestampColumn TIMESTAMP5 = new TimestampColumn(colCtr++, new DbVersion(4,2,31));

    //indexes
    public static final Index XY_F_IDX_PROPS_U1
    = new Index(new Column[] {
        FILE_ID,
        VERSION_NUMBER
    }, Index.UNIQUE, TABLE_VERSION);

    /*
    * END TABLE DEFINITION
    */
    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {return new XY_FILE_INDEXED_PROPS();}

    /**
    * Private constructor
    */
    private XY_FILE_INDEXED_PROPS(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_FILE_INDEXED_PROPS.java,v 1.6 2004/09/17 17:36:32 devuser1 Exp $");
}
