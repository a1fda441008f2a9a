package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.db2.DB2TableHandler;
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

/** @see DatabaseInfoImpl **/

public abstract class DB2DatabaseInfoImpl extends DatabaseInfoImpl
{
	public String getDriverClassName()
	{
		return "com.ibm.db2.jcc.DB2Driver";
	}

	public DB2DatabaseInfoImpl(InstallModel p_model) { super(p_model); }

	public String generateJDBCURL() throws NoValueException
	{
		StringBuffer l_return = new StringBuffer();
		l_return.append("jdbc:db2://");
		l_return.append(getServerName().getValue());
		l_return.append(":");
		l_return.append(getServerPort().getValue());
		l_return.append("/");
		l_return.append(getDatabaseName().getValue());

		return l_return.toString();
	}

	public String getJDBCURL() throws NoValueException { return generateJDBCURL(); }

	public void setJDBCURL(String p_jdbcURL) throws InvalidJDBCURLException { parseSavedJDBCURL(p_jdbcURL); }


	/**
	validate that p_jdbcURL is in the right format:<br>
	"jdbc:db2://servername:portnumer/dbname<br>
	**/
	public void parseSavedJDBCURL(String p_jdbcURL) throws InvalidJDBCURLException
	{
		// Splits on colons, so the example URL yields jdbc, db2, //host and 50000/SAMPLE, which is
		// exactly four tokens. A URL with any extra colon is rejected.
		StringTokenizer l_colonParser = new StringTokenizer(p_jdbcURL, ":");
		if (l_colonParser.countTokens() != 4)
		{
			throw new InvalidJDBCURLException("DB2DatabaseInfoImpl:84", "Not enough or too many : in the string");
		}

		// Skips the jdbc and db2 tokens without checking their text.
		l_colonParser.nextToken();
		l_colonParser.nextToken();
		String l_thirdToken = l_colonParser.nextToken();
		String l_serverName = l_thirdToken.substring(2); //get rid of the JDBC //
		String l_fourthToken = l_colonParser.nextToken();

		StringTokenizer l_slashParser = new StringTokenizer(l_fourthToken, "/");
		// A fourth token without both a port and a database name is rejected.
		if (l_slashParser.countTokens() < 2)
		{
			throw new InvalidJDBCURLException("DB2DatabaseInfoImpl:84", "Missing port or database name in the string");
		}
		// Only the first two slash-separated parts are read, and anything after a further slash is
		// ignored.
		String l_serverPort = l_slashParser.nextToken();
		String l_dbName = l_slashParser.nextToken();

		// A non-numeric port is rejected.
		int l_serverPortNumber;
		try
		{
			l_serverPortNumber = Integer.parseInt(l_serverPort);
		}
		catch (NumberFormatException l_nfe)
		{
			throw new InvalidJDBCURLException("DB2DatabaseInfoImpl:84", "Port is not a number in the string");
		}

		// The fields are written only after every check passes, so a rejected URL leaves the
		// previous settings unchanged.
		getServerName().setValue(l_serverName);
		getServerPort().setValue(l_serverPortNumber);
		getDatabaseName().setValue(l_dbName);

	}

	public ObservableString getServerName() { return m_serverName; }
	public ObservableInteger getServerPort() { return m_serverPort; }
	public ObservableString getDatabaseName() { return m_databaseName; }
	public ObservableString getIndexTablespace(){return m_indexTablespace;}
	public ObservableString getTableTablespace(){return m_tableTablespace;}

	/**
	 * Reads both tablespace values at call time and builds a new handler on each call. A
	 * NoValueException from either value propagates.
	 */
	public TableHandler getTableHandler() throws NoValueException { return new DB2TableHandler(m_tableTablespace.getValue(), m_indexTablespace.getValue()); }


	public boolean isSchemaInUse(Connection p_connection) throws InstallModelException
	{
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;
		try
		{
			// Any row means a table named BRIDELIN_VERSION exists. The query does not filter on
			// schema, so a match in any schema counts.
			l_stmt = p_connection.prepareStatement("SELECT TABNAME FROM SYSCAT.TABLES WHERE TABNAME ='BRIDELIN_VERSION'");
			l_rset = l_stmt.executeQuery();
			boolean l_return = l_rset.next();
			l_rset.close();
			l_stmt.close();
			// Ends the read transaction that the query opened, since connections from
			// getConnection do not auto-commit.
			p_connection.rollback();
			return l_return;
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new InstallModelException("DB2DatabaseInfo:177", l_sqe.getMessage());
		}
	}


	public Connection getConnection() throws BridelinException
	{
		ensureJDBCDriverLoads();
		try
		{
			Connection l_return = DriverManager.getConnection(generateJDBCURL(), getUsername().getValue(), m_password.getValue());
			// With auto-commit off, work done through this connection becomes permanent only when
			// the caller commits.
			l_return.setAutoCommit(false);
			return l_return;
		}
		catch(SQLException l_se) { throw new CanNotConnectException("DB2DatabaseInfo:212", l_se); }
	}
	public void analyzeDatabase(Connection p_dbcon) throws SQLException
	{
	}

	/**
	@return true if the exception indicates an object doesn't exist.

	Error code: -204  SQLState: 42704  means the name is undefined.
	**/
	public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
	{
		//if the error here is that the name does not exist, it can be ignored.  But if another happens, it is logged
		if (l_sqe.getErrorCode() == -204) return true;
		// Any other error is printed here before the caller is told it cannot be ignored.
		l_sqe.printStackTrace();
		return false;
	}


	/**
	error code: -204 sql state: 42704 means the name is undefined.
	**/
	public boolean isSQLExceptionOKDuringDropSequences(SQLException l_sqe)
	{
		// Unlike the table variant, other errors return false without being printed.
		if (l_sqe.getErrorCode() == -204) return true;
		return false;
	}

	private ObservableString m_serverName = new ObservableString();
	private ObservableString m_databaseName = new ObservableString();
	/**
	 * The port starts at 50000 until setJDBCURL or a caller sets another value.
	 */
	private ObservableInteger m_serverPort = new ObservableInteger(50000);
	private ObservableString m_indexTablespace=new ObservableString();
	private ObservableString m_tableTablespace=new ObservableString();
}
