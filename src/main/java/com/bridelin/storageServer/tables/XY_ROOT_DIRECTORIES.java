package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
* Bridelin WFS database table which represents the root directories on a server.
*
*/
public class XY_ROOT_DIRECTORIES extends SmallTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);
    
    /**
     * Columns take positions in declaration order, from ROOT_DIRECTORY_NAME at 0 to
     * BANDWIDTH_QUOTA at 7. All are NOT_NULL, so every insert must supply each value, bandwidth
     * quota included. The unique index pairs name with virtual server, so two virtual servers may
     * use the same root directory name.
     */
    private static int colCtr = 0;        
    
    /**
     * Column containing the name of the root directory
     */
    public static final PathColumn ROOT_DIRECTORY_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);                                        
    /**
     * Column containing the ID of the virtual server the root directory resides on
     */
    public static final IntColumn ROOT_DIRECTORY_VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);    
    /**
     * Column containing the ID of the user who created the root directory.
     */
    public static final PrincipalIdColumn CREATED_BY = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the Date the root directory was created
     */
    public static final TimestampColumn CREATION_DATE  = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the ID of the user who last updated the root directory
     */
    public static final PrincipalIdColumn LAST_UPDATED_BY = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the Date the root directory was last updated
     */
    public static final TimestampColumn LAST_UPDATE_DATE  = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the file location on the hard drive of the root directory
     */
    public static final AsciiColumn FILE_LOCATION = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Column containing the bandwidth limit of a root directory
     */
    public static final BigIntColumn BANDWIDTH_QUOTA = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    // Index's    
    public static final Index XY_ROOT_DIRS_U1 = new Index(ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, Index.UNIQUE, TABLE_VERSION);


    private XY_ROOT_DIRECTORIES()
        {
        // The constructor is private, so instances come only from getInstance.
        super();
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Each call builds a new table object.
        return new XY_ROOT_DIRECTORIES();
        }
    
    
    /**
     * Runs once when the class is initialized and registers this class's header string with
     * ClassVersionCache.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_ROOT_DIRECTORIES.java,v 42.4 2004/07/01 17:08:13 devuser Exp $");
    }
