package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * No key or unique index is declared here. XYF_SUBS_N1 leads with FILE_ID, then EVENT_TYPE, so it
 * serves lookups by file alone or by file and event type.
 */
public class XYF_SUBSCRIPTIONS extends MediumTable
{
//Members
    public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
   /**
    * Positions run 0 to 7 in declaration order, SUBSCRIPTION_ID first and EXPIRATION_DATE last.
    * Reordering the fields changes every later position.
    */
   private static int colCtr = 0;
    public static final IntColumn      SUBSCRIPTION_ID               = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Id of the subscription
    public static final IntColumn      SUBSCRIPTION_GROUP            = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Id of a group of subscriptions
    public static final IntColumn      SUBSCRIBER                    = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Id of the subscribing user
    public static final IntColumn      FILE_ID                       = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Id of the subscribed file
    /**
     * Second column of XYF_SUBS_N1, so changing or removing it also changes that index.
     */
    public static final ShortAsciiColumn  EVENT_TYPE                    = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Types of events of this subscription
    public static final ShortAsciiColumn  DELIVERY_TYPE                 = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Ways this subscription is delivered
    public static final ShortAsciiColumn  AGGREGATION_TYPE              = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION); //Types of aggregation for this subscription
    /**
     * The only column here built without NOT_NULL, so a subscription row need not carry an
     * expiration date.
     */
    public static final TimestampColumn EXPIRATION_DATE               = new TimestampColumn(colCtr++, TABLE_VERSION); //Date when this subscription expires
//Indexes
    public static final Index XYF_SUBS_N1 = new Index(FILE_ID, EVENT_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);

//Constructors
    /**
     * Private constructor; instances are obtained through <code>getInstance()</code>
     */
    private XYF_SUBSCRIPTIONS()
    {
    }

    /********************************************************
     * Returns a new instance of this <code>SqlTable</code>
     ********************************************************/
    public static SqlTable getInstance(){
	// Each call builds a new object; the column and index definitions stay static and shared.
	return new XYF_SUBSCRIPTIONS();
    }

    //Registers this class's revision with the version cache
    private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/tables/XYF_SUBSCRIPTIONS.java,v 42.2 2004/07/01 17:08:13 devuser Exp $");
} //End of table class
