/*
 * Holds the PostgreSQL server, port and database name as observable fields and converts them to
 * and from a jdbc:postgresql URL. Install connections use the inherited username and password with
 * autocommit off. The other methods supply Postgres-specific schema detection, a table handler and
 * statistics gathering. The URL is never stored: getJDBCURL rebuilds it from the fields on each
 * call, and setJDBCURL parses it back into them.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.PostgresTableHandler;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InvalidJDBCURLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Implements Postgres db specific info.
 *
 */
public abstract class PostgresDatabaseInfoImpl extends DatabaseInfoImpl
{
	public PostgresDatabaseInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
	}
	
	public void parseSavedJDBCURL(String p_jdbcURL) throws InvalidJDBCURLException
	{
		StringTokenizer l_colonParser = new StringTokenizer(p_jdbcURL, ":");
		
		if (l_colonParser.countTokens() != 4)
		{
			throw new InvalidJDBCURLException("PostgresDatabaseInfoImpl:71", "Not enough or too many : in the string");
		}
		
		l_colonParser.nextToken();
		l_colonParser.nextToken();
		String l_thirdToken = l_colonParser.nextToken();
		String l_serverName = l_thirdToken.substring(2);//kill the //
		String l_fourthToken = l_colonParser.nextToken();
		StringTokenizer l_slashParser = new StringTokenizer(l_fourthToken, "/");
		if (l_slashParser.countTokens() < 2)
		{
			throw new InvalidJDBCURLException("PostgresDatabaseInfoImpl:71", "Missing port or database name in the string");
		}
		String l_serverPort = l_slashParser.nextToken();
		String l_dbName = l_slashParser.nextToken();
		// Parsed before any setter runs, so a bad port leaves all three fields unchanged.
		int l_serverPortNumber;
		try
		{
			l_serverPortNumber = Integer.parseInt(l_serverPort);
		}
		catch (NumberFormatException l_nfe)
		{
			throw new InvalidJDBCURLException("PostgresDatabaseInfoImpl:71", "Port is not a number in the string");
		}
		
		getServerName().setValue(l_serverName);
		getServerPort().setValue(l_serverPortNumber);
		getDatabaseName().setValue(l_dbName);
		
	}
	
	
	public String generateJDBCURL() throws NoValueException
	{
		StringBuffer l_return = new StringBuffer("jdbc:postgresql://");
		l_return.append(m_serverName.getValue());
		l_return.append(":");
		l_return.append(m_serverPort.getValue());
		l_return.append("/");
		l_return.append(m_databaseName.getValue());
		return l_return.toString();
	}
	
	public String getJDBCURL() throws NoValueException
	{
		return generateJDBCURL();
	}
	
	public void setJDBCURL(String p_jdbcURL) throws InvalidJDBCURLException
	{
		parseSavedJDBCURL(p_jdbcURL);
	}
	
	public ObservableString getServerName() { return m_serverName;}
	
	public ObservableInteger getServerPort() { return m_serverPort;}

	public ObservableString getDatabaseName() { return m_databaseName;}

	/**
	 * Autocommit is off, so the caller owns commit and rollback; the SQLException itself is
	 * wrapped as the cause of CanNotConnectException.
	 */
	public Connection getConnection() throws BridelinException
	{
		ensureJDBCDriverLoads();
		try
		{

			Connection l_return = DriverManager.getConnection(generateJDBCURL(), getUsername().getValue(), getPassword().getValue());
			l_return.setAutoCommit(false);
			return l_return;
		}
		catch (java.sql.SQLException l_se)
		{
			throw new CanNotConnectException("PostgresDatabaseInfoImpl:192", l_se);
		}
	}

	public String getDriverClassName() { return "org.postgresql.Driver";}

	/**
	 * pg_tables lists unquoted names in lower case, hence toLowerCase. It covers the tables of all
	 * schemas in the connected database, so a match in any schema returns true.
	 */
	public boolean isSchemaInUse(Connection p_connection) throws InstallModelException
	{
		String l_tableName = "BRIDELIN_VERSION";
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;

		try
		{
			l_stmt = p_connection.prepareStatement(
					"SELECT TABLENAME FROM PG_TABLES WHERE TABLENAME = ?");
			l_stmt.setString(1, l_tableName.toLowerCase());
			l_rset = l_stmt.executeQuery();

			boolean l_found = l_rset.next();
			l_rset.close();
			l_stmt.close();
			return l_found;
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}

				if (l_stmt != null)
				{
					l_stmt.close();
					}
			}
			catch (SQLException l_sqe2)
			{
				// cleanup failures are ignored; the original exception is reported below
			}
			throw new InstallModelException("PostgresDatabaseInfoImpl:229", l_sqe);
		}
	}
	
	public TableHandler getTableHandler()
	{
		return new PostgresTableHandler();
	}
	
	/**
	 * Collect statistics on the postgres DB.
	 */
	public void analyzeDatabase(Connection p_dbcon) throws SQLException
	{
		// VACUUM cannot run inside a transaction block, so pending work is committed and
		// autocommit is switched on for the statement. The finally block switches it back off,
		// keeping the transactional mode that getConnection set up.
		p_dbcon.commit();
		p_dbcon.setAutoCommit(true);
		try
		{
			PreparedStatement l_stmt = p_dbcon.prepareStatement(
				"VACUUM ANALYZE");
			try
			{
				l_stmt.execute();
			}
			finally
			{
				l_stmt.close();
			}
		}
		finally
		{
			p_dbcon.setAutoCommit(false);
		}
		p_dbcon.commit();
	}	
	

	/**
	 * No default database name here; the docstore subclass sets one.
	 */
	private ObservableString m_databaseName = new ObservableString();
	private ObservableString m_serverName = new ObservableString("localhost");
	private ObservableInteger m_serverPort = new ObservableInteger(5432);
}
