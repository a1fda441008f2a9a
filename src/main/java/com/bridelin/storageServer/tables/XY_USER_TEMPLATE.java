/*
 * Describes a six-column user template table in which only TEMPLATE_ID, NAME and DEFAULT_FLAG are
 * built with SqlTable.NOT_NULL, and no Index is declared. Text values use UTF8Column rather than
 * the ASCII column types used by the other tables.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 *  User Template.
 */
public class XY_USER_TEMPLATE extends TinyTable
{
	public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    /**
     * Builds a new instance on each call; because the constructor is private, this is the only way
     * to get one.
     */
    public static SqlTable getInstance()
    {
        return new XY_USER_TEMPLATE();
    }

    private XY_USER_TEMPLATE()
    {
    }

    /**
     * Each colCtr++ below takes the next position, so TEMPLATE_ID is 0 and DEFAULT_FLAG is 5;
     * inserting a column between them shifts every column after it.
     */
    private static int colCtr = 0;
    
    public static final IntColumn TEMPLATE_ID = new IntColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final UTF8Column NAME = new UTF8Column(SqlTable.NOT_NULL,
    		colCtr++, TABLE_VERSION);
    
    public static final UTF8Column DESCRIPTION = new UTF8Column(
    		colCtr++, TABLE_VERSION);

    public static final IntColumn ROOT_DIR_CFG = new IntColumn(
    		colCtr++, TABLE_VERSION);    

    public static final UTF8Column TRASH_PATH = new UTF8Column(
    		colCtr++, TABLE_VERSION);    

    public static final BooleanColumn DEFAULT_FLAG = new BooleanColumn(SqlTable.NOT_NULL,
    		colCtr++, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_USER_TEMPLATE.java,v 42.3 2004/07/01 17:08:13 devuser Exp $");
}
