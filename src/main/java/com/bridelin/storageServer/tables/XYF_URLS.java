package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * A path on a virtual server appears at most once (XYF_URLS_U1, which also backs the primary key).
 * FILE_ID must exist in XYF_FILES through XYF_URLS_FK1.
 */
public class XYF_URLS extends LargeTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * Positions run 0 to 5 in declaration order, FULL_PATH 0 through PATH_ID 5.
    */
   private static int colCtr = 0;
    public static final PathColumn     FULL_PATH               = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION); //The full_path to the file
    public static final IntColumn      VIRTUAL_SERVER          = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //The ID of the virtual server for the path
    public static final IntColumn      FILE_ID                 = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Id of the file
    public static final PathColumn     FILE_NAME               = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION); //The name of the file
    /**
     * Built without NOT_NULL so a row with no parent can store null. Its index is not unique
     * because many children share one parent.
     */
    public static final IntColumn      PARENT_ID               = new IntColumn(colCtr++, TABLE_VERSION); //The file Id of the files parent or null if no parent exists
    public static final IntColumn      PATH_ID                 = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
//Indexes
    public static final Index XYF_URLS_U1 = new Index(new Column[]{FULL_PATH,VIRTUAL_SERVER}, Index.UNIQUE, true, TABLE_VERSION);
    /**
     * Unique, so a file has at most one row here, and a second path for the same FILE_ID is
     * rejected.
     */
    public static final Index XYF_URLS_U2 = new Index(FILE_ID, Index.UNIQUE, TABLE_VERSION);
    /**
     * PATH_ID must also be distinct across all rows.
     */
    public static final Index XYF_URLS_U3 = new Index(PATH_ID, Index.UNIQUE, TABLE_VERSION);
    public static final Index XYF_URLS_N1 = new Index(PARENT_ID, Index.NOT_UNIQUE, TABLE_VERSION);
//Primary Key
    public static final PrimaryKeyConstraint XYF_URLS_PK1 = new PrimaryKeyConstraint(XYF_URLS_U1);
//Foreign Keys
public static final ReferenceKeyConstraint XYF_URLS_FK1 = new ReferenceKeyConstraint(FILE_ID, XYF_FILES.getInstance(), XYF_FILES.FILE_ID);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XYF_URLS()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a new object; the column, index and key definitions are static and shared.
	return new XYF_URLS();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_URLS.java,v 42.3 2005/04/12 20:48:48 devuser2 Exp $");
} //End of table class
