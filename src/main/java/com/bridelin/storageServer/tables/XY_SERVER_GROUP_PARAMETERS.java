/*
 * Describes a table of named parameter values per group, with GROUP_NAME, PARAMETER_NAME, an
 * OVERRIDEABLE flag and a VALUE. VALUE is the only column built without SqlTable.NOT_NULL.
 * Positions come from colCtr in declaration order, so GROUP_NAME is 0 and VALUE is 3.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
* The name-values for a paricular server group.
* 
*/
public class XY_SERVER_GROUP_PARAMETERS extends SmallTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        return new XY_SERVER_GROUP_PARAMETERS();
    }

    private XY_SERVER_GROUP_PARAMETERS()
    {
    }

    /**
     * Every column initializer below shares this counter, so moving one field changes the position
     * of every field declared after it.
     */
    private static int colCtr = 0;

    /**
    * Group name
    */
    public static final ShortAsciiColumn GROUP_NAME = new ShortAsciiColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * Parameter name
    */
    public static final AsciiColumn PARAMETER_NAME = new AsciiColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * For a parameter to be overrideable in virtual servers
    */
    public static final BooleanColumn OVERRIDEABLE = new BooleanColumn(
        SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * The value
    */
    public static final LongAsciiColumn VALUE = new LongAsciiColumn(
        colCtr++, TABLE_VERSION);

    /**
     * Only the pair has to be unique, not each column: rows ("timeout", "a") and ("timeout", "b")
     * can both exist, but a second ("timeout", "a") is refused. PARAMETER_NAME is listed first in
     * the pair.
     */
    public static final Index XY_SVR_GRP_PRMS_U1 = new Index(
        PARAMETER_NAME, GROUP_NAME, Index.UNIQUE, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_SERVER_GROUP_PARAMETERS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
}
