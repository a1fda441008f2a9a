package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Bridelin WFS database table representing the namespaces that metadata properties are grouped by.
 *
 */
public class XY_PROPERTY_NAMESPACES extends MediumTable
    {
    /**
     * The xml document versioning of this table.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 2, 21);
    /**
     * The three columns take positions 0 to 2 in declaration order, and all are NOT_NULL.
     */
    private static int colCtr = 0;
    
    /**
    * Column containing the file ID of the file that these namespace properties belong to.
    */
    public static final IntColumn FILE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the id of the metadata property definition for this property.
    */    
    public static final IntColumn PROPERTY_DEFINITION_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    /**
    * Column containing the id of the namespace the metadata property belongs to.
    */
    public static final IntColumn NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * The three columns are passed as an array. The triple is unique, so one file holds a given
     * definition at most once per namespace.
     */
    public static final Index XY_PROP_NSPACE_U1 = new Index(new Column[]{FILE_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID}, Index.UNIQUE, TABLE_VERSION);    
        
    private XY_PROPERTY_NAMESPACES()
        {
        super();
        }

    public static SqlTable getInstance()
        {
        // Each call builds a new table object.
        return new XY_PROPERTY_NAMESPACES();
        }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_PROPERTY_NAMESPACES.java,v 1.3 2004/07/01 17:08:12 devuser Exp $");
    }
