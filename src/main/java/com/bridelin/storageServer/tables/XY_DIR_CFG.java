/*
 * Describes the XY_DIR_CFG table: DIR_CFG_ID, a NAME column of type UTF8Column, ROOT_FLAG and
 * PARENT_DIR_ID, given positions 0 to 3 by colCtr in declaration order. It declares no index, key
 * or constraint, and instances come only from getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XY_DIR_CFG extends TinyTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   private static int colCtr = 0;
    public static final IntColumn      DIR_CFG_ID              = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final UTF8Column     NAME                    = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BooleanColumn  ROOT_FLAG               = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * The only column here built without NOT_NULL; no foreign key in this class ties it to
     * DIR_CFG_ID.
     */
    public static final IntColumn      PARENT_DIR_ID           = new IntColumn(colCtr++, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XY_DIR_CFG()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a separate instance, and all of them share the static column objects.
	return new XY_DIR_CFG();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_DIR_CFG.java,v 42.3 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
