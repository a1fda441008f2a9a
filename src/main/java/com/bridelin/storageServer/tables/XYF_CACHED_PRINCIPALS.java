/*
 * Declares a table pairing PRINCIPAL_ID with ALT_PRINCIPAL_ID, plus a nullable DIGEST. A unique
 * index covers the id pair and includes DIGEST, and the primary key is built from that index, so
 * the index must be declared first. The columns take positions 0 to 2 in declaration order.
 */
package com.bridelin.storageServer.tables;

/**
 *
 * XYF_CACHED_PRINCIPALS maps principal ids to alternate principal ids.
 * 
 * @version $Revision: 42.2 $
 */
public class XYF_CACHED_PRINCIPALS extends com.bridelin.common.dbAbstract.MediumTable {
    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    private static int colCtr = 0;
    public static final com.bridelin.common.dbAbstract.IntColumn PRINCIPAL_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.IntColumn ALT_PRINCIPAL_ID = new com.bridelin.common.dbAbstract.IntColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL,colCtr++,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.AsciiColumn DIGEST = new com.bridelin.common.dbAbstract.AsciiColumn(colCtr++,TABLE_VERSION);
    /**
     * Key columns follow array order, with PRINCIPAL_ID first. DIGEST is passed through
     * IndexIncludeColumns, separately from the key column array.
     */
    public static final com.bridelin.common.dbAbstract.Index XYF_CACHED_PRNS_U1 = new com.bridelin.common.dbAbstract.Index(new com.bridelin.common.dbAbstract.Column[] {PRINCIPAL_ID,ALT_PRINCIPAL_ID},new com.bridelin.common.dbAbstract.IndexIncludeColumns(DIGEST),com.bridelin.common.dbAbstract.Index.UNIQUE,TABLE_VERSION);
    public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XYF_CACHED_PRNS_PK = new com.bridelin.common.dbAbstract.PrimaryKeyConstraint(XYF_CACHED_PRNS_U1);

    private XYF_CACHED_PRINCIPALS() {}

    static {
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_CACHED_PRINCIPALS.java,v 42.2 2004/07/01 17:08:13 devone Exp $");
    }
    private static final String RCSVersion;

    /**
     * Returns a new instance on each call.
     */
    public static com.bridelin.common.dbAbstract.SqlTable getInstance() {
        return new XYF_CACHED_PRINCIPALS();
    }

}
