package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * This class represents a table named XYF_LOGS.  It defines all the columns, in addition to the indexes, primary key, reference keys, etc....<br><br>
 */
public class XYF_LOGS extends MediumTable
{

    /**
     * TABLE_VERSION represents the version in which this Table was created.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * colCtr counts the columns in this table.  Each new column takes the next position from this counter.
     */
    private static int colCtr = 0;

    /**
     * The path of the entity that was acted upon
     * Type: PathColumn<br><br>
     */
    public static final PathColumn FULL_PATH             = new PathColumn        (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * virtual server of the entity that was acted upon
     * Type: int<br><br>
     */
    public static final IntColumn VIRTUAL_SERVER       = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * The ID of the entity that was acted upon
     * Type: int<br><br>
     */
    public static final IntColumn VERSION_ID           = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * principal ID of the user who performed this action
     * Type: int<br><br>
     */
    public static final IntColumn ACCESSING_PRINCIPAL_ID   = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * String corresponding to ACL privilege or Java API call
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn ACTION               = new ShortAsciiColumn  (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * date and time when operation was completed
     * Type: TimestampColumn<br><br>
     */
    public static final TimestampColumn ACCESS_DATE           = new TimestampColumn   (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * Ip address of the accessor
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn IP_ADDRESS           = new ShortAsciiColumn  (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * size, in bytes, of the entity
     * Type: BigIntColumn<br><br>
     */
    public static final BigIntColumn FILE_SIZE             = new BigIntColumn      (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * principal ID of the owner of the file
     * Type: int<br><br>
     */
    public static final IntColumn OWNER_PRINCIPAL_ID   = new IntColumn         (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * Extra information about the action
     * Type: LongAsciiColumn<br><br>
     */
    public static final LongAsciiColumn EXTRA_INFO           = new LongAsciiColumn      (colCtr++,TABLE_VERSION);


    /**
     * The XYF_LOGS_N1 index metadata<br><br>
     */
    public static final Index XYF_LOGS_N1 = new Index(new Column[] {FULL_PATH,VIRTUAL_SERVER,VERSION_ID},Index.NOT_UNIQUE,TABLE_VERSION);

    /**
     * The XYF_LOGS_N2 index metadata<br><br>
     */
    public static final Index XYF_LOGS_N2 = new Index(ACCESS_DATE,Index.NOT_UNIQUE,TABLE_VERSION);

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_LOGS();}

    /**
     * Instances come only from getInstance, which builds a new object on every call. Positions
     * follow declaration order: FULL_PATH 0, VIRTUAL_SERVER 1, VERSION_ID 2,
     * ACCESSING_PRINCIPAL_ID 3, ACTION 4, ACCESS_DATE 5, IP_ADDRESS 6, FILE_SIZE 7,
     * OWNER_PRINCIPAL_ID 8, EXTRA_INFO 9. Inserting a column anywhere but the end renumbers the
     * ones after it. Every column except EXTRA_INFO is NOT_NULL, so each row needs all nine
     * values. This class declares no primary key and no reference constraint, and both indexes are
     * NOT_UNIQUE. As a result, the same action on the same path at the same time is stored as
     * separate rows. XYF_LOGS_N1 orders FULL_PATH before VIRTUAL_SERVER and VERSION_ID.
     */
    private XYF_LOGS(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_LOGS.java,v 42.2 2004/07/01 17:08:13 devthree Exp $");
}
