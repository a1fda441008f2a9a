/*
 * Builds and runs read-only queries for recovery work: deleted entries from the delete history,
 * and blob rows looked up by storage location or by storage filename. Each method prepares a
 * parameterised statement, runs it and passes both the statement and the result set to
 * p_dbcon.getJDBCResultSet. The returned JDBCResultSet therefore owns them, and the caller must
 * close it. On SQLException each method closes whatever it opened, ignores errors from closing,
 * and throws InternalException with the driver message appended. The methods share no state.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class RecoveryManagerSql
{
	public RecoveryManagerSql()
	{
	}

	/**
	 * Returns a set of deleted entries that match search criteria
	 *
	 * @param <code>p_dbcon</code> <code>JDBCConnection</code>.
	 * @param <code>p_vserver</code> <code>int</code>.
	 * @param <code>p_matchPath</code> <code>String</code>.
	 * @param <code>p_fromdate</code> <code>Timestamp</code>.
	 * @param <code>p_todate</code> <code>Timestamp</code>.
	 * @return <code>jdbcresultset</code> to process results with
	 * @exception InternalException
	 */
	public JDBCResultSet getDeletedEntries(JDBCConnection p_dbcon, int p_vserver,
			String p_matchPath, Timestamp p_fromdate, Timestamp p_todate)
		throws InternalException
	{
		// Typed as JDBCPreparedStatement so the path can be bound with setUTF8String without a
		// cast at each call; this depends on the connection returning that type from
		// prepareStatement.
		JDBCPreparedStatement 	l_stmt = null;
		ResultSet	   	   				l_rset = null;

		try
		{
			// FULL_PATH is matched with LIKE, so p_matchPath is a pattern and the caller supplies
			// any % or _ wildcards. Both date bounds are exclusive, and each is added only when it
			// is non-null.
			String prepStmt = "" +
				" SELECT FULL_PATH, VIRTUAL_SERVER, REVISION, STORAGE_FILENAME, " +
				"DELETION_DATE, STORAGE_LOCATION_ID" +
				" FROM XYF_DELETE_HISTORY " +
				" WHERE FULL_PATH LIKE ? " +
				" AND VIRTUAL_SERVER = ? ";

			if (p_fromdate != null)
				prepStmt += " AND DELETION_DATE > ? ";

			if (p_todate != null)
				prepStmt += " AND DELETION_DATE < ? ";

			l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement(prepStmt);

			l_stmt.setUTF8String(1, p_matchPath);
			l_stmt.setInt(2, p_vserver);

			// date bounds are numbered in the order they were added to the query
			int l_index = 3;
			// Example: with only p_todate set, the query has three placeholders and p_todate goes
			// to index 3; with both set, p_fromdate takes 3 and p_todate takes 4.
			if (p_fromdate != null)
				l_stmt.setTimestamp(l_index++, p_fromdate);

			if (p_todate != null)
				l_stmt.setTimestamp(l_index, p_todate);

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			// Closing here is needed only on failure, because on success getJDBCResultSet has
			// taken over both objects.
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2) {}
			throw new InternalException("RecoveryManagerSql:70 "+l_sqe.getMessage(), l_sqe);
		}
	}
	
	public JDBCResultSet getDBFiles(JDBCConnection p_dbcon, int p_storageLocationID)
		throws InternalException
	{
		PreparedStatement	l_stmt	= null;
		ResultSet			l_rset	= null;

		// Rows come back in BLOB_ID order, and rows whose storage state is 70 are left out.
		String l_sql =
			"SELECT STORAGE_FILENAME FROM XYF_BLOBS WHERE STORAGE_LOCATION = ? " +
				"AND STORAGE_STATE != ? ORDER BY BLOB_ID ";

		try
		{
			l_stmt = p_dbcon.prepareStatement(l_sql);

			l_stmt.setInt(1,p_storageLocationID);
			// storage state excluded from the results
			l_stmt.setInt(2,70);

			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			throw new InternalException("RecoveryManagerSql:95 "+l_sqe.getMessage(), l_sqe);
		}
	}
	
	// get one file by storage_filename
	public JDBCResultSet getOneFileByPath(JDBCConnection p_dbcon, String p_fileLocation)
		throws InternalException
	{
		PreparedStatement	l_stmt	= null;
		ResultSet			l_rset	= null;

		// Returns several BLOB_IDs if more than one row shares the filename. The filename is bound
		// with plain setString, unlike the UTF-8 binding used for the path in getDeletedEntries.
		String l_sql =
			"SELECT BLOB_ID FROM XYF_BLOBS WHERE STORAGE_FILENAME = ? " +
				"AND STORAGE_STATE != ? ";

		try
		{
			l_stmt = p_dbcon.prepareStatement(l_sql);

			l_stmt.setString(1,p_fileLocation);
			// storage state excluded from the results
			l_stmt.setInt(2,70);

			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			throw new InternalException("RecoveryManagerSql:115 "+l_sqe.getMessage(), l_sqe);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/sql/RecoveryManagerSql.java,v 42.3 2004/04/06 11:02:37 devuser3 Exp $");
}
