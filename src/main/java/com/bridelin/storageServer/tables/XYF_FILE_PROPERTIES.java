package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * This class represents a table named XYF_FILE_PROPERTIES.  It defines all the columns, in addition to the indexes, primary key, reference keys, etc....<br><br>
 */
public class XYF_FILE_PROPERTIES extends MediumTable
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
    public static final IntColumn FILE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 1, 0));

    /**
     * The version number of the file
     * Type: int<br><br>
     */
    public static final IntColumn VERSION_NUMBER = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 12));

    /**
     * The id of the property definition
     * Type: int<br><br>
     */
    public static final IntColumn PROPERTY_DEFINITION_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 12));

    /**
     * The position of a single value in a multi-valued property.
     * Type: int<br><br>
     */
    public static final IntColumn VALUE_POSITION = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 12));

    /**
     * The short string value of the property
     * Type: PathColumn<br><br>
     */
    public static final PathColumn SHORT_STRING_VALUE = new PathColumn(colCtr++, new DbVersion(4, 2, 27));

    /**
     * The numeric value of the property
     * Type: BigIntColumn<br><br>
     */
    public static final BigIntColumn NUMBER_VALUE = new BigIntColumn(colCtr++, new DbVersion(4, 2, 12));

    /**
     * The date value of the property
     * Type: TimestampColumn<br><br>
     */
    public static final TimestampColumn DATE_VALUE = new TimestampColumn(colCtr++, new DbVersion(4, 2, 12));

    /**
     * The long string value of the property
     * Type: LongUTF8Column<br><br>
     */
    public static final LongUTF8Column STRING_VALUE = new LongUTF8Column(colCtr++, new DbVersion(4, 2, 12));

    /**
     * The language code used in this value
     * Type: ShortAsciiColumn<br><br>
     */
    public static final ShortAsciiColumn VALUE_LANG = new ShortAsciiColumn(colCtr++, new DbVersion(4, 2, 12));

    /**
     * The older version id column
     * Type: int<br><br>
     * @deprecated
     */
    public static final IntColumn VERSION_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The older property name
     * Type: PathColumn<br><br>
     * @deprecated
     */
    public static final PathColumn PROPERTY_NAME = new PathColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The older property namespace for PROPERTY_NAME
     * Type: int<br><br>
     * @deprecated
     */
    public static final IntColumn PROPERTY_NAMESPACE_ID = new IntColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The older property value for PROPERTY_NAME
     * Type: LongUTF8Column<br><br>
     * @deprecated
     */
    public static final LongUTF8Column PROPERTY_VALUE = new LongUTF8Column(colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The deprecated flag to indicate if a property's value contains xml
     * Type: BooleanColumn<br><br>
     * @deprecated
     */
    public static final BooleanColumn IS_VALUE_XML = new BooleanColumn(SqlTable.NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * The older xml language definer
     * Type: ShortAsciiColumn<br><br>
     * @deprecated
     */
    public static final ShortAsciiColumn XML_LANG = new ShortAsciiColumn(colCtr++, new DbVersion(4,1,0,4,2,12));

    /**
     * Index XYF_FILE_PROPS_U1 on table XYF_FILE_PROPERTIES<br><br>
     * A Unique Index on FILE_ID , VERSION_NUMBER , PROPERTY_DEFINITION_ID , VALUE_POSITION <br><br>
     */
    public static final Index XYF_FILE_PROPS_U1 = new Index(new Column[] {FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION},
                                                            Index.UNIQUE, new DbVersion(4,2,12));

    /**
     * The XYF_FILE_PROPS_N1 index metadata<br><br>
     */
    public static final Index XYF_FILE_PROPS_N1 = new Index(new Column[] {PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE},
                                                            Index.NOT_UNIQUE, new DbVersion(4,2,27));

    /**
     * The XYF_FILE_PROPS_N2 index metadata<br><br>
     */
    public static final Index XYF_FILE_PROPS_N2 = new Index(new Column[] {PROPERTY_DEFINITION_ID, NUMBER_VALUE},
                                                            Index.NOT_UNIQUE, new DbVersion(4,2,33));

    /**
     * The XYF_FILE_PROPS_N3 index metadata<br><br>
     */
    public static final Index XYF_FILE_PROPS_N3 = new Index(new Column[] {PROPERTY_DEFINITION_ID, DATE_VALUE},
                                                            Index.NOT_UNIQUE, new DbVersion(4,2,33));

    /**
     * The primary key constraint on XYF_FILE_PROPERTIES<br><br>
     */
    public static final PrimaryKeyConstraint XYF_FILE_PROPS_PK1 = new PrimaryKeyConstraint(XYF_FILE_PROPS_U1);

    /**
     * Foreign key constraint from FILE_ID to XYF_FILES.FILE_ID<br><br>
     */
    public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK1 = new ReferenceKeyConstraint(FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID);

    /**
     * The older unique index on the version id and property name and namespace<br><br>
     * @deprecated
     */
    public static final Index XYF_FILE_PROPS_U1$1 = new Index(new Column[] {FILE_ID, VERSION_ID, PROPERTY_NAME, PROPERTY_NAMESPACE_ID},
                                                            Index.UNIQUE, new DbVersion(4,1,0,4,2,12));

    /**
     * Returns a new instance of this table.<br><br>
     *
     * @return SqlTable a new instance of this table
     */
    public static SqlTable getInstance(){return new XYF_FILE_PROPERTIES();}

    private XYF_FILE_PROPERTIES(){}


    /**
     * Used to track version number of this data object.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_FILE_PROPERTIES.java,v 42.7 2004/09/28 19:20:52 devone Exp $");
}
