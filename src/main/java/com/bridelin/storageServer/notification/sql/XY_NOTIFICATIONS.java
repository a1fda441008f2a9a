package com.bridelin.storageServer.notification.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.notification.sqlUtil.SqlIntInfo;
import com.bridelin.storageServer.notification.sqlUtil.SqlStringInfo;
import com.bridelin.storageServer.notification.sqlUtil.SqlTimestampInfo;
import com.bridelin.storageServer.notification.sqlUtil.SqlUTF8StringInfo;

/**
 * Column descriptors for the XY_NOTIFICATIONS table. Each string is written verbatim into
 * generated SQL as the column name, so it must match the table column exactly. The Info class
 * fixes how values are bound and read: UTF8 columns use setUTF8String and getUTF8String, plain
 * string columns use setString and getString.
 */
public class XY_NOTIFICATIONS
{

	// unique ID for this notification
	public static final SqlIntInfo				NOTIFICATION_ID						= new SqlIntInfo("NOTIFICATION_ID");
	/**
	 * Bound and read as a java.sql.Timestamp; a condition value for this column must be a
	 * Timestamp or the cast in set throws.
	 */
	public static final SqlTimestampInfo	EVENT_DATE								= new SqlTimestampInfo("EVENT_DATE");
	// PRINCIPAL_ID of the user to be notified
	public static final SqlUTF8StringInfo	SUBSCRIBER_PRINCIPAL_ID		= new SqlUTF8StringInfo("SUBSCRIBER_PRINCIPAL_ID");
	// the displayed name of the user to be notified
	public static final SqlUTF8StringInfo	SUBSCRIBER_DISPLAY_NAME		= new SqlUTF8StringInfo("SUBSCRIBER_DISPLAY_NAME");
	// language code of the user to be notified
	public static final SqlStringInfo			SUBSCRIBER_LANGUAGE_CODE	= new SqlStringInfo("SUBSCRIBER_LANGUAGE_CODE");
	// the VIRTUAL_SERVER on which the object's path resides
	public static final SqlIntInfo				VIRTUAL_SERVER						= new SqlIntInfo("VIRTUAL_SERVER");
	// path of the object being notified on
	public static final SqlUTF8StringInfo	FULL_PATH									= new SqlUTF8StringInfo("FULL_PATH");
	// type of event being notified on
	public static final SqlStringInfo			EVENT_TYPE								= new SqlStringInfo("EVENT_TYPE");
	// how the message should be delivered
	public static final SqlStringInfo			DELIVERY_TYPE							= new SqlStringInfo("DELIVERY_TYPE");
	// where to deliver the notification
	public static final SqlUTF8StringInfo	DELIVERY_URL							= new SqlUTF8StringInfo("DELIVERY_URL");
	// how to aggregate different events for delivery
	public static final SqlStringInfo			AGGREGATION_TYPE					= new SqlStringInfo("AGGREGATION_TYPE");
	// state of the notification
	public static final SqlStringInfo			STATE											= new SqlStringInfo("STATE");
	// number of failed notification attempts
	public static final SqlIntInfo				FAILURES									= new SqlIntInfo("FAILURES");
	// displayed name of the user making the change
	public static final SqlUTF8StringInfo	USER_DISPLAY_NAME					= new SqlUTF8StringInfo("USER_DISPLAY_NAME");
	// details of the event, specific to the event type
	public static final SqlUTF8StringInfo	DETAILS_ARG0							= new SqlUTF8StringInfo("DETAILS_ARG0");
	/**
	 * Bound as UTF-8 strings like DETAILS_ARG0; what each argument holds depends on the event
	 * type.
	 */
	public static final SqlUTF8StringInfo	DETAILS_ARG1							= new SqlUTF8StringInfo("DETAILS_ARG1");
	public static final SqlUTF8StringInfo	DETAILS_ARG2							= new SqlUTF8StringInfo("DETAILS_ARG2");
	public static final SqlUTF8StringInfo	DETAILS_ARG3							= new SqlUTF8StringInfo("DETAILS_ARG3");
	// timestamp of the previous processing attempt
	public static final SqlTimestampInfo	PREVIOUS_ATTEMPT					= new SqlTimestampInfo("PREVIOUS_ATTEMPT");

	public static final SqlTimestampInfo	NOTIFICATION_DATE					= new SqlTimestampInfo("NOTIFICATION_DATE");
	public static final SqlIntInfo				BEING_HELD_BY							= new SqlIntInfo("BEING_HELD_BY");

	private static final String										RCSVersion								= ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/XY_NOTIFICATIONS.java,v 42.1 2004/08/12 22:29:23 devuser Exp $");

}
