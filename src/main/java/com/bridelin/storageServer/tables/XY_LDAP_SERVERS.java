/*
 * Defines a tiny table of server entries, each with an id, a host string, a port, an SSL flag and
 * a sequence number, all passed SqlTable.NOT_NULL. Columns take positions 0 to 4 from colCtr in
 * declaration order. Three unique indexes built after the columns keep ids, server endpoints and
 * sequence numbers distinct. getInstance returns a new instance through the private constructor.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * TABLE_VERSION here is 4.2.13, and every column and index in this class uses it.
 */
public class XY_LDAP_SERVERS extends TinyTable {

    //definition of current version of this table.
    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,13);

    //counter used to keep track of column indexes
    private static int colCtr = 0;


    /*
    * TABLE DEFINITION
    */

    //columns
    public static final IntColumn ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Position 1, and the first of the three columns in XY_LDAP_SVRS_U2.
     */
    public static final AsciiColumn SERVER = new AsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    public static final IntColumn PORT = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Position 3; because it is part of XY_LDAP_SVRS_U2, this flag can tell apart two rows with
     * the same host and port.
     */
    public static final BooleanColumn SSL_ENABLED_FLAG = new BooleanColumn(
    SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Position 4, the last, leaving colCtr at 5.
     */
    public static final IntColumn SEQUENCE_NUMBER = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    //indexes
    public static final Index XY_LDAP_SVRS_U1
        = new Index(ID, Index.UNIQUE, TABLE_VERSION);

    /**
     * Unique across all three columns: host h on port 389 may appear once with SSL_ENABLED_FLAG
     * false and once with it true, but not twice with the same three values.
     */
    public static final Index XY_LDAP_SVRS_U2
        = new Index(SERVER, PORT, SSL_ENABLED_FLAG, Index.UNIQUE, TABLE_VERSION);

    /**
     * Separate from XY_LDAP_SVRS_U1, so ID and SEQUENCE_NUMBER are each unique on their own, and a
     * row's sequence number need not equal its id.
     */
    public static final Index XY_LDAP_SVRS_U3
        = new Index(SEQUENCE_NUMBER, Index.UNIQUE, TABLE_VERSION);

    /*
    * END TABLE DEFINITION
    */


    public static SqlTable getInstance()
    {return new XY_LDAP_SERVERS();}

    /**
    * Private constructor
    */
    private XY_LDAP_SERVERS(){}

    //revision constant
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_LDAP_SERVERS.java,v 1.4 2004/07/01 17:08:12 devuser4 Exp $");
}
