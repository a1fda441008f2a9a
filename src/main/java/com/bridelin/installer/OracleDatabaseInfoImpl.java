/*
 * Holds the Oracle connection settings (server, port, database name, system password and two
 * tablespace names) as observable fields with defaults, and turns them into a thin-driver JDBC URL
 * and parses them back out of one. Install connections are built from that URL plus the inherited
 * username and password, with autocommit off. tryConnect and validateDBParameters log in
 * separately as SYSTEM to check the server. validateReadyToInstall chains the inherited checks
 * with the SYSTEM-level parameter checks, and the remaining methods supply Oracle-specific SQL for
 * schema detection, statistics gathering and tolerated drop or create errors.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InvalidJDBCURLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Implements the ORACLE db specific details
 */

public abstract class OracleDatabaseInfoImpl extends DatabaseInfoImpl
{
	
	public OracleDatabaseInfoImpl(InstallModel p_model)
	{
		super(p_model);
	}

	/**
	 * The inherited checks run first, so the SYSTEM login is only attempted after they pass; a
	 * failure in either reaches the caller as the thrown exception.
	 */
	public void validateReadyToInstall() throws BridelinException
	{
		super.validateReadyToInstall();

			//make sure we can connect and get all of the DB configuration params.
		validateDBParameters();
	}




	public String generateJDBCURL() throws NoValueException
	{
		StringBuffer l_return = new StringBuffer("jdbc:oracle:thin:@");
		l_return.append(getServerName().getValue());
		l_return.append(":");
		l_return.append(getServerPort().getValue());
		l_return.append(":");
		l_return.append(getDatabaseName().getValue());
		return l_return.toString();
	}
	
	public void parseSavedJDBCURL(String p_url) throws InvalidJDBCURLException
	{
		StringTokenizer l_tokenizer = new StringTokenizer(p_url, ":");
		if ((l_tokenizer.countTokens() != 6))
		{
			throw new InvalidJDBCURLException("OracleDatabaseInfoImpl:79", "Not enough or too many : in the string");
		}
		l_tokenizer.nextToken();
		l_tokenizer.nextToken();
		l_tokenizer.nextToken();
		String l_serverNamePlusAtSign = l_tokenizer.nextToken();
		// Fields are set one by one, so a non-numeric port is rejected after the server name has
		// already changed.
		getServerName().setValue(l_serverNamePlusAtSign.substring(1));
		
		String l_portNumber = l_tokenizer.nextToken();
		try
		{
			getServerPort().setValue(Integer.parseInt(l_portNumber));
		}
		catch (NumberFormatException l_nfe)
		{
			throw new InvalidJDBCURLException("OracleDatabaseInfoImpl:79", "Port is not a number in the string");
		}
		
		String l_databaseName = l_tokenizer.nextToken();
		getDatabaseName().setValue(l_databaseName);
	}

	/**
	 * The URL is never stored; it is rebuilt from the current server, port and database fields on
	 * every call, and setJDBCURL writes back into those same fields.
	 */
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
	public ObservableString getIndexTablespace() { return m_indexTablespace;}
	public ObservableString getTableTablespace() { return m_tableTablespace;}

	public String getDriverClassName() {return "oracle.jdbc.driver.OracleDriver";}


	public ObservableString getSystemPassword() { return m_systemPassword;}

	/**
	 * Logs in with the inherited username and password, not SYSTEM. Autocommit is turned off, so
	 * the caller must commit or roll back its own work; an SQLException becomes
	 * CanNotConnectException carrying the exception text.
	 */
	public Connection getConnection() throws BridelinException
	{
		ensureJDBCDriverLoads();
			
		try
		{
			String l_password = getPassword().getValue();
			String l_username = getUsername().getValue();
			String l_url = generateJDBCURL();

			Connection l_return = DriverManager.getConnection(l_url, l_username, l_password);
			l_return.setAutoCommit(false);
			return l_return;
		}
		catch (java.sql.SQLException l_se)
		{
			throw new CanNotConnectException("OracleDatabaseInfoImpl:151", l_se.toString());
		}
	}

	/**
	 * Reports whether BRIDELIN_VERSION exists among the tables owned by the connected user. Oracle
	 * keeps unquoted names in upper case in USER_TABLES, hence toUpperCase, and any returned row
	 * means true. On SQLException the result set and statement are closed quietly and the error is
	 * wrapped in InstallModelException.
	 */
	public boolean isSchemaInUse(Connection p_connection) throws InstallModelException
	{
		String l_tableName = "BRIDELIN_VERSION";
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;
		
		try
		{
			l_stmt = p_connection.prepareStatement(
					"SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = ?");
			l_stmt.setString(1, l_tableName.toUpperCase());
			l_rset = l_stmt.executeQuery();

			boolean l_return = l_rset.next();
			l_rset.close();
			l_stmt.close();
			return l_return;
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
			throw new InstallModelException("OracleDatabaseInfo:187", l_sqe);
		}
	}

      /**
       * Collect statistics on the oracle DB.
       */
	public void analyzeDatabase(Connection p_dbcon) throws SQLException
	{
		// The first commit ends any open transaction before the PL/SQL block runs, and the last
		// one follows it. DBMS_STATS samples 1 percent of rows and, with CASCADE, also covers
		// indexes. The statement is closed even if execute throws, but in that case the final
		// commit is skipped.
		p_dbcon.commit();
		PreparedStatement l_stmt = p_dbcon.prepareStatement("BEGIN DBMS_STATS.GATHER_SCHEMA_STATS(OWNNAME=>NULL, ESTIMATE_PERCENT=>1, CASCADE=>TRUE); END;");
		try
		{
			l_stmt.execute();
		}
		finally
		{
			l_stmt.close();
		}
		p_dbcon.commit();
	}
	
	public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
	{
            //these SQL exceptions signify tables or procedures already dropped, this is fine
            if ((l_sqe.getErrorCode() == 942) || 
                (l_sqe.getErrorCode() == 4043)) {
                return true;
            } else {
                return false;
            }
	}

	public boolean isSQLExceptionOKDuringDropSequences(SQLException l_sqe)
	{
            //this SQL exception signifies sequences already dropped, this is fine
            if (l_sqe.getErrorCode() == 2289) {
                return true;
            } else {
                return false;
            }
	}

	public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable(SQLException l_sqe)
	{
            //this SQL exception signifies Upgrade Restart table already created
            if (l_sqe.getErrorCode() == 955) {
                return true;
            } else {
                return false;
            }
	}


	/**
	 * Proves that SYSTEM can log in with the configured system password, after the inherited
	 * check. The connection does no work: it is rolled back and closed in finally, and close still
	 * runs if rollback throws. Any SQLException, including one from rollback or close, becomes
	 * CanNotConnectException with its message.
	 */
	public void tryConnect() throws BridelinException
	{
		super.tryConnect();
		
		Connection l_conn = null;
		String l_JDBCURL = generateJDBCURL();
		
		try
		{
			try
			{
				m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[] {getJDBCURL(), "SYSTEM"}, null);
				l_conn = DriverManager.getConnection(l_JDBCURL, "SYSTEM", m_systemPassword.getValue());
				m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
			}
			finally
			{
				if (l_conn != null)
				{
					try
					{
						l_conn.rollback();
					}
					finally
					{
						l_conn.close();
					}
				}
			}
		}
		catch (java.sql.SQLException l_sqe)
		{
			throw new CanNotConnectException("OracleDatabaseInfo:210", l_sqe.getMessage());
		}
	}
	
	
	/**
	 * Logs in as SYSTEM and reads the block size, the 8k cache size when needed, and the national
	 * character set. A login failure becomes CanNotConnectException. Any SQL error after login,
	 * such as getInt failing because a query returned no row, becomes InstallerException
	 * ERROR_USING_SYSTEM_ACCOUNT. The InstallerExceptions thrown for a failed check pass straight
	 * through, and finally closes the connection on every path after login.
	 */
	protected void validateDBParameters() throws InstallerException, CanNotConnectException, com.bridelin.common.api.NoValueException
	{
		String l_JDBCURL = generateJDBCURL();
		
		m_parent.announceShowMessage("VALIDATE_ORACLE_INSTALL", null);
			
		Connection l_dbcon = null;
		boolean l_connected = false;
	
		try
		{
			m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[] {getJDBCURL(), "SYSTEM"}, null);
			l_dbcon = DriverManager.getConnection(l_JDBCURL, "SYSTEM", m_systemPassword.getValue());
			m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
			l_connected = true;
		}
		catch (java.sql.SQLException l_sqe)
		{	
			throw new CanNotConnectException("OracleDatabaseInfo:210", l_sqe.getMessage());
		}
		
		try
		{
			l_dbcon.setAutoCommit(false);
			Statement l_stmt = l_dbcon.createStatement();
			
			ResultSet l_rset = l_stmt.executeQuery("SELECT TO_NUMBER(VALUE) FROM V$PARAMETER WHERE NAME = 'db_block_size'");
			l_rset.next();
			int l_blockSize = l_rset.getInt(1);
			l_rset.close();
			
			//for a DB block size below 8k, we have to check if there is an 8k buffer cache
			if (l_blockSize < 8132)
			{
				l_rset = l_stmt.executeQuery("SELECT TO_NUMBER(VALUE) FROM V$PARAMETER WHERE NAME = 'db_8k_cache_size'");
				// A missing db_8k_cache_size row and a row holding 0 are both rejected as
				// BLOCK_SIZE_8K. Example: db_block_size 4096 with db_8k_cache_size 0 fails, while
				// db_block_size 8192 skips this check.
				if (!l_rset.next())
				{
					throw new InstallerException("OracleDatabaseInfoImpl:424", "BLOCK_SIZE_8K", "");
				}
				l_blockSize = l_rset.getInt(1);
				
				//an 8k buffer cache of size 0 is not usable
				if (l_blockSize == 0)
				{
					throw new InstallerException("OracleDatabaseInfoImpl:421", "BLOCK_SIZE_8K", "");
				}
			}
			l_rset.close();
			
			l_rset = l_stmt.executeQuery("SELECT VALUE FROM V$NLS_PARAMETERS WHERE PARAMETER = 'NLS_NCHAR_CHARACTERSET'");
			l_rset.next();
			String l_charset = l_rset.getString(1);
			// Exactly two values are accepted, UTF8 and AL16UTF16, compared case-sensitively;
			// anything else stops validation with NATIONAL_CHARACTERSET_UTF8.
			if (!l_charset.equals("UTF8") && !l_charset.equals("AL16UTF16"))
			{
				throw new InstallerException("OracleDatabaseInfoImpl:426", "NATIONAL_CHARACTERSET_UTF8", "");
			}
			l_rset.close();
			l_stmt.close();
			l_dbcon.close();
			m_parent.announceShowMessage("DB_SETUP_VALID", null);
		}
		catch (java.sql.SQLException l_sqe)
		{	
			throw new InstallerException("OracleDatabaseInfoImpl:435", "ERROR_USING_SYSTEM_ACCOUNT", l_sqe.toString());
		}
		finally
		{
			try
			{
				l_dbcon.close();
			}
			catch (java.sql.SQLException l_sqe2)
			{
				// cleanup failures are ignored; the original exception is reported
			}
		}
	}


	/**
	 * These defaults hold until the user or parseSavedJDBCURL changes them; the system password is
	 * the one field created with no default.
	 */
	private ObservableString m_serverName = new ObservableString("localhost");
	private ObservableString m_databaseName = new ObservableString("ORCL");
	private ObservableInteger m_serverPort = new ObservableInteger(1521);
	private ObservableString m_systemPassword = new ObservableString();
	private ObservableString m_indexTablespace = new ObservableString("INDX");
	private ObservableString m_tableTablespace = new ObservableString("USERS");

	
}
