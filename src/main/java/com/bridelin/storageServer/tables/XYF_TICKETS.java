/*
 * Declares the XYF_TICKETS table schema as static column, index and constraint objects, tagged
 * with TABLE_VERSION 4.1.0, for the dbAbstract classes. Columns take positions from colCtr in
 * declaration order. The unique index on TICKET_ID becomes the primary key. OWNER_PRINCIPAL_ID
 * references XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, and both flag columns get a
 * BooleanConstraint. The constructor is private, so instances come only from getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.BooleanConstraint;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.ValueConstraint;

public class XYF_TICKETS extends MediumTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * Shared counter that gives each column its position: TICKET_ID gets 0, TARGET_SERVER gets 1,
    * and so on up to VISITS_USED at 8. It must be declared above the columns, since static fields
    * initialize in textual order. Inserting or reordering a column shifts every later position.
    */
   private static int colCtr = 0;
    public static final AsciiColumn    TICKET_ID               = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      TARGET_SERVER           = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn     TARGET_PATH             = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      OWNER_PRINCIPAL_ID      = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BooleanColumn  READ_FLAG               = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BooleanColumn  WRITE_FLAG              = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final TimestampColumn EXPIRATION             = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      VISITS_VALID            = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn      VISITS_USED             = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
//Indexes
    public static final Index XYF_TICKETS_U1 = new Index(TICKET_ID, Index.UNIQUE, TABLE_VERSION);
    /**
     * Column order follows the array: TARGET_SERVER, then TARGET_PATH, then OWNER_PRINCIPAL_ID;
     * reordering the array changes the index definition.
     */
    public static final Index XYF_TICKETS_N1 = new Index(new Column[]{TARGET_SERVER,TARGET_PATH,OWNER_PRINCIPAL_ID}, Index.NOT_UNIQUE, TABLE_VERSION);
//Primary Key
    public static final PrimaryKeyConstraint XYF_TICKETS_PK = new PrimaryKeyConstraint(XYF_TICKETS_U1);
//Foreign Keys
public static final ReferenceKeyConstraint XYF_TICKETS_FK1 = new ReferenceKeyConstraint(OWNER_PRINCIPAL_ID, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);
//Values
public static final ValueConstraint XYF_TICKETS_C1 = new BooleanConstraint(READ_FLAG);
/**
 * Applies to WRITE_FLAG the same BooleanConstraint that C1 applies to READ_FLAG.
 */
public static final ValueConstraint XYF_TICKETS_C2 = new BooleanConstraint(WRITE_FLAG);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XYF_TICKETS()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Builds a fresh object on every call rather than reusing one; the columns and constraints are
	// static, so every instance shares them.
	return new XYF_TICKETS();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_TICKETS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
