/*
 * Opens database connections through the JDBC-ODBC bridge driver, which a static initializer loads
 * once when the class is first used. The constructor fills the pool bookkeeping fields inherited
 * from JDBCConnection and turns auto-commit off, so statements group into transactions the caller
 * must commit or roll back. Result sets come back wrapped in JdbcOdbcResultSet, and both
 * temporary-table methods always throw.
 */
package com.bridelin.common.dbConnect.jdbcodbc;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.XSSLog;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JdbcOdbcConnection class creates a jdbc connection
 */
public class JdbcOdbcConnection extends JDBCConnection
{

	public JDBCResultSet getJDBCResultSet(Statement p_stmt, ResultSet p_rset)
	{
		// Passes this connection to the wrapper so the wrapper keeps a reference to the connection
		// that produced it.
		return(new JdbcOdbcResultSet(this, p_stmt, p_rset));
	}

	/*-------------------------------------------------------------------------------------*/

	public JdbcOdbcConnection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword) throws SQLException
	{

		m_poolIDString = p_poolIDString;

		m_poolID            = p_poolID;
		// Creation time in milliseconds since the epoch.
		m_created           = System.currentTimeMillis();
		// DriverManager picks the driver by URL; the bridge driver is registered by m_init at
		// class initialization, before any constructor can run.
		m_conn              = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
		m_conn.setAutoCommit(false);
	}

	/*-------------------------------------------------------------------------------------*/

	public String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		// Throws on every call, so callers must not use temporary tables with this connection
		// type.
		throw new InternalException("JdbcOdbcConnection :62 Temporary Table not supported");
	}

	/*-------------------------------------------------------------------------------------*/

	public void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		throw new InternalException("JdbcOdbcConnection :66 Temporary Table not supported");
	}

	/*-------------------------------------------------------------------------------------*/

	static private Object init()
	{
		try
		{
			// Loading the driver class registers it with DriverManager.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		}
		catch(Exception l_e)
		{
	 		// A failure is only logged, so the class still loads and getConnection later throws
	 		// SQLException if no driver accepts the URL.
	 		XSSLog.log(XSSLog.ERROR,"JdbcOdbcConnection:1010","Failed to Load JdbcOdbc driver",StringUtil.getExceptionStackTrace(l_e));
		}

		return(null);
	}

	/**
	 * Exists only to run init() once at class initialization; the stored value is always null.
	 */
	static private final Object m_init = init();

	/*-------------------------------------------------------------------------------------*/

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/jdbcodbc/JdbcOdbcConnection.java,v 42.4 2004/06/17 22:22:49 jdoe Exp $");

}
