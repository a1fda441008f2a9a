/*
 * Describes the XY_ACL_CFG table for the dbAbstract classes: a required PRINCIPAL_ID, an optional
 * DIR_CFG_ID and eight optional boolean flags. Four flags cover read, write, delete and
 * permission, and four CHILD_INHERIT columns repeat them. Column positions come from colCtr in
 * declaration order, starting at 0 with PRINCIPAL_ID. Unlike XYF_TICKETS it declares no indexes or
 * constraints, and instances come only from getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_ACL_CFG extends TinyTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   private static int colCtr = 0;
    public static final PrincipalIdColumn  PRINCIPAL_ID            = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION); //The internal user id
    /**
     * Built without NOT_NULL, as is every column after it, so PRINCIPAL_ID is the only column here
     * that carries the NOT_NULL flag.
     */
    public static final IntColumn      DIR_CFG_ID              = new IntColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  READ_FLAG               = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  WRITE_FLAG              = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  DELETE_FLAG             = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  PERMISSION_FLAG         = new BooleanColumn(colCtr++, TABLE_VERSION);
    /**
     * The CHILD_INHERIT columns repeat the four flags above in the same order and take positions 6
     * to 9.
     */
    public static final BooleanColumn  CHILD_INHERIT_READ      = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  CHILD_INHERIT_WRITE     = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  CHILD_INHERIT_DELETE    = new BooleanColumn(colCtr++, TABLE_VERSION);
    public static final BooleanColumn  CHILD_INHERIT_PERMISSION = new BooleanColumn(colCtr++, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XY_ACL_CFG()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Returns a new instance on each call; the static columns are shared by all instances.
	return new XY_ACL_CFG();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_ACL_CFG.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
