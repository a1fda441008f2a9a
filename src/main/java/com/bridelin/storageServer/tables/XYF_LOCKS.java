package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * This class represents a table named XYF_LOCKS.  It defines all the columns, in addition to the indexes, primary key, reference keys, etc....<br><br>
 */
public class XYF_LOCKS extends MediumTable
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
     * The ID passed out for this Lock
     * Type: int<br><br>
     */
    public static final IntColumn LOCK_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The principal ID of the user who locked the entity
     * Type: int<br><br>
     */
    public static final IntColumn LOCK_PRINCIPAL_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Creation date for the lock
     * Type: TimestampColumn<br><br>
     */
    public static final TimestampColumn CREATION_DATE = new TimestampColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Lock Type, as a string
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn LOCK_TYPE = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Expiration date for the lock
     * Type: TimestampColumn<br><br>
     */
    public static final TimestampColumn EXPIRATION_DATE = new TimestampColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Depth, as a string
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn DEPTH = new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The owner of the lock
     * Type: PathColumn<br><br>
     */
    public static final PathColumn OWNER = new PathColumn(colCtr++, TABLE_VERSION);

    /**
     * The target of the lock
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn LOCK_TARGET = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * The XYF_LOCKS_U1 index metadata<br><br>
     */
    public static final Index XYF_LOCKS_U1 = new Index(new Column[] {LOCK_ID, LOCK_PRINCIPAL_ID, EXPIRATION_DATE},
                                                       Index.UNIQUE, true, TABLE_VERSION);

    /**
     * The XYF_LOCKS_N1 index metadata<br><br>
     */
    public static final Index XYF_LOCKS_N1 = new Index(new Column[] {EXPIRATION_DATE},
                                                       Index.NOT_UNIQUE, new DbVersion(4,2,33));

    /**
     * This refers back to XYF_LOCKS as a primary key constraint on XYF_LOCKS<br><br>
     */
    public static final PrimaryKeyConstraint XYF_LOCKS_PK = new PrimaryKeyConstraint(XYF_LOCKS_U1);

    /**
     * Foreign key constraint to keep lock principal IDs consistent
     * Type: ReferenceKeyConstraint
     */
    public static final ReferenceKeyConstraint XYF_LOCKS_FK1 = new ReferenceKeyConstraint(LOCK_PRINCIPAL_ID, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_LOCKS();}

    /**
     * Instances come only from getInstance, which builds a new object on every call. Positions
     * follow declaration order because the static initializers run top to bottom: LOCK_ID 0,
     * LOCK_PRINCIPAL_ID 1, CREATION_DATE 2, LOCK_TYPE 3, EXPIRATION_DATE 4, DEPTH 5, OWNER 6,
     * LOCK_TARGET 7. Only OWNER and LOCK_TARGET are built without SqlTable.NOT_NULL. The primary
     * key rests on XYF_LOCKS_U1, which spans LOCK_ID, LOCK_PRINCIPAL_ID and EXPIRATION_DATE.
     * Because of that, this index alone does not reject two rows with the same LOCK_ID if the
     * principal or expiration differs. XYF_LOCKS_FK1 points LOCK_PRINCIPAL_ID at
     * XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, the internal id rather than the external one.
     * XYF_LOCKS_N1 indexes EXPIRATION_DATE on its own, apart from its third place in the key.
     */
    private XYF_LOCKS(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_LOCKS.java,v 42.4 2005/04/19 20:38:58 devtwo Exp $");
}
