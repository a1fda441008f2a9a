/*
 * Reads and deletes rows of XY_RUNNING_SERVERS, keyed by host and internal admin port, through a
 * JDBCConnection the caller supplies. The two query methods hand both the statement and the result
 * set to getJDBCResultSet and do not close them on success. They close them only when an
 * SQLException occurs, then rethrow it as an InternalException. removeServer closes its statement
 * on every path. None of these methods commits or closes the connection.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ServerSql
{
	/**
	 * Matches on both host and port, so the result is empty when no running server is registered
	 * under that pair.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, String p_ipAddress, int p_port) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT "
					+ "HOST, "
					+ "INTERNAL_ADMIN_PORT, "
					+ "SERVER_GROUP, "
					+ "DATE_STARTED FROM XY_RUNNING_SERVERS "
					+ "WHERE "
					+ "HOST = ? AND "
					+ "INTERNAL_ADMIN_PORT = ? ");

			l_stmt.setString(1, p_ipAddress);
			l_stmt.setInt(2, p_port);

			l_rset = l_stmt.executeQuery();

			// The statement goes along with its result set, so both stay open for whoever consumes
			// the returned wrapper.
			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		}
		catch (SQLException l_sqe)
		{
			// Cleanup runs only on failure, and a failing close is swallowed so that the original
			// SQLException is the one wrapped.
			try
			{
				if(l_rset!=null) l_rset.close();
				if(l_stmt!=null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {  }
			// getServers uses the same code, so the code alone does not tell which query failed.
			throw new InternalException("ServerSql:10", l_sqe);
		}
	}

	/**
	 * Returns every row with no filter or ORDER BY, so row order is whatever the database yields.
	 */
	public JDBCResultSet getServers(JDBCConnection p_dbcon) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT "
					+ "HOST, "
					+ "INTERNAL_ADMIN_PORT, "
					+ "SERVER_GROUP, "
					+ "DATE_STARTED FROM XY_RUNNING_SERVERS");

			l_rset = l_stmt.executeQuery();

			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if(l_rset!=null) l_rset.close();
				if(l_stmt!=null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {  }
			throw new InternalException("ServerSql:10", l_sqe);
		}
	}

	/**
	 * The row count is not checked, so removing a server that is not registered finishes without
	 * error.
	 */
	public void removeServer(JDBCConnection p_dbcon, String p_ipAddress, int p_adminPort) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try {
			try
			{
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_RUNNING_SERVERS WHERE HOST = ? AND INTERNAL_ADMIN_PORT = ?");

				l_stmt.setString(1, p_ipAddress);
				l_stmt.setInt(2, p_adminPort);
				l_stmt.executeUpdate();
			}
			finally
			{
				// This runs even when executeUpdate throws. A close failure is itself an
				// SQLException and is wrapped below as ServerSql:20.
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ServerSql:20", l_sqe);
		}
	}

	/**
	 * The static initializer registers this header with ClassVersionCache when the class is first
	 * initialized.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/sql/ServerSql.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
