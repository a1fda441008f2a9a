/*
 * Describes a two-column table of virtual servers, with an integer ID at position 0 and a NAME at
 * position 1, both built with SqlTable.NOT_NULL.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
* The virtual servers, each with a unique id and a unique name.
*/
public class XY_VIRTUAL_SERVERS extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        return new XY_VIRTUAL_SERVERS();
    }

    private XY_VIRTUAL_SERVERS()
    {
    }

    private static int colCtr = 0;

    /**
    * Primary key
    */
    public static final IntColumn ID = new IntColumn(SqlTable.NOT_NULL, colCtr++,
        TABLE_VERSION);

    /**
    * Name
    */
    public static final AsciiColumn NAME = new AsciiColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION); 

    /**
     * The two separate single-column unique indexes make NAME and ID each unique on their own, not
     * just as a pair: rows (1, "a") and (2, "a") clash on NAME.
     */
    public static final Index XY_VSERVERS_U1 = new Index(NAME, Index.UNIQUE,
        TABLE_VERSION); 

    public static final Index XY_VSERVERS_U2 = new Index(ID, Index.UNIQUE,
        TABLE_VERSION); 

    /**
     * Registers this class's header string with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_VIRTUAL_SERVERS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
}
