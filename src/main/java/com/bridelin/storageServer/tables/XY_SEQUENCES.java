package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
* This table impelements a sequence number table.
* <p>
* <p>
* sequence name of the current sequence number<br>
* next value is the next available sequence number<br>
*/
public class XY_SEQUENCES extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        // Returns a new instance on every call; the private constructor makes this the only way to
        // get one.
        return new XY_SEQUENCES();
    }

    private XY_SEQUENCES()
    {
    }

    /**
     * Declared before the columns so it is still zero when their static initializers run; each
     * colCtr++ hands out the next index, so SEQUENCE_NAME gets 0 and NEXT_VALUE gets 1.
     */
    private static int colCtr = 0;

    /**
    * sequence name of the current sequence number
    */
    public static final ShortAsciiColumn SEQUENCE_NAME = new ShortAsciiColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * next value is the next available sequence number
    */
    public static final IntColumn NEXT_VALUE = new IntColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
    * Sequence name should be unique
    */
    public static final Index XY_SEQUENCES_U1 = new Index(SEQUENCE_NAME, 
        Index.UNIQUE, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_SEQUENCES.java,v 42.2 2004/07/01 17:08:12 devuser Exp $");
}
