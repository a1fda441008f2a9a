/*
 * Defines a tiny table of language codes with audit columns recording when each row was created
 * and last updated and by which principal. The five columns take positions 0 to 4 from the static
 * counter colCtr in declaration order, and all are passed SqlTable.NOT_NULL. The unique index
 * XY_LANGUAGES_U1 on LANGUAGE_CODE allows at most one row per code. getInstance returns a new
 * instance through the private constructor.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * All fields are static, so every instance from getInstance shares the same column and index
 * objects.
 */
public class XY_LANGUAGES extends TinyTable {

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);

    //counter used to keep track of column indexes
    private static int colCtr = 0;


    /*
    * TABLE DEFINITION
    */

    //columns
    public static final ShortAsciiColumn LANGUAGE_CODE = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Position 1, right after LANGUAGE_CODE, and it pairs with CREATED_BY just as LAST_UPDATE_DATE
     * pairs with LAST_UPDATED_BY.
     */
    public static final TimestampColumn CREATION_DATE = new TimestampColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Both who-columns, at positions 2 and 4, use PrincipalIdColumn rather than a plain IntColumn.
     */
    public static final PrincipalIdColumn CREATED_BY = new PrincipalIdColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Position 4, the last, leaving colCtr at 5.
     */
    public static final PrincipalIdColumn LAST_UPDATED_BY = new PrincipalIdColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    //indexes
    public static final Index XY_LANGUAGES_U1
    = new Index(LANGUAGE_CODE, Index.UNIQUE, TABLE_VERSION);

    /*
    * END TABLE DEFINITION
    */


    public static SqlTable getInstance()
    {return new XY_LANGUAGES();}

    /**
    * Private constructor
    */
    private XY_LANGUAGES(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_LANGUAGES.java,v 42.2 2004/07/01 17:08:13 devuser4 Exp $");

}
