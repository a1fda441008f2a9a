/*
 * Declares the private-group table's schema at table version 4.2.4, with eight columns numbered 0
 * to 7 by colCtr in declaration order. Three unique indexes make SHORT_ID, GROUP_PRINCIPAL_ID and
 * GROUP_KEY each distinct across rows. getInstance is the only way for outside code to create the
 * table.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Bridelin TeamShare database table representing private groups.
 *
 */
public class XY_PRIVATE_GROUPS extends SmallTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 2, 4);
    
    /**
     * Post-incremented once per column: SHORT_ID gets 0, GROUP_PRINCIPAL_ID 1, and so on up to
     * EXPIRATION_DATE at 7.
     */
    private static int colCtr = 0;
    
    public static final ShortAsciiColumn SHORT_ID = new ShortAsciiColumn(NOT_NULL,  colCtr++, TABLE_VERSION);
    public static final PrincipalIdColumn GROUP_PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);    
    public static final UTF8Column DISPLAY_NAME = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PrincipalIdColumn OWNER_PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * PASSWORD and EXPIRATION_DATE are the only columns built without NOT_NULL.
     */
    public static final UTF8Column PASSWORD = new UTF8Column(colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn GROUP_KEY = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final TimestampColumn EXPIRATION_DATE = new TimestampColumn(colCtr++, TABLE_VERSION);

    /**
     * Each unique index here covers a single column, so every one of these values is unique on its
     * own, not as part of a combination.
     */
    public static final Index XY_PR_GRPS_U1 = new Index(GROUP_PRINCIPAL_ID, Index.UNIQUE, TABLE_VERSION);
    public static final Index XY_PR_GRPS_U2 = new Index(GROUP_KEY, Index.UNIQUE, TABLE_VERSION);
    public static final Index XY_PR_GRPS_U3 = new Index(SHORT_ID, Index.UNIQUE, TABLE_VERSION);
    /**
     * The expiration index is NOT_UNIQUE, so any number of groups can share one expiration date.
     */
    public static final Index XY_PR_GRPS_N1 = new Index(EXPIRATION_DATE, Index.NOT_UNIQUE, TABLE_VERSION);
    
    private XY_PRIVATE_GROUPS()
       {
       super();       
       }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Returns a new table object on every call.
        return new XY_PRIVATE_GROUPS();
        }

    }
