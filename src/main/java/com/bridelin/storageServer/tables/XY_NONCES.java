package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table used to store URL digest nonces.
 *
 */
public class XY_NONCES extends SmallTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * The three columns take positions 0 to 2 in declaration order. None is declared NOT_NULL and
     * no index is defined, so this table does not stop null or repeated nonces.
     */
    private static int colCtr = 0;

    /**
    * Time of the nonce.
    */
    public static final BigIntColumn NONCE_TIME = new BigIntColumn(colCtr++, TABLE_VERSION);
    /**
    * Remote ip address
    */
    public static final ShortAsciiColumn IPADDRESS = new ShortAsciiColumn(colCtr++, TABLE_VERSION);
    /**
    * Nonce string
    */
    public static final ShortAsciiColumn NONCE = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    private XY_NONCES()
        {
        super();
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Each call builds a new table object.
        return new XY_NONCES();
        }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_NONCES.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
    }
