package com.bridelin.storageServer.tables;

/** 
* Table UPGRADE_RESTART this table contains a list of steps which have successfully completed, 
* this way the DBS Upgrade program know where to begin when re-started.
* @version $Revision: 1.3 $
*/
public class UPGRADE_RESTART extends com.bridelin.common.dbAbstract.TinyTable {

	/**
	 * Unlike the other tables, this one has a public constructor, and each instance carries its
	 * own name. The column definitions below are static and are the same whatever the name.
	 */
	public UPGRADE_RESTART(String l_name) {
		super();
		this.m_name = l_name;
	}

	public String getName() {
		return this.m_name;
	}

    public static final com.bridelin.common.dbAbstract.DbVersion TABLE_VERSION = new com.bridelin.common.dbAbstract.DbVersion(4,1,0);
    private static int colCtr = 0;
    /**
     * STEP is the only column and it cannot be null. It has no index, so a step may be recorded
     * more than once.
     */
    public static final com.bridelin.common.dbAbstract.AsciiColumn STEP = new com.bridelin.common.dbAbstract.AsciiColumn(com.bridelin.common.dbAbstract.SqlTable.NOT_NULL, 
        colCtr++, TABLE_VERSION);

    private String m_name;

    static {
        RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/UPGRADE_RESTART.java,v 1.3 2004/07/01 17:08:13 devone Exp $");
    }
    private static final String RCSVersion;


}
