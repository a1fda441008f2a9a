package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

/**
* This table keeps all the custom timezones that are corrected for daylight savings time
*/
public class XY_TIMEZONES extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    /**
     * Returns a new instance on every call.
     */
    public static SqlTable getInstance()
    {
        return new XY_TIMEZONES();
    }

    private XY_TIMEZONES()
    {
    }

    /**
     * Indices follow declaration order, from TIMEZONE_ID at 0 to END_TIME at 16, which makes 17
     * columns. Adding a column in the middle shifts every later index. RAW_OFFSET, USES_DST and
     * the start and end fields have no NOT_NULL, so a row may leave them null.
     */
    private static int colCtr = 0;

    /**
    * Timezone id, PRIMARY KEY
    */
    public static final ShortAsciiColumn TIMEZONE_ID = new ShortAsciiColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
     * The two dates and the two principal columns are all NOT_NULL. They must be set on insert and
     * can never be cleared.
     */
    public static final TimestampColumn CREATION_DATE = new TimestampColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final PrincipalIdColumn CREATED_BY = new PrincipalIdColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final PrincipalIdColumn LAST_UPDATED_BY = new PrincipalIdColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
    * Whether the name of the timezone is built-in
    */
    public static final BooleanColumn JAVA_BUILT_IN = new BooleanColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
    * Java version
    */
    public static final ShortAsciiColumn JAVA_VERSION = new ShortAsciiColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
    * Raw offset
    */
    public static final IntColumn RAW_OFFSET = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Whether daylight savings time is used
    */
    public static final BooleanColumn USES_DST = new BooleanColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time start month  
    */
    public static final IntColumn START_MONTH = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    *  Daylight savings time start day 
    */
    public static final IntColumn START_DAY = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time start day of the week 
    */
    public static final IntColumn START_DAY_WEEK = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time start time 
    */
    public static final IntColumn START_TIME = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time end month  
    */
    public static final IntColumn END_MONTH = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time end day  
    */
    public static final IntColumn END_DAY = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time end day of the week  
    */
    public static final IntColumn END_DAY_WEEK = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
    * Daylight savings time end time  
    */
    public static final IntColumn END_TIME = new IntColumn(
        colCtr++, TABLE_VERSION);

    /**
     * This unique index is what makes TIMEZONE_ID the key named in its comment: each id may appear
     * in only one row.
     */
    public static final Index XY_TIMEZONES_U1 = new Index(TIMEZONE_ID,
        Index.UNIQUE, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_TIMEZONES.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
}
