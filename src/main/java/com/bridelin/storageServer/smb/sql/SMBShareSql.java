package com.bridelin.storageServer.smb.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the SQL for the XY_SMB_SHARES table. Virtual servers are stored as their hashCode(), so
 * every method must key them the same way.
 */
public class SMBShareSql
{
	public SMBShareSql()
	{
	}

	public void deleteShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_virtualServer)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		try {
			// The inner finally closes the statement on both success and failure. A SQLException
			// from close is also wrapped.
			try {
				l_stmt = p_dbcon.prepareStatement(
					"DELETE FROM XY_SMB_SHARES " +
					"WHERE " +
					"SHARE_NAME = ? " +
					"AND " +
					"VIRTUAL_SERVER = ? ");
				l_stmt.setString(1, p_shareName);
				l_stmt.setInt(2, p_virtualServer.hashCode());
				// Deleting a share that does not exist changes no rows and raises no error.
				l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null) l_stmt.close();
			}
		} catch (SQLException l_se) {
			throw new InternalException("SMBShareSql:57", l_se);
		}
	}

	public JDBCResultSet getAllShares(JDBCConnection p_dbcon)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try { 
			l_stmt = p_dbcon.prepareStatement(
				"SELECT SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT " +
				"FROM XY_SMB_SHARES " +
				"ORDER BY SHARE_NAME ");
			// On success, the statement and result set pass to the returned JDBCResultSet and are
			// not closed here.
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			// They are closed here only when the query fails. Close errors are ignored so that the
			// original exception is the one reported.
			try {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			} catch (SQLException l_sqe2) {}
			throw new InternalException("SMBShareSql:81", l_sqe);
		}		
	}
	
	/**
	 * find share(s)
	 * @param p_dbcon, the JDBCConnection to use.
	 * @param p_shareName, the name of the share to locate
	 * @param p_vs, the virtual server with the share
	 * @return JDBCResultSet ready to iterate results.
	 */
	public JDBCResultSet findShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_vs)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try { 
			l_stmt = p_dbcon.prepareStatement(
				"SELECT SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT " +
				"FROM XY_SMB_SHARES " +
				"WHERE " +
				"SHARE_NAME = ? " + 
				"AND " +
				"VIRTUAL_SERVER = ? "
				);
			l_stmt.setString(1, p_shareName);
			l_stmt.setInt(2, p_vs.hashCode());
			// The result is empty when no share matches that name on that virtual server.
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			} catch (SQLException l_sqe2) {}
			throw new InternalException("SMBShareSql:64", l_sqe);
		}
	}

	/**
	 * attempt to add a share. if the share already exists in this virtual server,
	 * no action is taken, else a new share is added to the database. 
	 * @param p_shareName, the name of the share
	 * @param p_virtualServer, the virtual server to add the share to
	 * @param p_directoryName, the directory path within the virtual server.
	 * @param p_comment, the comment for the share.
	 * @return boolean true if the share was added, false if it already exists.
	 */
	public boolean addShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_virtualServer,
		String p_directoryName, String p_comment)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		try {
			try {
				// Selecting from BRIDELIN_DUAL with NOT EXISTS inserts at most one row, and only
				// when the name and server pair is absent.
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XY_SMB_SHARES (SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, " +
						"SHARE_COMMENT) " + 
					"SELECT ?, ?, ?, ? " +
					"FROM BRIDELIN_DUAL " +
					"WHERE " +
					"NOT EXISTS (" +
					"SELECT SHARE_NAME " +
					"FROM XY_SMB_SHARES " +
					"WHERE " +
					"SHARE_NAME = ? " +
					"AND " + 
					"VIRTUAL_SERVER = ?" +
					")"
					);
				l_stmt.setString(1, p_shareName);
				l_stmt.setInt(2, p_virtualServer.hashCode());
				((JDBCPreparedStatement) l_stmt
					).setUTF8String(3, p_directoryName);
				l_stmt.setString(4, p_comment);
				// Parameters 5 and 6 repeat the share name and server key for the NOT EXISTS
				// subquery.
				l_stmt.setString(5, p_shareName);
				l_stmt.setInt(6, p_virtualServer.hashCode());
				int l_rows = l_stmt.executeUpdate();
				// One row means the share was added, and zero means it already existed.
				return (l_rows == 1);
			} finally {
				if (l_stmt != null) l_stmt.close();
			}
		} catch (SQLException l_se) {
			throw new InternalException("SMBShareSql:60", l_se);
		}
	}

	// RCS field
	private static final String RCSVersion   = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/sql/SMBShareSql.java,v 42.0 2003/12/05 01:58:34 dev_b Exp $");
}
