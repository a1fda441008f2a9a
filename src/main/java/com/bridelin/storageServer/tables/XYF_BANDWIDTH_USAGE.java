/*
 * Describes a bandwidth usage table keyed by BANDWIDTH_ID, with ten non-null columns whose
 * positions come from colCtr in declaration order. It also has three unique indexes, and the
 * primary key is built from one of them. Several columns and indexes carry DbVersion values other
 * than TABLE_VERSION, so the table's elements do not all share one version. Because the primary
 * key is defined on an index object, that index must be initialized first, and the textual order
 * ensures this.
 */
package com.bridelin.storageServer.tables;

/**
* Table XYF_BANDWIDTH_USAGE 
* @version $Revision: 42.4 $
*/
public class XYF_BANDWIDTH_USAGE extends com.bridelin.common.dbAbstract.SmallTable
{
    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    private static int colCtr = 0;
    /**
     * Position 0. This column and DIRECTORY_VIRTUAL_SERVER use a three-part DbVersion different
     * from TABLE_VERSION, as do BANDWIDTH_QUOTA, BANDWIDTH_ID and the unique index on
     * BANDWIDTH_ID.
     */
    public static final com.bridelin.common.dbAbstract.PathColumn DIRECTORY = new com.bridelin.common.dbAbstract.PathColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4, 2, 6));
    public static final com.bridelin.common.dbAbstract.IntColumn DIRECTORY_VIRTUAL_SERVER = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4, 2, 6));
    /**
     * Declared with SqlTable.NOT_NULL, like every column in this class.
     */
    public static final com.bridelin.common.dbAbstract.TimestampColumn PERIOD_START = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.BigIntColumn BYTES_THIS_PERIOD = new com.bridelin.common.dbAbstract.BigIntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.TimestampColumn TOTAL_START = new com.bridelin.common.dbAbstract.TimestampColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.BigIntColumn BYTES_TOTAL = new com.bridelin.common.dbAbstract.BigIntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.BigIntColumn BANDWIDTH_QUOTA = new com.bridelin.common.dbAbstract.BigIntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4, 2, 6));
    public static final com.bridelin.common.dbAbstract.DecimalColumn BANDWIDTH_ID = new com.bridelin.common.dbAbstract.DecimalColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4,2,6));
    /**
     * This pair takes positions 8 and 9, and both use the six-argument DbVersion form, the same
     * one given to the index XYF_BNDWDTH_USG_U1$1 built on them below.
     */
    public static final com.bridelin.common.dbAbstract.PathColumn ROOT_DIRECTORY = new com.bridelin.common.dbAbstract.PathColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4,1,0,4,2,6));
    public static final com.bridelin.common.dbAbstract.IntColumn ROOT_DIRECTORY_VIRTUAL_SERVER = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,new com.bridelin.common.dbAbstract.DbVersion(4,1,0,4,2,6));
    public static final com.bridelin.common.dbAbstract.Index XYF_BNDWDTH_USG_U1 = new com.bridelin.common.dbAbstract.Index(BANDWIDTH_ID,com.bridelin.common.dbAbstract.Index.UNIQUE,new com.bridelin.common.dbAbstract.DbVersion(4,2,6));
    /**
     * Unique over the DIRECTORY and DIRECTORY_VIRTUAL_SERVER pair, so a directory may appear only
     * once per virtual server. This index carries its own DbVersion, which differs from the
     * versions of the two columns it covers.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_BNDWDTH_USG_U2 = new com.bridelin.common.dbAbstract.Index(DIRECTORY,DIRECTORY_VIRTUAL_SERVER,com.bridelin.common.dbAbstract.Index.UNIQUE,new com.bridelin.common.dbAbstract.DbVersion(4,2,9));
    /**
     * Primary key taken from the unique index on BANDWIDTH_ID, which makes that column the table's
     * key. It needs XYF_BNDWDTH_USG_U1 to be initialized already, so it must stay below that
     * field.
     */
    public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XYF_BANDWIDTH_USAGE_PK = new com.bridelin.common.dbAbstract.PrimaryKeyConstraint(XYF_BNDWDTH_USG_U1);
    public static final com.bridelin.common.dbAbstract.Index XYF_BNDWDTH_USG_U1$1 = new com.bridelin.common.dbAbstract.Index(ROOT_DIRECTORY,ROOT_DIRECTORY_VIRTUAL_SERVER,com.bridelin.common.dbAbstract.Index.UNIQUE, new com.bridelin.common.dbAbstract.DbVersion(4,1,0,4,2,6));

    /***********************
    * PRIVATE CONSTRUCTOR
    ***********************/
    private XYF_BANDWIDTH_USAGE() {}

    static {
        // Assigns the blank final RCSVersion from ClassVersionCache.addClass during class
        // initialization.
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_BANDWIDTH_USAGE.java,v 42.4 2004/07/01 17:08:13 devone Exp $");
    }
    private static final String RCSVersion;

    /**
     * Returns a new instance on each call; with the constructor private, this is the only way to
     * obtain one.
     */
    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new XYF_BANDWIDTH_USAGE();
    }
}
