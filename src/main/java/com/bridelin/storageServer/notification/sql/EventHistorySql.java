/*
 * Stores, claims and removes notification records in the XY_NOTIFICATIONS table over JDBC. The
 * nested SqlInsertion and SqlSelection subclasses each build a static SqlTypeVector from typed
 * column constants, and that vector sets the column list and the order of bound values in the
 * statements here. Rows are inserted by addNotification. The key queries list distinct keys of
 * unheld rows that are due and in a given state. getSortedNotifications claims rows for a holder
 * with an UPDATE and then selects everything that holder owns. Rows are later deleted by id,
 * subscriber or state, or released by unorphanNotifications, and every SQLException is rethrown
 * wrapped in an InternalException.
 */
package com.bridelin.storageServer.notification.sql;

import com.bridelin.common.BatchIndices;
import com.bridelin.common.BatchIndicesIterator;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.storageServer.notification.sqlUtil.SqlInsertion;
import com.bridelin.storageServer.notification.sqlUtil.SqlInt;
import com.bridelin.storageServer.notification.sqlUtil.SqlSelection;
import com.bridelin.storageServer.notification.sqlUtil.SqlString;
import com.bridelin.storageServer.notification.sqlUtil.SqlTimestamp;
import com.bridelin.storageServer.notification.sqlUtil.SqlTypeVector;
import com.bridelin.storageServer.notification.sqlUtil.SqlUTF8String;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EventHistorySql
{

	//--------------------------------------------------------------------------
	public static class NotificationSqlInsertion extends SqlInsertion
	{
	    /**
	     * Static initializers run in textual order, so this vector must be declared before the
	     * constants below, which are built with it; otherwise they would receive null.
	     */
	    private static final SqlTypeVector m_order=new SqlTypeVector();
	    /**
	     * Every instance returns the same static vector, so all NotificationSqlInsertion objects
	     * share one column order.
	     */
	    public SqlTypeVector getOrder() {
		return m_order;
	    }

	    /**
	     * Each constant is built with m_order in this order, and addNotification builds its column
	     * list and placeholders from that vector, so adding or reordering a constant changes the
	     * INSERT.
	     */
	    public static final SqlInt        NOTIFICATION_ID = new SqlInt( m_order, XY_NOTIFICATIONS.NOTIFICATION_ID);
	    public static final SqlTimestamp  EVENT_DATE      = new SqlTimestamp( m_order, XY_NOTIFICATIONS.EVENT_DATE);
	    public static final SqlUTF8String SUBSCRIBER_PRINCIPAL_ID = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID);
	    public static final SqlUTF8String SUBSCRIBER_DISPLAY_NAME = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_DISPLAY_NAME);
	    public static final SqlString     SUBSCRIBER_LANGUAGE_CODE= new SqlString( m_order, XY_NOTIFICATIONS.SUBSCRIBER_LANGUAGE_CODE);
	    public static final SqlInt        VIRTUAL_SERVER   = new SqlInt( m_order, XY_NOTIFICATIONS.VIRTUAL_SERVER);
	    public static final SqlUTF8String FULL_PATH        = new SqlUTF8String( m_order, XY_NOTIFICATIONS.FULL_PATH);
	    public static final SqlString     EVENT_TYPE       = new SqlString( m_order, XY_NOTIFICATIONS.EVENT_TYPE);
	    public static final SqlString     DELIVERY_TYPE    = new SqlString( m_order, XY_NOTIFICATIONS.DELIVERY_TYPE);
	    public static final SqlUTF8String DELIVERY_URL     = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DELIVERY_URL);
	    public static final SqlString     AGGREGATION_TYPE = new SqlString( m_order, XY_NOTIFICATIONS.AGGREGATION_TYPE);
	    public static final SqlString     STATE            = new SqlString( m_order, XY_NOTIFICATIONS.STATE);
	    public static final SqlInt        FAILURES         = new SqlInt( m_order, XY_NOTIFICATIONS.FAILURES);

	    public static final SqlUTF8String USER_DISPLAY_NAME= new SqlUTF8String( m_order, XY_NOTIFICATIONS.USER_DISPLAY_NAME);

	    public static final SqlUTF8String DETAILS_ARG0 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG0);
	    public static final SqlUTF8String DETAILS_ARG1 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG1);
	    public static final SqlUTF8String DETAILS_ARG2 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG2);
	    public static final SqlUTF8String DETAILS_ARG3 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG3);

	    public static final SqlTimestamp  PREVIOUS_ATTEMPT = new SqlTimestamp( m_order, XY_NOTIFICATIONS.PREVIOUS_ATTEMPT);
	    public static final SqlTimestamp  NOTIFICATION_DATE = new SqlTimestamp( m_order, XY_NOTIFICATIONS.NOTIFICATION_DATE);
        }

	//--------------------------------------------------------------------------
	public static class NotificationSqlSelection extends SqlSelection
	{
	    /**
	     * This is a separate vector from the insertion's, so the selected column list can change
	     * without touching the INSERT.
	     */
	    private static final SqlTypeVector m_order=new SqlTypeVector();
	    public SqlTypeVector getOrder() {
		return m_order;
	    }

	    /**
	     * These constants mirror the insertion list field for field; getSortedNotifications
	     * selects all of these columns for the claimed rows.
	     */
	    public static final SqlInt        NOTIFICATION_ID = new SqlInt( m_order, XY_NOTIFICATIONS.NOTIFICATION_ID);
	    public static final SqlTimestamp  EVENT_DATE      = new SqlTimestamp( m_order, XY_NOTIFICATIONS.EVENT_DATE);
	    public static final SqlUTF8String SUBSCRIBER_PRINCIPAL_ID = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID);
	    public static final SqlUTF8String SUBSCRIBER_DISPLAY_NAME = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_DISPLAY_NAME);
	    public static final SqlString     SUBSCRIBER_LANGUAGE_CODE= new SqlString( m_order, XY_NOTIFICATIONS.SUBSCRIBER_LANGUAGE_CODE);
	    public static final SqlInt        VIRTUAL_SERVER   = new SqlInt( m_order, XY_NOTIFICATIONS.VIRTUAL_SERVER);
	    public static final SqlUTF8String FULL_PATH        = new SqlUTF8String( m_order, XY_NOTIFICATIONS.FULL_PATH);
	    public static final SqlString     EVENT_TYPE       = new SqlString( m_order, XY_NOTIFICATIONS.EVENT_TYPE);
	    public static final SqlString     DELIVERY_TYPE    = new SqlString( m_order, XY_NOTIFICATIONS.DELIVERY_TYPE);
	    public static final SqlUTF8String DELIVERY_URL     = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DELIVERY_URL);
	    public static final SqlString     AGGREGATION_TYPE = new SqlString( m_order, XY_NOTIFICATIONS.AGGREGATION_TYPE);
	    public static final SqlString     STATE            = new SqlString( m_order, XY_NOTIFICATIONS.STATE);
	    public static final SqlInt        FAILURES         = new SqlInt( m_order, XY_NOTIFICATIONS.FAILURES);

	    public static final SqlUTF8String USER_DISPLAY_NAME= new SqlUTF8String( m_order, XY_NOTIFICATIONS.USER_DISPLAY_NAME);

	    public static final SqlUTF8String DETAILS_ARG0 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG0);
	    public static final SqlUTF8String DETAILS_ARG1 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG1);
	    public static final SqlUTF8String DETAILS_ARG2 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG2);
	    public static final SqlUTF8String DETAILS_ARG3 = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DETAILS_ARG3);

	    public static final SqlTimestamp  PREVIOUS_ATTEMPT = new SqlTimestamp( m_order, XY_NOTIFICATIONS.PREVIOUS_ATTEMPT);
	    public static final SqlTimestamp  NOTIFICATION_DATE = new SqlTimestamp( m_order, XY_NOTIFICATIONS.NOTIFICATION_DATE);
        }

	//--------------------------------------------------------------------------

	/** Puts a record into the XY_NOTIFICATIONS table. */
	public void addNotification( JDBCConnection p_dbcon,
				     int p_notificationID,
				     Timestamp p_eventDate,
				     String p_subscriberPrincipalID,
				     String p_subscriberDisplayName,
				     String p_subscriberLanguage,
				     int p_resourceVirtualServer,
				     String p_resourceFullPath,
				     String p_eventType,
				     String p_deliveryType,
				     String p_deliveryURL,
				     String p_aggregationType,
				     String p_state,
				     int p_failures,
				     String p_userDisplayName,
				     String p_detail0,
				     String p_detail1,
				     String p_detail2,
				     String p_detail3,
				     Timestamp p_previousAttempt,
				     Timestamp p_notificationDate )
	    throws InternalException
	{

		// The statement starts as null so the finally block can tell whether prepareStatement
		// succeeded before it closes anything.
		PreparedStatement l_stmt = null;
		// The outer try wraps any SQLException in an InternalException, including one thrown by
		// close in the inner finally.
		try {
		    try {
			// The instance is needed only for its column list and placeholders, both drawn from
			// the shared static vector.
			NotificationSqlInsertion l_in = new NotificationSqlInsertion();

			// The column names and the question marks come from the same vector, so their count
			// and order match.
			l_stmt = p_dbcon.prepareStatement( "INSERT INTO XY_NOTIFICATIONS (" +
							   l_in.getFieldsToInsert() +
							   ") VALUES (" +
							   l_in.getQuestionMarks(p_dbcon) +
							   ") " );

			// set takes no parameter index, so each constant binds at the position given by its
			// place in the vector; every registered column is bound here so that no placeholder is
			// left unset.
			NotificationSqlInsertion.NOTIFICATION_ID.set( l_stmt, p_notificationID );
			NotificationSqlInsertion.EVENT_DATE.set( l_stmt, p_eventDate );
			NotificationSqlInsertion.SUBSCRIBER_PRINCIPAL_ID.set( l_stmt, p_subscriberPrincipalID );
			NotificationSqlInsertion.SUBSCRIBER_DISPLAY_NAME.set( l_stmt, p_subscriberDisplayName );
			NotificationSqlInsertion.SUBSCRIBER_LANGUAGE_CODE.set( l_stmt, p_subscriberLanguage );
			NotificationSqlInsertion.VIRTUAL_SERVER.set( l_stmt, p_resourceVirtualServer );
			NotificationSqlInsertion.FULL_PATH.set( l_stmt, p_resourceFullPath );
			NotificationSqlInsertion.EVENT_TYPE.set( l_stmt, p_eventType );
			NotificationSqlInsertion.DELIVERY_TYPE.set( l_stmt, p_deliveryType );
			NotificationSqlInsertion.DELIVERY_URL.set( l_stmt, p_deliveryURL );
			NotificationSqlInsertion.AGGREGATION_TYPE.set( l_stmt, p_aggregationType );
			NotificationSqlInsertion.STATE.set( l_stmt, p_state );
			NotificationSqlInsertion.FAILURES.set( l_stmt, p_failures );
			NotificationSqlInsertion.USER_DISPLAY_NAME.set( l_stmt, p_userDisplayName );
			NotificationSqlInsertion.DETAILS_ARG0.set( l_stmt, p_detail0 );
			NotificationSqlInsertion.DETAILS_ARG1.set( l_stmt, p_detail1 );
			NotificationSqlInsertion.DETAILS_ARG2.set( l_stmt, p_detail2 );
			NotificationSqlInsertion.DETAILS_ARG3.set( l_stmt, p_detail3 );
			NotificationSqlInsertion.PREVIOUS_ATTEMPT.set( l_stmt, p_previousAttempt );
			NotificationSqlInsertion.NOTIFICATION_DATE.set( l_stmt, p_notificationDate );

			l_stmt.execute();

		    } finally {
			// The statement is closed here whether execute succeeds or throws, then cleared so it
			// is not closed twice.
			if ( l_stmt != null ) {
				l_stmt.close();
				l_stmt = null;
			}
		    }
		} catch ( SQLException l_sqe ) {
			throw new InternalException( "EventHistorySql:98", l_sqe );
		}
	}

	//--------------------------------------------------------------------------

	public static class MultiResourceKeysSqlSelection extends SqlSelection
	{
	    /**
	     * This is the same static-vector pattern, holding only the three key columns.
	     */
	    private static final SqlTypeVector m_order=new SqlTypeVector();
	    public SqlTypeVector getOrder() {
		return m_order;
	    }

	    /**
	     * A key here is subscriber, delivery URL and virtual server, so all paths on the same
	     * server collapse into one row.
	     */
	    public static final SqlUTF8String SUBSCRIBER_PRINCIPAL_ID = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID);
	    public static final SqlUTF8String DELIVERY_URL            = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DELIVERY_URL);
	    public static final SqlInt VIRTUAL_SERVER                 = new SqlInt( m_order, XY_NOTIFICATIONS.VIRTUAL_SERVER);	
	}

        /**
         * Returns the distinct keys of rows with the given aggregation type and state that are due
         * (NOTIFICATION_DATE at or before now) and held by no one.
         */
        public JDBCResultSet getMultiResourceKeys( JDBCConnection p_dbcon,
						   String p_aggregationType,
						   String p_notificationState )
	    throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		// The condition helpers below are passed this selection, and setQueryFields later binds
		// from it, so all of them must be called before setQueryFields.
		MultiResourceKeysSqlSelection l_sel = new MultiResourceKeysSqlSelection();
		// The current GMT time is taken once, so the due-date filter uses a single instant.
		Timestamp l_now = ServletUtil.getGMT();

		try  {
			// This code adds no separators between the pieces; spacing between the field list,
			// FROM and each AND comes from the strings the helpers return.
			l_stmt = p_dbcon.prepareStatement
			    ( "SELECT DISTINCT " + 
			      l_sel.getFieldsToSelect() +
			      "FROM XY_NOTIFICATIONS " +
			      "WHERE " +
			      XY_NOTIFICATIONS.AGGREGATION_TYPE.equals( p_aggregationType, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.NOTIFICATION_DATE.lte( l_now, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.STATE.equals( p_notificationState, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.BEING_HELD_BY.isNull( l_sel ) +
			      ""
			      );

			// The values collected by the equals, lte and isNull calls are bound here, after the
			// SQL text is complete.
			l_sel.setQueryFields( l_stmt );
			l_rset = l_stmt.executeQuery();
			// On success the statement and result set are handed to the returned JDBCResultSet and
			// are not closed in this method.
			return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
		} catch ( SQLException l_sqe ) {
			// On failure, whatever was opened is closed; a second SQLException from closing is
			// ignored, so the original error is the one rethrown.
			try {
				if ( l_rset != null ) {
					l_rset.close();
					l_rset = null;
				}
				if ( l_stmt != null ) {
					l_stmt.close();
					l_stmt = null;
				}
			} catch ( SQLException l_sqe2 ) {}
			throw new InternalException( "EventHistorySql:142", l_sqe );
		}
	}

	//--------------------------------------------------------------------------

	public static class PerResourceKeysSqlSelection extends SqlSelection
	{

	    /**
	     * Same pattern as MultiResourceKeysSqlSelection, plus the resource path.
	     */
	    private static final SqlTypeVector m_order=new SqlTypeVector();
	    public SqlTypeVector getOrder() {
		return m_order;
	    }

	    public static final SqlUTF8String SUBSCRIBER_PRINCIPAL_ID = new SqlUTF8String( m_order, XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID);
	    public static final SqlUTF8String DELIVERY_URL            = new SqlUTF8String( m_order, XY_NOTIFICATIONS.DELIVERY_URL);
	    public static final SqlInt VIRTUAL_SERVER                 = new SqlInt( m_order, XY_NOTIFICATIONS.VIRTUAL_SERVER);	
	    /**
	     * Adding FULL_PATH makes each distinct key a single resource, not a whole subscriber, URL
	     * and server group.
	     */
	    public static final SqlUTF8String FULL_PATH               = new SqlUTF8String( m_order, XY_NOTIFICATIONS.FULL_PATH);	
	}

	/**
	 * Same filters as getMultiResourceKeys, but each distinct row also carries FULL_PATH.
	 */
	public JDBCResultSet getPerResourceKeys( JDBCConnection p_dbcon,
			 String p_aggregationType,
			 String p_notificationState )
	    throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		PerResourceKeysSqlSelection l_sel = new PerResourceKeysSqlSelection();
		Timestamp l_now = ServletUtil.getGMT();

		try  {
			l_stmt = p_dbcon.prepareStatement
			    ( "SELECT DISTINCT " +
			      l_sel.getFieldsToSelect() +
			      "FROM XY_NOTIFICATIONS " +
			      "WHERE " +
			      XY_NOTIFICATIONS.AGGREGATION_TYPE.equals( p_aggregationType, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.NOTIFICATION_DATE.lte( l_now, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.STATE.equals( p_notificationState, l_sel ) +
			      "AND " +
			      XY_NOTIFICATIONS.BEING_HELD_BY.isNull( l_sel ) +
			      ""
			      );

			l_sel.setQueryFields( l_stmt );
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
		} catch ( SQLException l_sqe ) {
			try {
				if ( l_rset != null ) {
					l_rset.close();
					l_rset = null;
				}
				if ( l_stmt != null ) {
					l_stmt.close();
					l_stmt = null;
				}
			} catch ( SQLException l_sqe2 ) {}
			// This branch mirrors getMultiResourceKeys: it closes what was opened and rethrows the
			// original exception.
			throw new InternalException( "EventHistorySql:185", l_sqe );
		}
	}

	//--------------------------------------------------------------------------

	public JDBCResultSet getSortedNotifications( JDBCConnection p_dbcon,
						     String p_aggregationType,
						     String p_notificationState,
						     String p_nextState,
						     int p_beingHeldBy )
	    throws InternalException
	{
	    // With null subscriber, URL and path and a server of 0, none of the optional filters
	    // apply, so every unheld row with this aggregation type and state is claimed.
	    return getSortedNotifications( p_dbcon, p_aggregationType, p_notificationState,
					   (String)null, (String)null, 0, (String)null,
					   p_nextState, p_beingHeldBy );
	}

	public JDBCResultSet getSortedNotifications( JDBCConnection p_dbcon,
						     String p_aggregationType,
						     String p_notificationState,
						     String p_subscriberPrincipalID,
						     String p_deliveryURL,
						     int p_resourceVirtualServer,
						     String p_nextState,
						     int p_beingHeldBy )
	    throws InternalException
	{
	    // Filters by subscriber, URL and server but not by path, because a null path adds no
	    // condition.
	    return getSortedNotifications( p_dbcon, p_aggregationType, p_notificationState,
					   p_subscriberPrincipalID, p_deliveryURL,
					   p_resourceVirtualServer, (String)null,
					   p_nextState, p_beingHeldBy );
					 
	}




	/**
	 * Claims rows in two steps: an UPDATE moves matching unheld rows to p_nextState and stamps
	 * them with the holder and the current time, then a SELECT returns every row with that holder,
	 * sorted. The SELECT filters only on BEING_HELD_BY, so rows this holder claimed earlier and
	 * still holds are returned too.
	 */
	public JDBCResultSet getSortedNotifications( JDBCConnection p_dbcon,
						     String p_aggregationType,
						     String p_notificationState,
						     String p_subscriberPrincipalID,
						     String p_deliveryURL,
						     int p_resourceVirtualServer,
						     String p_resourceFullPath,
						     String p_nextState,
						     int p_beingHeldBy )
	    throws InternalException
	{

		JDBCResultSet l_result = null;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		NotificationSqlSelection l_sel = new NotificationSqlSelection();
		// This time is written to PREVIOUS_ATTEMPT; unorphanNotifications compares that column to
		// its cutoff to release stale claims.
		Timestamp l_now=ServletUtil.getGMT();

		// Reserve the selected notifications
		try  {
		  try  {
		    // An optional condition is appended only when its argument is non-null, or non-zero
		    // for the virtual server; a null or 0 means no filter on that column.
		    l_stmt = p_dbcon.prepareStatement
			//     SET               WHERE       AND
			("UPDATE XY_NOTIFICATIONS " 
			 + "  SET STATE             = ?     , PREVIOUS_ATTEMPT  = ?     , BEING_HELD_BY     = ? "
			 + "WHERE AGGREGATION_TYPE  = ? "
			 + "  AND STATE             = ? "
			 + "  AND BEING_HELD_BY IS NULL "
			 +
			 ( p_subscriberPrincipalID != null ?( "  AND SUBSCRIBER_PRINCIPAL_ID  = ? " ) :"" )
			 +
			 ( p_deliveryURL != null ?
			   ( "  AND DELIVERY_URL             = ? " ) :"" )
			 +
			 ( p_resourceVirtualServer != 0 ?
			   ( "  AND VIRTUAL_SERVER           = ? " ) :"" )
			 +
			 ( p_resourceFullPath != null ?
			   ( "  AND FULL_PATH                = ? " ) :"" )
			 + ""
			 );

		    // The first five placeholders are fixed: new state, attempt time, holder, aggregation
		    // type and current state.
		    int i = 1;
		    XY_NOTIFICATIONS.STATE.set( l_stmt, i++, p_nextState );
		    XY_NOTIFICATIONS.PREVIOUS_ATTEMPT.set( l_stmt, i++, l_now );
		    XY_NOTIFICATIONS.BEING_HELD_BY.set( l_stmt, i++, p_beingHeldBy );
		    XY_NOTIFICATIONS.AGGREGATION_TYPE.set( l_stmt, i++, p_aggregationType );
		    XY_NOTIFICATIONS.STATE.set( l_stmt, i++, p_notificationState );

		    // Optional values start at the sixth placeholder and are bound in the same order their
		    // conditions were appended. For example, with a URL and server 7 given but no
		    // subscriber or path, the URL binds at 6 and 7 binds at 7.
		    i = 6;
		    if ( p_subscriberPrincipalID != null ) {
			XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID.set( l_stmt, i++, p_subscriberPrincipalID );
		    }
		    if ( p_deliveryURL != null ) {
			XY_NOTIFICATIONS.DELIVERY_URL.set( l_stmt, i++, p_deliveryURL );
		    }
		    if ( p_resourceVirtualServer != 0 ) {
			XY_NOTIFICATIONS.VIRTUAL_SERVER.set( l_stmt, i++, p_resourceVirtualServer );
		    }
		    if ( p_resourceFullPath != null ) {
			XY_NOTIFICATIONS.FULL_PATH.set( l_stmt, i++, p_resourceFullPath );
		    }

		    // The update count is not checked, so the SELECT still runs when no row was claimed.
		    l_stmt.executeUpdate();
		  } finally {
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		  }
		} catch ( SQLException l_sqe ) {
		    throw new InternalException( "EventHistorySql:419", l_sqe );
		}

		// Return the list of reserved notifications
		try{
		    // Only the key columns that were not fixed by a filter are sorted on, and each
		    // fragment ends in a comma so EVENT_DATE ASC is always last. For example, if only a
		    // subscriber is given, the order is DELIVERY_URL, VIRTUAL_SERVER, FULL_PATH,
		    // EVENT_DATE.
		    l_stmt = p_dbcon.prepareStatement
			( "SELECT " + l_sel.getFieldsToSelect() +
			  "FROM XY_NOTIFICATIONS " +
			  "WHERE " +
			  XY_NOTIFICATIONS.BEING_HELD_BY.equals( p_beingHeldBy, l_sel )
			  + "  ORDER BY "
			  + ( p_subscriberPrincipalID == null ?
			      ( " SUBSCRIBER_PRINCIPAL_ID, " ) :"" )
			  + ( p_deliveryURL == null ?
			      ( " DELIVERY_URL           , " ) :"" )
			  + ( p_resourceVirtualServer == 0 ?
			      ( " VIRTUAL_SERVER         , " ) :"" )
			  + ( p_resourceFullPath == null ?
			      ( " FULL_PATH              , " ) :"" )
			  + "  EVENT_DATE ASC "
			  + ""
			  );

		    // Binds the holder value collected by the equals call in the WHERE clause.
		    l_sel.setQueryFields( l_stmt );
		    l_rset = l_stmt.executeQuery();
		    // On success the statement and result set go to the returned JDBCResultSet and are not
		    // closed here.
		    l_result = p_dbcon.getJDBCResultSet( l_stmt, l_rset );
		    return l_result;
		} catch ( SQLException l_sqe ) {
		    // Failure cleanup closes what was opened and ignores close errors, so the SELECT's
		    // exception is the one rethrown.
		    try {
			if ( l_rset != null ) {
			    l_rset.close();
			    l_rset = null;
			}
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		    } catch ( SQLException l_sqe2 ) {}
		    throw new InternalException( "EventHistorySql:193", l_sqe );
		}
	    }

	//--------------------------------------------------------------------------

	public void markAllFailed( JDBCConnection p_dbcon,
				   int[] p_notificationID,
				   String p_failedState )
	    throws InternalException
	{
	    // NOTE: Keep this the same as 'markAllDelivered'!!!!

	    markAllDelivered( p_dbcon, p_notificationID );
	}

	/**
	 * Deletes the rows with the given ids. Each batch is a separate DELETE, so if a later batch
	 * fails, the earlier batches have already executed.
	 */
	public void markAllDelivered( JDBCConnection p_dbcon,
				      int[] p_notificationID )
	    throws InternalException
	{
	    // Deletes in batches of at most 100 ids, joined with OR's
	    BatchIndicesIterator l_indices = new BatchIndicesIterator( p_notificationID, 100 );
	    // Each pass builds, binds and runs one statement for the next batch of ids.
	    while ( l_indices.hasNext() ) {
		PreparedStatement l_stmt = null;
		try {
		  try {
		    // The loops below treat beginIndex as inclusive and endIndex as exclusive.
		    BatchIndices l_indice = l_indices.next();

		    StringBuffer l_query = new StringBuffer();
		    l_query.append( "DELETE FROM XY_NOTIFICATIONS " + "WHERE " );
		    // Only the first condition lacks OR. For example, a batch of three ids gives
		    // "NOTIFICATION_ID = ? OR NOTIFICATION_ID = ? OR NOTIFICATION_ID = ?".
		    boolean l_first = true;
		    for ( int i = l_indice.beginIndex(); i < l_indice.endIndex(); i++ ) {
			if ( l_first ) {
			    l_query.append( " NOTIFICATION_ID = ? " );
			} else {
			    l_query.append( " OR NOTIFICATION_ID = ? " );
			}
			l_first = false;
		    }

		    l_stmt = p_dbcon.prepareStatement( l_query.toString() );

		    // i indexes the caller's array while j counts JDBC placeholders from 1. For example, a
		    // batch starting at index 100 binds p_notificationID[100] at placeholder 1.
		    int i = l_indice.beginIndex();
		    int j = 1;
		    while ( i < l_indice.endIndex() ) {
			XY_NOTIFICATIONS.NOTIFICATION_ID.set( l_stmt, j, p_notificationID[i] );
			i++;
			j++;
		    }

		    // An error is raised only when the batch deleted no rows at all; a batch where just
		    // some ids are missing passes. The finally block still closes the statement, and this
		    // InternalException is not caught by the SQLException handler.
		    if ( l_stmt.executeUpdate() == 0 ) {
			throw new InternalException( "EventHistorySql:307 - could not delete notifications." );
		    }
		
		  } finally {
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		  }
		} catch ( SQLException l_sqe ) {
		    // SQL errors from any batch end the loop, so later batches are not attempted.
		    throw new InternalException( "EventHistorySql:316", l_sqe );
		}
	    }
	}

	//--------------------------------------------------------------------------

	public void unorphanNotifications( JDBCConnection p_dbcon,
					   Timestamp p_oraphanedIfBefore,
                                           String l_inProgressState,
					   String l_nextState )
	    throws InternalException
	{
		// Releases claims: rows still in the in-progress state whose PREVIOUS_ATTEMPT is before
		// the cutoff move to the next state with no holder, so getSortedNotifications can claim
		// them again. The comparison is strict, and a null PREVIOUS_ATTEMPT never matches.
		PreparedStatement l_stmt = null;
		try {
		  try {
		    //                    SET     WHERE      AND
		    l_stmt = p_dbcon.prepareStatement( "UPDATE XY_NOTIFICATIONS "
						       + "  SET STATE = ?     , BEING_HELD_BY = NULL "
                         + "WHERE STATE = ? "
                         + "      AND PREVIOUS_ATTEMPT IS NOT NULL "
                         + "      AND PREVIOUS_ATTEMPT < ? "
                         + ""
						       );

		    // The binds follow the placeholder order in the SQL: new state, then old state, then
		    // cutoff. Swapping the two STATE binds would reverse the transition.
		    XY_NOTIFICATIONS.STATE.set( l_stmt, 1, l_nextState );
		    XY_NOTIFICATIONS.STATE.set( l_stmt, 2, l_inProgressState );
		    XY_NOTIFICATIONS.PREVIOUS_ATTEMPT.set( l_stmt, 3, p_oraphanedIfBefore );

		    l_stmt.execute();
		  } finally {
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		  }
		} catch ( SQLException l_sqe ) {
		    throw new InternalException( "EventHistorySql:456", l_sqe );
		}
	}

	//--------------------------------------------------------------------------

    public void deleteAllForSubscriber(JDBCConnection p_dbcon, String p_principalID)
			throws InternalException
	{

		// Removes every row for this subscriber, whatever its state or holder.
		PreparedStatement l_stmt = null;
		try {
		  try {

			StringBuffer l_query = new StringBuffer();
			l_query.append( "DELETE FROM XY_NOTIFICATIONS " + "WHERE "                           
                         + "SUBSCRIBER_PRINCIPAL_ID = ? " 
                         );

			l_stmt = p_dbcon.prepareStatement( l_query.toString() );

			XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID.set( l_stmt, 1, p_principalID );
			
			// Unlike markAllDelivered, deleting zero rows is not treated as an error.
			l_stmt.executeUpdate();

		  } finally {
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		  }
		} catch ( SQLException l_sqe ) {
		    throw new InternalException( "EventHistorySql:592", l_sqe );
		}
    }

    /**
     * Registers this class's version header with ClassVersionCache when the class is initialized
     * and keeps the returned value.
     */
    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/EventHistorySql.java,v 42.0 2003/12/05 01:58:32 devuser Exp $" );

	//--------------------------------------------------------------------------

	public void removeState (JDBCConnection p_dbcon, String p_state) 
			throws InternalException
	{
		// Deletes every row in the given state, including rows that are currently held.
		PreparedStatement l_stmt = null;
		try {
		  try {

			StringBuffer l_query = new StringBuffer();
			l_query.append( "DELETE FROM XY_NOTIFICATIONS " + "WHERE "                           
                         + "STATE = ? "
			 );

			l_stmt = p_dbcon.prepareStatement( l_query.toString() );

			XY_NOTIFICATIONS.STATE.set( l_stmt, 1, p_state );

			// The delete count is ignored, so an empty match succeeds silently.
			l_stmt.executeUpdate();

		  } finally {
			if ( l_stmt != null ) {
			    l_stmt.close();
			    l_stmt = null;
			}
		  }
		} catch ( SQLException l_sqe ) {
		    throw new InternalException( "EventHistorySql:586", l_sqe );
		}
    }
};
