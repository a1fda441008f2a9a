/*
 * Describes a table of SMB/CIFS shares in which each row ties a share name to an integer virtual
 * server value and a directory path, with a comment column. Positions follow declaration order
 * through colCtr: SHARE_NAME 0, VIRTUAL_SERVER 1, DIRECTORY_NAME 2, SHARE_COMMENT 3. No Index is
 * declared for this table.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
* The list of SMB CIFS shares
*/
public class XY_SMB_SHARES extends TinyTable
{
    public static final DbVersion TABLE_VERSION  = new DbVersion(4,1,0);
    public static SqlTable getInstance()
    {
        return new XY_SMB_SHARES();
    }

    private XY_SMB_SHARES()
    {
    }

    private static int colCtr = 0;

    public static final AsciiColumn SHARE_NAME = new AsciiColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final IntColumn VIRTUAL_SERVER = new IntColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    public static final PathColumn DIRECTORY_NAME = new PathColumn(SqlTable.NOT_NULL,
        colCtr++, TABLE_VERSION);

    /**
     * This is the only column here created without SqlTable.NOT_NULL.
     */
    public static final AsciiColumn SHARE_COMMENT = new AsciiColumn(
        colCtr++, TABLE_VERSION);

    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XY_SMB_SHARES.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
}
