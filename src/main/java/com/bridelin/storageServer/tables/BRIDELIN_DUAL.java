package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * Holds a single column, DUMMY, and declares no index or key.
 */
public class BRIDELIN_DUAL extends TinyTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   private static int colCtr = 0;
    /**
     * Position 0, the only position; NOT NULL, so any row must store a value here.
     */
    public static final ShortAsciiColumn  DUMMY                   = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private BRIDELIN_DUAL()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a new object; DUMMY is static and shared.
	return new BRIDELIN_DUAL();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/BRIDELIN_DUAL.java,v 42.2 2004/07/01 17:08:12 devuser Exp $");
} //End of table class
