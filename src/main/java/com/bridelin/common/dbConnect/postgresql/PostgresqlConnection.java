/*
 * Opens a PostgreSQL connection for a pool and prepares it before use: auto-commit off,
 * server-side prepares disabled, and a session temporary table for full-text search created for
 * every pool except the two named ones. Setup is committed, and the connection is closed again if
 * any step fails. All search callers on a connection share that one table.
 * initializeTemporaryTable only returns its name, and cleanupTemporaryTable empties it. Prepared
 * statements are wrapped in PostgresqlJDBCPreparedStatement, and the Fastpath API is exposed for
 * the blob code.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.XSSLog;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.PGConnection;
import org.postgresql.fastpath.Fastpath;

/**
 * The PostgresqlConnection class creates a jdbc connection
 */
public class PostgresqlConnection extends JDBCConnection
{

	/*-------------------------------------------------------------------------------------*/

	private static final String SEARCH_TEMP_TABLE_NAME = "XYF_FULL_TEXT_SEARCH_TEMP";

	/*-------------------------------------------------------------------------------------*/

	public JDBCResultSet getJDBCResultSet(Statement p_stmt, ResultSet p_rset)
	{
		// Passes this connection to the wrapper so the result set can refer back to it.
		return(new PostgresqlResultSet(this, p_stmt, p_rset));
	}

	/*-------------------------------------------------------------------------------------*/

	public PostgresqlConnection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword) throws SQLException
	{

		m_poolIDString = p_poolIDString;

		m_poolID            = p_poolID;
		m_created           = System.currentTimeMillis();
		m_conn              = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
		// Becomes true only after the commit below; until then, the finally block closes the
		// connection, so a half-configured connection never leaks, and the exception still
		// propagates.
		boolean l_ok = false;
		try
		{
		// the code works in transactions: commit and rollback are its own
		m_conn.setAutoCommit(false);
		// PostgresqlBlob detects the int format of its binary cursors once per pool: keep the driver
		// from switching statements to binary transfer after their fifth run
		((PGConnection)m_conn).setPrepareThreshold(0);

		// Create a temporary table if this is not the BRIDELIN_POOL and not the ParameterMaster pool

		if (!p_poolIDString.equals("BRIDELIN_POOL") && !p_poolIDString.equals("ParameterMaster"))
		{
			Statement l_stmt = null;

			try
			{
				l_stmt	= m_conn.createStatement();
				// PostgreSQL temporary tables are private to the session and dropped when it ends,
				// so every pooled connection has its own table under the same name. A failure here
				// closes the statement and then, through l_ok, the connection.
				l_stmt.execute("CREATE TEMPORARY TABLE " + SEARCH_TEMP_TABLE_NAME +
								" (QUERY_ID INTEGER NOT NULL, " +
								" VIRTUAL_SERVER INTEGER NOT NULL, " +
								" FULL_PATH TEXT NOT NULL " +
								")");
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}

		// Commits the table creation; without it, a later rollback on this connection would drop
		// the table again.
		m_conn.commit();
		l_ok = true;
		}
		finally
		{
			if (!l_ok)
			{
				try
				{
					m_conn.close();
				}
				catch (SQLException l_ce)
				{
				}
			}
		}
	}

	/*-------------------------------------------------------------------------------------*/

	public Fastpath getFastpathAPI() throws InternalException
	{
		try
		{
			// The cast requires m_conn to be the PostgreSQL driver's connection.
			return(((PGConnection)m_conn).getFastpathAPI());
		}
		catch (SQLException l_se)
		{
			// Wraps the SQLException so callers only deal with InternalException.
			throw new InternalException("PostgresqlConnection:10", l_se);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	public String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		// Ignores both arguments, so every caller on this connection gets the same table; its
		// QUERY_ID column is there to keep rows apart.
		return(SEARCH_TEMP_TABLE_NAME);
	}

	/*-------------------------------------------------------------------------------------*/

	public void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		// With auto-commit off, the DELETE below stays pending until a commit, so the connection
		// is marked as holding work to commit.
		m_needToCommit = true;
		Statement l_stmt = null;

		try
		{
			try
			{
				l_stmt = m_conn.createStatement();
				// Removes all rows, not only those for p_uniqueID, and keeps the table itself for
				// later queries on this connection.
				l_stmt.execute("DELETE FROM " + SEARCH_TEMP_TABLE_NAME);
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			// A failure is only logged; the caller is not told, and the rows may remain.
			XSSLog.logException(XSSLog.ERROR, "PostgresqlConnection:126", "Failure in truncating temporary table", l_se);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement)
	{
		// Overrides the base-class hook so every prepared statement made by this connection is
		// wrapped in the PostgreSQL-specific class.
		return(new PostgresqlJDBCPreparedStatement(p_stmt, p_sql, p_dbcon, p_namedStatement));
	}

	/*-------------------------------------------------------------------------------------*/

	static
	{
		try
		{
			// Runs once at class load and registers the driver with DriverManager before any
			// constructor calls getConnection.
			Class.forName("org.postgresql.Driver");
		}
		catch(Exception l_e)
		{
	 		// Only logged; constructors then fail in getConnection if no driver accepts the URL.
	 		XSSLog.logException(XSSLog.ERROR,"PostgresqlConnection:1010","Failed to Load PostgreSQL JDBC driver", l_e);
		}
	}

	/*-------------------------------------------------------------------------------------*/

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/postgresql/PostgresqlConnection.java,v 42.5 2004/06/17 22:22:50 jdoe Exp $");

}
