/*
 * Declares the notification table's schema at table version 4.1.0 as static column and index
 * descriptors, and offers a factory that builds table objects. Each column takes its position from
 * the shared colCtr counter as the static initializers run top to bottom, so the order of the
 * column declarations fixes each column's index. The four indexes come after all the columns they
 * reference. The private constructor means other code can only get a table through getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Bridelin WFS database table representing notifications
 *
 */ 
public class XY_NOTIFICATIONS extends MediumTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Starts at zero and is post-incremented once per column, so NOTIFICATION_ID gets 0,
     * EVENT_DATE 1, and so on up to BEING_HELD_BY at 20. Inserting a column in the middle shifts
     * every index after it.
     */
    private static int colCtr = 0;

    /**
     * Columns built with NOT_NULL are the required ones. The ones built with only the counter and
     * version, such as SUBSCRIBER_DISPLAY_NAME or PREVIOUS_ATTEMPT, omit that flag.
     */
    public static final IntColumn NOTIFICATION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final TimestampColumn EVENT_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PrincipalIdColumn SUBSCRIBER_PRINCIPAL_ID = new PrincipalIdColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final UTF8Column SUBSCRIBER_DISPLAY_NAME = new UTF8Column(colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn SUBSCRIBER_LANGUAGE_CODE = new ShortAsciiColumn(colCtr++, TABLE_VERSION);
    public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn FULL_PATH = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn EVENT_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn DELIVERY_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final LongUTF8Column DELIVERY_URL = new LongUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn AGGREGATION_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn STATE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn FAILURES = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final UTF8Column USER_DISPLAY_NAME = new UTF8Column(colCtr++, TABLE_VERSION);    
    /**
     * The first detail argument is a LongUTF8Column, while arguments one to three use the plain
     * UTF8Column type.
     */
    public static final LongUTF8Column DETAILS_ARG0 = new LongUTF8Column(colCtr++, TABLE_VERSION);
    public static final UTF8Column DETAILS_ARG1 = new UTF8Column(colCtr++, TABLE_VERSION);
    public static final UTF8Column DETAILS_ARG2 = new UTF8Column(colCtr++, TABLE_VERSION);
    public static final UTF8Column DETAILS_ARG3 = new UTF8Column(colCtr++, TABLE_VERSION);
    public static final TimestampColumn PREVIOUS_ATTEMPT = new TimestampColumn(colCtr++, TABLE_VERSION);
    public static final TimestampColumn NOTIFICATION_DATE = new TimestampColumn(colCtr++, TABLE_VERSION);    
    public static final IntColumn BEING_HELD_BY = new IntColumn(colCtr++, TABLE_VERSION);
    
    /**
     * This is a composite index, ordered NOTIFICATION_DATE first and then AGGREGATION_TYPE.
     */
    public static final Index XY_NOTICES_N1 = new Index(NOTIFICATION_DATE, AGGREGATION_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XY_NOTICES_N2 = new Index(BEING_HELD_BY, Index.NOT_UNIQUE, TABLE_VERSION);
    /**
     * NOTIFICATION_ID is indexed as NOT_UNIQUE, so this index does not reject rows that repeat an
     * id.
     */
    public static final Index XY_NOTICES_N3 = new Index(NOTIFICATION_ID, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XY_NOTICES_N4 = new Index(AGGREGATION_TYPE, SUBSCRIBER_PRINCIPAL_ID, Index.NOT_UNIQUE, TABLE_VERSION);
    
    private XY_NOTIFICATIONS()
        {
        super();
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Builds a fresh table object on every call.
        return new XY_NOTIFICATIONS();
        }
    
    /**
     * Static initializers run in textual order, so this addClass call runs after every column and
     * index field above has been built.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_NOTIFICATIONS.java,v 42.2 2004/07/01 17:08:12 devuser Exp $");
    }
