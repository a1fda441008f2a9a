package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * This table declares no index or key, so this definition puts no uniqueness on DOMAIN_NAME or DN.
 */
public class XY_LDAP_DOMAINS extends TinyTable{

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
    
    //counter used to keep track of column indexes
    private static int colCtr = 0;


    /*
    * TABLE DEFINITION
    */

    //columns
    public static final UTF8Column DOMAIN_NAME = new UTF8Column(
                                                 SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * DOMAIN_DESC is the only column declared without SqlTable.NOT_NULL.
     */
    public static final UTF8Column DOMAIN_DESC = new UTF8Column(
                                                 colCtr++, TABLE_VERSION);

    public static final AsciiColumn DN = new AsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    public static final AsciiColumn DN_TYPE_FLAG = new AsciiColumn(
                                                   SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /*
    * END TABLE DEFINITION
    */

    /**
    * Table constructor.  Always returns a table with the most up to date column and constraint set
    * @return Current table object
    */
    public static SqlTable getInstance()
    {return new XY_LDAP_DOMAINS();}

    /**
    * Private constructor
    */
    private XY_LDAP_DOMAINS(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_LDAP_DOMAINS.java,v 42.2 2004/07/01 17:08:13 devuser4 Exp $");
}
