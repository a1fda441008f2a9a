/*
 * Names the columns of XYF_SUBSCRIPTIONS as shared static descriptors, typed by SQL kind.
 * SubscriptionManagerSql uses them in two ways. They serve as the column sources for its insertion
 * and selection lists. They are also used directly to bind values at explicit statement positions
 * and to build WHERE conditions such as equals, isNull and gt.
 */
package com.bridelin.storageServer.notification.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.notification.sqlUtil.SqlIntInfo;
import com.bridelin.storageServer.notification.sqlUtil.SqlStringInfo;
import com.bridelin.storageServer.notification.sqlUtil.SqlTimestampInfo;

/**
 * Column information for the XYF_SUBSCRIPTIONS table.
 */
public class XYF_SUBSCRIPTIONS {
	public final static SqlIntInfo SUBSCRIPTION_ID =
									new SqlIntInfo("SUBSCRIPTION_ID");
	public final static SqlIntInfo SUBSCRIPTION_GROUP =
									new SqlIntInfo("SUBSCRIPTION_GROUP");
	public final static SqlIntInfo SUBSCRIBER = new SqlIntInfo("SUBSCRIBER");
	public final static SqlIntInfo FILE_ID = new SqlIntInfo("FILE_ID");
	public final static SqlStringInfo EVENT_TYPE =
									new SqlStringInfo("EVENT_TYPE");
	public final static SqlStringInfo DELIVERY_TYPE =
									new SqlStringInfo("DELIVERY_TYPE");
	public final static SqlStringInfo AGGREGATION_TYPE =
									new SqlStringInfo("AGGREGATION_TYPE");
	/**
	 * The find queries treat a null value in this column as a subscription that never expires.
	 */
	public final static SqlTimestampInfo EXPIRATION_DATE =
									new SqlTimestampInfo("EXPIRATION_DATE");

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/XYF_SUBSCRIPTIONS.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
}
