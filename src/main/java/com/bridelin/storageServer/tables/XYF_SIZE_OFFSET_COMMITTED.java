package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Holds OFFSET_ID, FILE_ID and FILE_SIZE as XYF_SIZE_OFFSET does, without REQ_TIME or USED_FLAG.
 */
public class XYF_SIZE_OFFSET_COMMITTED extends SmallTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * Positions follow declaration order: OFFSET_ID 0, FILE_ID 1, FILE_SIZE 2. In XYF_SIZE_OFFSET,
    * FILE_ID is 2 and FILE_SIZE is 4, so a position cannot be reused between the two tables.
    */
   private static int colCtr = 0;
    public static final IntColumn      OFFSET_ID               = new IntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //Unique Id of an offset
    public static final IntColumn      FILE_ID                 = new IntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //Id of the file
    public static final BigIntColumn   FILE_SIZE               = new BigIntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //The requested file size
//Indexes
    public static final Index XYF_SIZE_O_COM_N1 = new Index(FILE_ID, Index.NOT_UNIQUE, TABLE_VERSION);
    /**
     * Unique, so a second row with the same OFFSET_ID is rejected.
     */
    public static final Index XYF_SIZE_O_COM_U1 = new Index(OFFSET_ID, Index.UNIQUE, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XYF_SIZE_OFFSET_COMMITTED()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	return new XYF_SIZE_OFFSET_COMMITTED();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET_COMMITTED.java,v 42.2 2004/07/01 17:08:12 devuser Exp $");
} //End of table class
