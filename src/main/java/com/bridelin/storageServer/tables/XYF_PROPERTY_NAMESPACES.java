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
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * This class represents a table named XYF_PROPERTY_NAMESPACES.  It defines all the columns, in addition to the indexes, primary key, reference keys, etc....<br><br>
 */
public class XYF_PROPERTY_NAMESPACES extends MediumTable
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
     * The foreign key to match up with primary key XYF_FILES.FILE_ID
     * Type: int<br><br>
     */
    public static final IntColumn FILE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The id of the property definition
     * Type: int<br><br>
     */
    public static final IntColumn PROPERTY_DEFINITION_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 12));

    /**
     * The id of the namespace
     * Type: int<br><br>
     */
    public static final IntColumn NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Old column for property names
     * Type: PathColumn<br><br>
     * @deprecated
     */
    public static final PathColumn PROPERTY_NAME = new PathColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * Old column for namespace IDs
     * Type: int
     * @deprecated
     */
    public static final IntColumn PROPERTY_NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The XYF_PROP_NSPACE_U1 index metadata<br><br>
     */
    public static final Index XYF_PROP_NSPACE_U1 = new Index(new Column[] {FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID},
                                                             Index.UNIQUE, new DbVersion(4,2,12));

    /**
     * The old unique index on the property name and namespace columns
     */
    public static final Index XYF_PROP_NSPACE_U1$1 = new Index(new Column[] {FILE_ID, PROPERTY_NAME, PROPERTY_NAMESPACE_ID, NAMESPACE_ID},
                                                             Index.UNIQUE, new DbVersion(4,1,0,4,2,12));

    /**
     * The primary key constraint on XYF_PROPERTY_NAMESPACES<br><br>
     */
    public static final PrimaryKeyConstraint XYF_PROP_NSPACE_PK1 = new PrimaryKeyConstraint(XYF_PROP_NSPACE_U1);

    /**
     * This refers back to XYF_PROPERTY_NAMESPACES as a foreign key constraint on XYF_FILES
     * Type: ReferenceKeyConstraint for FILE_ID to XYF_FILES.FILE_ID
     */
    public static final ReferenceKeyConstraint XYF_PROP_NSPACE_FK1 = new ReferenceKeyConstraint(FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID);

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_PROPERTY_NAMESPACES();}

    /**
     * Instances come only from getInstance, which builds a new object on every call. Positions
     * follow declaration order, not the DbVersion passed: FILE_ID 0, PROPERTY_DEFINITION_ID 1,
     * NAMESPACE_ID 2, PROPERTY_NAME 3, PROPERTY_NAMESPACE_ID 4. PROPERTY_DEFINITION_ID was built
     * with 4, 2, 12 and still sits ahead of NAMESPACE_ID from TABLE_VERSION. All five columns are
     * NOT_NULL. The primary key rests on XYF_PROP_NSPACE_U1, which allows one row per FILE_ID,
     * PROPERTY_DEFINITION_ID and NAMESPACE_ID. The deprecated index XYF_PROP_NSPACE_U1$1 is built
     * on the deprecated name columns and carries the same six-part DbVersion as those columns. The
     * index fields must stay below the columns they list, because Java rejects a forward reference
     * to a static field by simple name.
     */
    private XYF_PROPERTY_NAMESPACES(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_PROPERTY_NAMESPACES.java,v 42.4 2004/06/30 20:09:31 devthree Exp $");
}
