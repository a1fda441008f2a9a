package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table for mapping external "principal ID" to internal "principal ID"<br><br>
 */
public class XYF_PRINCIPAL_LOOKUPS extends SmallTable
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
     * External identifier of the principal.
     * Type: PrincipalIdColumn<br><br>
     */
    public static final PrincipalIdColumn PRINCIPAL_ID           = new PrincipalIdColumn(SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * Internal "principal ID" that the principal is assigned internally, as opposed to the external identifier
     * Type: int<br><br>
     */
    public static final IntColumn INTERNAL_PRINCIPAL_ID    = new IntColumn        (SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);

    /**
     * The XYF_PRIN_LKUPS_U1 index metadata<br><br>
     */
    public static final Index XYF_PRIN_LKUPS_U1     = new Index(INTERNAL_PRINCIPAL_ID,Index.UNIQUE,TABLE_VERSION);

    /**
     * The XYF_PRIN_LKUPS_U2 index metadata<br><br>
     */
    public static final Index XYF_PRIN_LKUPS_U2     = new Index(PRINCIPAL_ID,Index.UNIQUE,TABLE_VERSION);

    /**
     * Primary key constraint to keep internal principal IDs unique and consistent.
     * Type: PrimaryKeyConstraint
     */
    public static final PrimaryKeyConstraint XYF_CACHED_PRNS_PK = new PrimaryKeyConstraint(XYF_PRIN_LKUPS_U1);

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_PRINCIPAL_LOOKUPS();}

    /**
     * Instances come only from getInstance, which builds a new object on every call. PRINCIPAL_ID
     * takes position 0 and INTERNAL_PRINCIPAL_ID takes 1, following declaration order. Each column
     * has its own unique index, so the mapping is one-to-one: no external id maps to two internal
     * ids, and no internal id is shared. The primary key is built on the internal id index, and
     * XYF_LOCKS references INTERNAL_PRINCIPAL_ID through it.
     */
    private XYF_PRINCIPAL_LOOKUPS(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_PRINCIPAL_LOOKUPS.java,v 42.2 2004/07/01 17:08:13 devthree Exp $");
}
