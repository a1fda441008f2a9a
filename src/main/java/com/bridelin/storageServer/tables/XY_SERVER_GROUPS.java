/*
 * Describes a one-column table of group names, with a unique index so that each name can appear
 * only once. Column positions come from colCtr in declaration order, and getInstance returns a new
 * table object on every call.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
* This table determines which group-based virtual server configurations exist.
*/
public class XY_SERVER_GROUPS extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        return new XY_SERVER_GROUPS();
    }

    private XY_SERVER_GROUPS()
    {
    }

    /**
     * Must stay declared above the columns, because static initializers run in textual order and
     * each column takes colCtr++; GROUP_NAME gets position 0.
     */
    private static int colCtr = 0;

    /**
    * Name of the group
    */
    public static final ShortAsciiColumn GROUP_NAME = new ShortAsciiColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    public static final Index XY_SERVER_GRPS_U1 = new Index(GROUP_NAME,
        Index.UNIQUE, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_SERVER_GROUPS.java,v 42.2 2004/07/01 17:08:12 devuser Exp $");
}
