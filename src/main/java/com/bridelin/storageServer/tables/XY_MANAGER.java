package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * This table has one required LICENSE_KEY column and no index, and nothing in this definition
 * limits it to a single row.
 */
public class XY_MANAGER extends TinyTable{

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
    
    //counter used to keep track of column indexes
    private static int colCtr = 0;

    /*
    * TABLE DEFINITION
    */

    //columns
    public static final LongAsciiColumn LICENSE_KEY    = new LongAsciiColumn(
                                                         SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /*
    * END TABLE DEFINITION
    */


    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {return new XY_MANAGER();}

    /**
    * Private constructor
    */
    private XY_MANAGER(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_MANAGER.java,v 42.2 2004/07/01 17:08:13 devuser4 Exp $");
}
