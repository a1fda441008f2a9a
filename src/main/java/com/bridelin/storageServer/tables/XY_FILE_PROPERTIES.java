/*
 * Defines a table of property values for a file version, with typed value slots: a path string, a
 * big integer, a timestamp, a long UTF-8 string and a short ASCII language field. Columns take
 * positions from the static counter colCtr in declaration order, and the four indexes are built
 * afterwards from those column fields. Besides the unique key, three non-unique indexes each pair
 * PROPERTY_DEFINITION_ID with one typed value column and carry their own DbVersion. getInstance
 * returns a new table object through the private constructor.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * XY_FILE_PROPS_U1 allows one row per FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID and
 * VALUE_POSITION, so a multi-valued property keeps one row per value.
 */
public class XY_FILE_PROPERTIES extends MediumTable{

    /**
     * Version given to most columns and to XY_FILE_PROPS_U1, while SHORT_STRING_VALUE and the
     * three non-unique indexes pass their own DbVersion.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,20);

    /**
     * Read and advanced by each column initializer, and because static fields initialize in source
     * order, FILE_ID gets position 0.
     */
    private static int colCtr = 0;

    public static final IntColumn FILE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn VERSION_NUMBER = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn PROPERTY_DEFINITION_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Position 3, so the NOT_NULL columns 0 to 3 are exactly the columns of XY_FILE_PROPS_U1.
     */
    public static final IntColumn VALUE_POSITION = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Declared with DbVersion(4,2,27), yet its position is 4, because position follows declaration
     * order and not the version.
     */
    public static final PathColumn    SHORT_STRING_VALUE = new PathColumn(colCtr++, new DbVersion(4,2,27)); 

    /**
     * Position 5, and it is indexed together with PROPERTY_DEFINITION_ID by XY_FILE_PROPS_N2.
     */
    public static final BigIntColumn NUMBER_VALUE = new BigIntColumn(colCtr++, TABLE_VERSION);
    
    public static final TimestampColumn DATE_VALUE = new TimestampColumn(colCtr++, TABLE_VERSION);
    
    /**
     * Position 7; unlike the other value columns, no index in this class covers it.
     */
    public static final LongUTF8Column STRING_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);

    /**
     * Position 8, the last column, leaving colCtr at 9.
     */
    public static final ShortAsciiColumn VALUE_LANG = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    public static final Index XY_FILE_PROPS_U1 =
        new Index(new Column[]
                  {FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION}, Index.UNIQUE, TABLE_VERSION);

    /**
     * Leads with PROPERTY_DEFINITION_ID, so rows of one property definition are grouped by their
     * short string value, and duplicate pairs are allowed.
     */
    public static final Index XY_FILE_PROPS_N1 =
        new Index(new Column[]
                  {PROPERTY_DEFINITION_ID,SHORT_STRING_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,27));

    /**
     * Same pairing as N1 but for NUMBER_VALUE, under DbVersion(4,2,33).
     */
    public static final Index XY_FILE_PROPS_N2 =
        new Index(new Column[]
                  {PROPERTY_DEFINITION_ID,NUMBER_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,33));

    /**
     * Same pairing for DATE_VALUE, also at DbVersion(4,2,33).
     */
    public static final Index XY_FILE_PROPS_N3 =
        new Index(new Column[]
                  {PROPERTY_DEFINITION_ID,DATE_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,33));


    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {
        // Each call builds a fresh object, but the column and index fields are static, so every
        // instance shares them.
        return new XY_FILE_PROPERTIES();
    }

    /*
    * constructor
    */
    private XY_FILE_PROPERTIES(){}





    /**
     * Runs during class initialization after every field above, since static initializers run in
     * source order.
     */
    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_FILE_PROPERTIES.java,v 1.6 2004/09/28 19:20:52 devuser2 Exp $");
}
