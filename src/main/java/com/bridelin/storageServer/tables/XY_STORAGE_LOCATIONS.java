/*
 * Describes a table that keys storage locations by an integer id and stores a Unix location string
 * and a Windows location string for each one. The id has a unique index, so there is one row per
 * id. Both location columns are built without SqlTable.NOT_NULL.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_STORAGE_LOCATIONS extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        return new XY_STORAGE_LOCATIONS();
    }

    private XY_STORAGE_LOCATIONS()
    {
    }

    /**
     * Positions come from colCtr++ in declaration order: STORAGE_LOCATION_ID is 0,
     * UNIX_STORAGE_LOCATION is 1 and WINDOWS_STORAGE_LOCATION is 2.
     */
    private static int colCtr = 0;

    public static final IntColumn STORAGE_LOCATION_ID = new IntColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    public static final LongAsciiColumn UNIX_STORAGE_LOCATION = 
        new LongAsciiColumn(colCtr++, TABLE_VERSION);

    public static final LongAsciiColumn WINDOWS_STORAGE_LOCATION = 
        new LongAsciiColumn(colCtr++, TABLE_VERSION);

    public static final Index XY_STRGE_LOCS_U1 = new Index(STORAGE_LOCATION_ID,
        Index.UNIQUE, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_STORAGE_LOCATIONS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
}
