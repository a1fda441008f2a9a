package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Bridelin WFS database table representing property definitions.
 *
 */
public class XY_PROPERTY_DEFINITIONS extends MediumTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 2, 12);
    
    /**
     * Columns take positions in declaration order, from ID at 0 to COLUMN_INDEX at 9. Every column
     * except COLUMN_INDEX is NOT_NULL.
     */
    private static int colCtr = 0;
    
    /**
    * Column containing the id of the property definition.
    */
    public static final IntColumn ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the id of the namespace this metadata property definition belongs to.
    */
    public static final IntColumn NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the name of this metadata property definition.
    */
    public static final PathColumn PROPERTY_NAME = new PathColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the datatype of this metadata property.
    */
    public static final IntColumn DATATYPE = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing whether or not this metadata property is versionable.
    */
    public static final BooleanColumn IS_VERSIONED = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing whether or not this metadata property is readable.
    */
    public static final BooleanColumn IS_READABLE = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing whether or not this metadata property is writeable.
    */
    public static final BooleanColumn IS_WRITEABLE = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing whether or not this metadata property is case sensitive.
    */
    public static final BooleanColumn CASE_SENSITIVE = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing whether or not this metadata property is indexed.
    */
    public static final BooleanColumn IS_INDEXED = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the column index that stores values for this metadata property.
    */
    public static final IntColumn COLUMN_INDEX = new IntColumn(colCtr++, TABLE_VERSION);
        
    public static final Index XY_PROP_DEF_U1 = new Index(ID, Index.UNIQUE, TABLE_VERSION);
    /**
     * A property name is unique only within its namespace, so the same name may be defined in two
     * namespaces.
     */
    public static final Index XY_PROP_DEF_U2 = new Index(NAMESPACE_ID, PROPERTY_NAME, Index.UNIQUE, TABLE_VERSION);
    
    /**
     * The primary key is built on the U1 index over ID, so it must be declared after that index.
     */
    public static final PrimaryKeyConstraint XY_NAMESPACES_PK = new PrimaryKeyConstraint(XY_PROP_DEF_U1);    
    
    private XY_PROPERTY_DEFINITIONS()
        {
        super();
        }

    /**
     * Return a new instance of an SqlTable
     */
    public static SqlTable getInstance()
        {
        // Each call builds a new table object.
        return new XY_PROPERTY_DEFINITIONS();
        }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_PROPERTY_DEFINITIONS.java,v 42.3 2004/07/01 17:08:13 devuser Exp $");
    }
