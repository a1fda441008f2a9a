/*
 * Reads and writes rows of the XYF_SUBSCRIPTIONS table over a JDBCConnection supplied by the
 * caller, keeping the HAS_SUBSCRIPTIONS flag in XYF_FILES in step with the subscriptions on each
 * file. Inserts and reads go through nested SqlInsertion and SqlSelection subclasses that list the
 * table's columns. The deletes and the count bind XYF_SUBSCRIPTIONS column descriptors at explicit
 * positions. Each write sends the flag change and the row change as one prepared statement text
 * holding two SQL statements, and every method reports an SQLException as an InternalException.
 */
package com.bridelin.storageServer.notification.sql;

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
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SubscriptionManagerSql {

	/**
	 * Column list for new subscription rows: each column is built against this class's own m_order
	 * vector, and getOrder returns that vector to the SqlInsertion base as the column order.
	 */
	public static class SubscriptionSqlInsertion extends SqlInsertion {
		private final static SqlTypeVector m_order = new SqlTypeVector();

		public final static SqlInt SUBSCRIPTION_ID =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID);
		public final static SqlInt SUBSCRIPTION_GROUP =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIPTION_GROUP);
		public final static SqlInt SUBSCRIBER =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIBER);
		public final static SqlInt FILE_ID =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.FILE_ID);
		public final static SqlString EVENT_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.EVENT_TYPE);
		public final static SqlString DELIVERY_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.DELIVERY_TYPE);
		public final static SqlString AGGREGATION_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.AGGREGATION_TYPE);
		public final static SqlTimestamp EXPIRATION_DATE =
			new SqlTimestamp(m_order, XYF_SUBSCRIPTIONS.EXPIRATION_DATE);

		public SqlTypeVector getOrder() {
			return m_order;
		}
	}

	/**
	 * Inserts one subscription row and marks its file as having subscriptions; the expiration date
	 * is stored as given, and the find methods treat a null date as never expiring.
	 */
	public void addSubscription(JDBCConnection p_dbcon,
										int p_subscriptionID,
										int p_subscriptionGroup,
										int p_internalPrincipalID,
										int p_fileID,
										String p_eventType,
										String p_deliveryType,
										String p_aggregationType,
										Timestamp p_expirationDate)
				throws InternalException {
		PreparedStatement l_stmt = null;
		SubscriptionSqlInsertion l_in = new SubscriptionSqlInsertion();

		try {
			try {
				// The INSERT and the flag UPDATE go in one statement text, so the insert's
				// placeholders come first and the UPDATE's FILE_ID placeholder follows them. The
				// file ID is therefore bound twice: once as a column value and once for the WHERE
				// clause.
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XYF_SUBSCRIPTIONS (" +
					l_in.getFieldsToInsert() + ") " +
					"VALUES (" + l_in.getQuestionMarks(p_dbcon) + ") "+
					"; " +
					"UPDATE XYF_FILES " +
					" SET HAS_SUBSCRIPTIONS = 'Y' " +
					"WHERE FILE_ID = ? " +
					"; ");
				SubscriptionSqlInsertion.SUBSCRIPTION_ID
												.set(l_stmt, p_subscriptionID);
				SubscriptionSqlInsertion.SUBSCRIPTION_GROUP
												.set(l_stmt,
													p_subscriptionGroup);
				SubscriptionSqlInsertion.SUBSCRIBER
												.set(l_stmt,
													p_internalPrincipalID);
				SubscriptionSqlInsertion.FILE_ID.set(l_stmt, p_fileID);
				SubscriptionSqlInsertion.EVENT_TYPE.set(l_stmt, p_eventType);
				SubscriptionSqlInsertion.DELIVERY_TYPE
												.set(l_stmt, p_deliveryType);
				SubscriptionSqlInsertion.AGGREGATION_TYPE
												.set(l_stmt,
													p_aggregationType);
				SubscriptionSqlInsertion.EXPIRATION_DATE
												.set(l_stmt,
													p_expirationDate);

				// The UPDATE's placeholder sits one past the last insert placeholder, so it is
				// bound at the field count plus one; if the count covers the eight columns
				// declared above, that is position 9.
				int l_pos = l_in.getNumberOfFields();

				XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt, ++l_pos, p_fileID);
				
				l_stmt.execute();
			}
			finally {
				// Closes the statement whether execute succeeded or threw, before any SQLException
				// is wrapped below.
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:83", l_sqe);
		}
		return;
	}

	/**
	 * Column list used by the three find methods; it keeps its own m_order, separate from the
	 * insertion class, so changing one class's columns leaves the other's unchanged.
	 */
	public static class SubscriptionSqlSelection extends SqlSelection {
		private final static SqlTypeVector m_order = new SqlTypeVector();

		public final static SqlInt SUBSCRIPTION_ID =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID);
		public final static SqlInt SUBSCRIPTION_GROUP =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIPTION_GROUP);
		public final static SqlInt SUBSCRIBER =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.SUBSCRIBER);
		public final static SqlInt FILE_ID =
			new SqlInt(m_order, XYF_SUBSCRIPTIONS.FILE_ID);
		public final static SqlString EVENT_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.EVENT_TYPE);
		public final static SqlString DELIVERY_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.DELIVERY_TYPE);
		public final static SqlString AGGREGATION_TYPE =
			new SqlString(m_order, XYF_SUBSCRIPTIONS.AGGREGATION_TYPE);
		public final static SqlTimestamp EXPIRATION_DATE =
			new SqlTimestamp(m_order, XYF_SUBSCRIPTIONS.EXPIRATION_DATE);

		public SqlTypeVector getOrder() {
			return m_order;
		}
	}

	/**
	 * Returns the subscriber's current subscriptions, meaning those whose expiration date is null
	 * or later than the GMT time read once before the query. Results are ordered by file, then
	 * group, then aggregation type.
	 */
	public JDBCResultSet findAllForSubscriber(JDBCConnection p_dbcon,
												int p_internalPrincipalID)
				throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		SubscriptionSqlSelection l_sel = new SubscriptionSqlSelection();
		Timestamp l_now = ServletUtil.getGMT();

		try {
			// The condition builders receive l_sel as well as the value while the query text is
			// assembled, and l_sel.setQueryFields is then applied to the prepared statement before
			// the query runs.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT " + l_sel.getFieldsToSelect() +
				"FROM XYF_SUBSCRIPTIONS " +
				"WHERE " +
				XYF_SUBSCRIPTIONS.SUBSCRIBER.equals(p_internalPrincipalID,
													l_sel) +
				"  AND ( " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.isNull(l_sel) +
				"            OR " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.gt(l_now, l_sel) +
				"      ) " +
				"  ORDER BY FILE_ID, SUBSCRIPTION_GROUP, AGGREGATION_TYPE ASC " );
			l_sel.setQueryFields(l_stmt);
			l_rset = l_stmt.executeQuery();

			// On success neither the statement nor the result set is closed here; both are handed
			// together to getJDBCResultSet, and the caller works through the returned
			// JDBCResultSet.
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// clean up the database objects before rethrowing
			try {
				// A failure while closing is swallowed, so the original SQLException is the one
				// that gets wrapped and thrown.
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
			catch (SQLException l_sqe2) {
			}
			
			throw new InternalException("SubscriptionManagerSql:118", l_sqe);
		}
	}

	/**
	 * Returns the current subscriptions on one file. The subscriber and event type filters are
	 * appended only when their flag is true; otherwise the matching value is ignored. For example,
	 * with p_useInternalPrincipalID false and p_useEventType true, rows match on file ID and event
	 * type for any subscriber.
	 */
	public JDBCResultSet findForFile(JDBCConnection p_dbcon,
										int p_fileID, boolean p_useInternalPrincipalID,
										int p_internalPrincipalID, boolean p_useEventType,
										String p_eventType)
				throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		SubscriptionSqlSelection l_sel = new SubscriptionSqlSelection();
		Timestamp l_now = ServletUtil.getGMT();

		try {
			l_stmt = p_dbcon.prepareStatement(
				"SELECT " + l_sel.getFieldsToSelect() +
				"FROM XYF_SUBSCRIPTIONS " +
				"WHERE " +
				XYF_SUBSCRIPTIONS.FILE_ID.equals(p_fileID, l_sel) +
				( p_useInternalPrincipalID
					? " AND " +
						XYF_SUBSCRIPTIONS.SUBSCRIBER
													.equals(p_internalPrincipalID,
															l_sel)
					: "" ) +
				( p_useEventType
					? " AND " +
						XYF_SUBSCRIPTIONS.EVENT_TYPE
													.equals(p_eventType,
															l_sel)
					: "" ) + "  AND ( " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.isNull(l_sel) +
				"            OR " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.gt(l_now, l_sel) +
				"      ) " +
				"  ORDER BY SUBSCRIPTION_GROUP, AGGREGATION_TYPE ASC " );
			l_sel.setQueryFields(l_stmt);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// clean up the database objects before rethrowing
			try {
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
			catch (SQLException l_sqe2) {
			}
			
			throw new InternalException("SubscriptionManagerSql:264", l_sqe);
		}
	}
	
	/**
	 * Selects expired subscriptions by negating the active test. A null date makes the inner OR
	 * true, so the row is excluded. A date equal to or earlier than now makes both parts false, so
	 * a row expiring exactly now counts as expired.
	 */
	public JDBCResultSet findAllExpired(JDBCConnection p_dbcon)
				throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		SubscriptionSqlSelection l_sel = new SubscriptionSqlSelection();
		Timestamp l_now = ServletUtil.getGMT();

		try {
			l_stmt = p_dbcon.prepareStatement(
				"SELECT " + l_sel.getFieldsToSelect() +
				"FROM XYF_SUBSCRIPTIONS " +
				"WHERE " +
				"  NOT ( " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.isNull(l_sel) +
				"            OR " +
				XYF_SUBSCRIPTIONS.EXPIRATION_DATE.gt(l_now, l_sel) +
				"      ) " +
				"  ORDER BY FILE_ID, SUBSCRIPTION_GROUP " );
			l_sel.setQueryFields(l_stmt);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// clean up the database objects before rethrowing
			try {
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
			catch (SQLException l_sqe2) {
			}
			
			throw new InternalException("SubscriptionManagerSql:118", l_sqe);
		}
	}

	/**
	 * Removes all of a subscriber's subscriptions, first clearing HAS_SUBSCRIPTIONS on those of
	 * its files that no other subscriber has rows for. The UPDATE must run before the DELETE,
	 * because it finds the files by joining through the subscriber's rows. After the delete, that
	 * join would match nothing and the flags would stay 'Y'.
	 */
	public void deleteAllForSubscriber(JDBCConnection p_dbcon,
											int p_internalPrincipalID)
				throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XYF_FILES " +
					"  SET HAS_SUBSCRIPTIONS = 'N' " +
					"FROM XYF_SUBSCRIPTIONS S " +
					"WHERE S.SUBSCRIBER = ? " +
					"  AND S.FILE_ID = XYF_FILES.FILE_ID " +
					"  AND NOT EXISTS (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS " +
					"                  WHERE FILE_ID = XYF_FILES.FILE_ID " +
					"                  AND NOT SUBSCRIBER = ? ) " +
					"; DELETE FROM XYF_SUBSCRIPTIONS " +
					"WHERE SUBSCRIBER = ? " +
					"; ");
				// All three placeholders take the same principal ID: one for the join, one for the
				// NOT EXISTS exclusion and one for the DELETE.
				XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt, 1,
												p_internalPrincipalID);
				XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt, 2,
												p_internalPrincipalID);
				XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt, 3,
												p_internalPrincipalID);

				l_stmt.execute();
			}
			finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:184", l_sqe);
		}
		return;
	}

	/**
	 * Clears the flag without checking for remaining rows, because every subscription on the file
	 * is deleted in the same statement text.
	 */
	public void deleteAllForFile(JDBCConnection p_dbcon, int p_fileID)
				throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XYF_FILES " +
					"  SET HAS_SUBSCRIPTIONS = 'N' " +
					"WHERE FILE_ID = ? " +
					"; DELETE FROM XYF_SUBSCRIPTIONS " +
					"WHERE FILE_ID = ? " +
					"; ");
				XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt, 1, p_fileID);
				XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt, 2, p_fileID);

				l_stmt.execute();
			}
			finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:215", l_sqe);
		}
		return;
	}

	/**
	 * Deletes one subscription by ID. As in deleteAllForSubscriber, the file flag is cleared
	 * first, only if no other subscription ID remains on that file, and the same ID fills all
	 * three placeholders.
	 */
	public void delete(JDBCConnection p_dbcon, int p_subscriptionID)
				throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
					// Update the has subscriptions flag for the file
					// if there are no other subscriptions associated
					// with the file.
					"UPDATE XYF_FILES " +
					"  SET HAS_SUBSCRIPTIONS = 'N' " +
					"FROM XYF_SUBSCRIPTIONS S " +
					"WHERE S.SUBSCRIPTION_ID = ? " +
					"  AND S.FILE_ID = XYF_FILES.FILE_ID " +
					"  AND NOT EXISTS (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS " +
					"                  WHERE FILE_ID = XYF_FILES.FILE_ID " +
					"                  AND NOT SUBSCRIPTION_ID = ? ) " +
					"; DELETE FROM XYF_SUBSCRIPTIONS " +
					"WHERE SUBSCRIPTION_ID = ? " +
					"; ");
				XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt, 1,
													p_subscriptionID);
				XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt, 2,
													p_subscriptionID);
				XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt, 3,
													p_subscriptionID);

				l_stmt.execute();
			}
			finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:280", l_sqe);
		}
		return;
	}

	/**
	 * Counts the rows in a subscription group, including expired ones.
	 */
	public int getNumberInSubscriptionGroup(JDBCConnection p_dbcon,
												int p_subscriptionGroup)
				throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
					"SELECT COUNT(*) FROM XYF_SUBSCRIPTIONS " +
					"WHERE SUBSCRIPTION_GROUP = ? " );
				XYF_SUBSCRIPTIONS.SUBSCRIPTION_GROUP
												.set(l_stmt, 1,
													p_subscriptionGroup);
				l_rset = l_stmt.executeQuery();

				// A missing row is reported as an InternalException. It is thrown inside the try,
				// passes the SQLException catch untouched, and the finally block still closes the
				// result set and statement.
				if (l_rset.next())  {
					return l_rset.getInt(1);
				}
				else  {
					throw new InternalException("SubscriptionManagerSql:394");
				}
			}
			finally  {
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)  {
			throw new InternalException("SubscriptionManagerSql:409", l_sqe);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/SubscriptionManagerSql.java,v 42.0 2003/12/05 01:58:32 devuser Exp $");
}
