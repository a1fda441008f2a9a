package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * Bridelin TeamShare database table which represents all the running
 * virtual instances of the WFS server.
 *
 */ 
public class XY_RUNNING_SERVERS extends TinyTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);
    
    /**
     * Columns take positions in declaration order, from HOST at 0 to DATE_STARTED at 3, and all
     * are NOT_NULL. The unique index covers host and internal admin port but not server group. One
     * host may list several instances only if their admin ports differ.
     */
    private static int colCtr = 0;
    
    /**
     * Column containing the host name for this server.
     */    
    public static final AsciiColumn HOST = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the internal admin port for this server.
     */
    public static final IntColumn INTERNAL_ADMIN_PORT = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the server group for this server.
     */    
    public static final AsciiColumn SERVER_GROUP = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the date the server was started.
     */
    public static final TimestampColumn DATE_STARTED = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Index of <code>HOST</code> and <code>INTERNAL_ADMIN_PORT</code>
     */
    public static final Index XY_RNG_SERVS_U1 = new Index(HOST, INTERNAL_ADMIN_PORT, Index.UNIQUE, TABLE_VERSION);
    
    private XY_RUNNING_SERVERS()
        {
        super();
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Each call builds a new table object.
        return new XY_RUNNING_SERVERS();
        }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_RUNNING_SERVERS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
    }
