package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Rows of requested file sizes per file. Its OFFSET_ID index is not unique, so one offset id may
 * repeat here, whereas XYF_SIZE_OFFSET_COMMITTED allows it only once.
 */
public class XYF_SIZE_OFFSET extends SmallTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * Each column takes the next position from this counter in declaration order, OFFSET_ID 0
    * through FILE_SIZE 4. Moving or inserting a field shifts every later position.
    */
   private static int colCtr = 0;
    public static final IntColumn      OFFSET_ID               = new IntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //Id of an offset
    public static final TimestampColumn REQ_TIME                = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Date and time requested
    public static final IntColumn      FILE_ID                 = new IntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //Id of the file
    public static final BooleanColumn  USED_FLAG               = new BooleanColumn(NOT_NULL,      colCtr++, TABLE_VERSION); //Whether this size offset has been used
    /**
     * A BigIntColumn, unlike the IntColumn ids, so sizes beyond the int range can be stored.
     */
    public static final BigIntColumn   FILE_SIZE               = new BigIntColumn(NOT_NULL,       colCtr++, TABLE_VERSION); //The requested file size
//Indexes
    public static final Index XYF_SIZE_OFFSET_N1 = new Index(FILE_ID, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XYF_SIZE_OFFSET_N2 = new Index(OFFSET_ID, Index.NOT_UNIQUE, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XYF_SIZE_OFFSET()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a new object, but the columns and indexes are static and shared by all
	// instances.
	return new XYF_SIZE_OFFSET();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
