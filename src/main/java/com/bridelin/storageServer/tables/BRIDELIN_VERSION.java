package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * Three NOT NULL int columns and no index or key.
 */
public class BRIDELIN_VERSION extends TinyTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * VERSION1, VERSION2 and VERSION3 take positions 0, 1 and 2 in declaration order. Swapping two
    * declarations swaps which value each position holds.
    */
   private static int colCtr = 0;
    public static final IntColumn      VERSION1                = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      VERSION2                = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      VERSION3                = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private BRIDELIN_VERSION()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a new object; the columns are static and shared.
	return new BRIDELIN_VERSION();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/BRIDELIN_VERSION.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
