/*
 * Opens a DB2 JDBC connection for one pool, recording the pool IDs and creation time in the
 * inherited fields, and wraps each statement and result set in the generic result-set type.
 * Temporary tables are refused: both temporary-table calls always throw InternalException.
 */
package com.bridelin.common.dbConnect.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.GenericResultSet;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC connection to a DB2 database (driver com.ibm.db2.jcc.DB2Driver on the class path).
 */
public class DB2Connection extends JDBCConnection
{
	public DB2Connection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword) throws SQLException
	{
		m_poolIDString = p_poolIDString;
		m_poolID = p_poolID;
		m_created = System.currentTimeMillis();
		m_conn = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
		// Auto-commit is off, so work done on this connection stays pending until the caller
		// commits or rolls back.
		m_conn.setAutoCommit(false);
	}

	public JDBCResultSet getJDBCResultSet(Statement p_stmt, ResultSet p_rset)
	{
		return new GenericResultSet(p_stmt, p_rset);
	}

	/**
	 * The number after the class name in the message tells the two refusals apart.
	 */
	public String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		throw new InternalException("DB2Connection:10 Temporary Table not supported");
	}

	public void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		throw new InternalException("DB2Connection:20 Temporary Table not supported");
	}
}
