package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * XY_NAMESPACES_PK is built on XY_NAMESPACES_U1, so it must stay below that index, since a static
 * initializer cannot name a field declared later.
 */
public class XY_NAMESPACES extends SmallTable {

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,10);

    //counter used to keep track of column indexes
    private static int colCtr = 0;

    /*
    * TABLE DEFINITION
    */

    //columns
    public static final IntColumn NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn NAMESPACE_NAME = new PathColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    //indexes
    public static final Index XY_NAMESPACES_U1
    = new Index(NAMESPACE_ID, Index.UNIQUE, TABLE_VERSION);

    /**
     * NAMESPACE_NAME is unique as well, so each name maps to exactly one NAMESPACE_ID, just as
     * each id maps to one name.
     */
    public static final Index XY_NAMESPACES_U2
    = new Index(NAMESPACE_NAME, Index.UNIQUE, TABLE_VERSION);

    //constraints
    public static final PrimaryKeyConstraint XY_NAMESPACES_PK = new PrimaryKeyConstraint(XY_NAMESPACES_U1);

    /*
    * END TABLE DEFINITION
    */

    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {return new XY_NAMESPACES();}

    /**
    * Private constructor
    */
    private XY_NAMESPACES(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_NAMESPACES.java,v 42.3 2004/07/01 17:08:12 devuser4 Exp $");

}
