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
* Bridelin TeamShare network database table representing network address
* aliases.
*
* Notes:  This table stores a list of protocol/host/port address aliases.
*/
public class XY_NETWORK_ADDRESS_ALIASES extends TinyTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);
    
    /**
     * Each column takes the next value of this counter as its position, so PROTOCOL is 0 and
     * PRIMARY_FLAG is 4. Static fields are set in textual order, so this line must stay above the
     * columns. Moving or inserting a column shifts every later position. The unique index covers
     * only host and port, so a host and port pair appears once whatever its protocol.
     */
    private static int colCtr = 0;
    
    /**
     * Column containing the real protocol.
     */
   public static final IntColumn PROTOCOL = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the real host.
     */
   public static final AsciiColumn HOST = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * Column containing the real port.
   */
   public static final IntColumn PORT = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * This is the id of the virtual server that owns the address
   */ 
   public static final IntColumn VIRTUAL_SERVER_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * Whether the connection element is the primary address
   */ 
   public static final BooleanColumn PRIMARY_FLAG = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * This index makes <host, port> unique
     */
   public static final Index XY_NWK_ADD_ALS_U1 = new Index(HOST, PORT, Index.UNIQUE, TABLE_VERSION);
 
    /**
     * Private, so instances come only from getInstance.
     */
    private XY_NETWORK_ADDRESS_ALIASES()
        {
        super(); // TinyTable
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Each call builds a new table object; none is cached here.
        return new XY_NETWORK_ADDRESS_ALIASES();
        }
    
    /**
     * Runs once when the class is initialized and registers this class's header string with
     * ClassVersionCache.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_NETWORK_ADDRESS_ALIASES.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");

    }
