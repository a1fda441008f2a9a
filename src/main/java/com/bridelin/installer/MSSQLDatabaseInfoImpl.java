package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.mssql.MssqlTableHandler;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* MSSQLDatabaseInfoImpl
*/
public abstract class MSSQLDatabaseInfoImpl extends DatabaseInfoImpl
{
	public MSSQLDatabaseInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
		m_driverClassName.setValue("com.inet.tds.TdsDriver");
	}
	
	/**
	 * Both owner getter pairs return the same fields; the owner defaults to "sa".
	 */
	public ObservableString getDatabaseOwnerUsername()
	{
		return m_ownerUsername;
	}
	
	public ObservableString getDatabaseOwnerPassword()
	{
		return m_ownerPassword;
	}
	
    public ObservableString getOwnerUsername()
    {
        return m_ownerUsername;
    }
    
    public ObservableString getOwnerPassword()
    {
        return m_ownerPassword;
    }
    
	public void validateReadyToInstall() throws BridelinException
	{
		// The case-sensitivity test needs a live connection, so SQL and IO failures from it are
		// wrapped as install-model errors.
		super.validateReadyToInstall();
		
		//there is no way to set this at installation time, but we can check to make sure it is set to a sane value.
		//this will be run on both the global schema and the docstores
		try
		{
			Connection l_conn = getConnection();
			try
			{
				if (!isDbCaseSensitive(l_conn))
				{
					throw new InstallModelException("MSSQLDatabaseInfoImpl:79", "DATABASE_NOT_CASE_SENSITIVE");
				}
			}
			finally
			{
				l_conn.close();
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("MSSQLDatabaseInfoImpl:84", l_sqe);
		}
		catch (IOException l_ioe)
		{
		    throw new InstallModelException("MSSQLDatabaseInfoImpl:86", l_ioe);
		}
	}
	
	/**
	* Try to connect to the database and announce the result through the installer model.
	*
	* @throws BridelinException Thrown if an error occurs. A failed
	*    connection is reported as a CanNotConnectException, which will allow
	*    the caller to determine what the problem might be.
	*/
	public void tryConnect() throws BridelinException
	{
		try
		{
			Connection l_conn = null;

			try
			{
		        // Opening the connection is the whole test. A getConnection failure already
		        // arrives as a CanNotConnectException and propagates unchanged.
		        m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[] {getJDBCURL(), getDatabaseOwnerUsername().getValue()}, null);
				l_conn = getConnection();
		        m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
			}
			finally
			{
				// Autocommit is off, so the rollback leaves nothing behind from the attempt. An
				// SQLException from it is reported as a failed connection.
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
		catch (SQLException l_sqe)
		{
		    throw new CanNotConnectException("DatabaseInfoImpl:143", l_sqe.getMessage());
		}
	}
	
    public Connection getConnection() throws BridelinException
    {
		// Runs before DriverManager so the configured driver class is loaded.
		ensureJDBCDriverLoads();
		
		try
		{
			// get the connection
			Connection l_return = DriverManager.getConnection(getJDBCURL(), getDatabaseOwnerUsername().getValue(), m_ownerPassword.getValue());
			// Callers must commit explicitly. The rollbacks in tryConnect and isDbCaseSensitive
			// rely on this to undo their work.
			l_return.setAutoCommit(false);

			return l_return;
		}
		catch (SQLException l_se)
		{
			throw new CanNotConnectException("MSSQLDatabaseInfoImpl:110", l_se);
		}
    }
    
	public ObservableString getEnteredJDBCURL()
	{
		return m_jdbcURL;
	}
    
	public void setJDBCURL(String p_jdbcURL)
	{
		m_jdbcURL.setValue(p_jdbcURL);
    }
    
    public String getJDBCURL() throws NoValueException
    {
    	return getEnteredJDBCURL().getValue();
    }
    
    public ObservableString getSettableDriverClassName()
    {
        return m_driverClassName;
    }
    
    public String getDriverClassName() throws NoValueException
    {
        return m_driverClassName.getValue();
    }
    
	public ObservableString getTableFilegroup()
	{
		return m_tableFilegroup;
	}
	
	public ObservableString getIndexFilegroup()
	{
		return m_indexFilegroup;
	}
    
	public TableHandler getTableHandler() throws NoValueException
	{
		return new MssqlTableHandler(m_tableFilegroup.getValue(), m_indexFilegroup.getValue());
	}
	
	/**
	 * True when a table named BRIDELIN_VERSION is visible through INFORMATION_SCHEMA; matching is by
	 * table name alone. No row means false.
	 */
	public boolean isSchemaInUse(Connection p_connection) throws NoValueException, InstallModelException
	{
		boolean usingSchema = false;
		String l_tableName = "BRIDELIN_VERSION";
		
		//query information_schema to see if the table exists
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;
		try
		{
			l_stmt = p_connection.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?");
			l_stmt.setString(1, l_tableName);
			l_rset = l_stmt.executeQuery();
			
			//if there is at least one row, then the table exists and we need to use that schema
			if (l_rset.next())
				{
					usingSchema = true;
				}
			l_rset.close();
			l_stmt.close();
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) 
					l_rset.close();
				if (l_stmt != null) 
					l_stmt.close();
			}
			catch (SQLException l_sqe2) 
			{
				//don't care
			}
			throw new InstallModelException("MssqlDatabaseInfoImpl:182", l_sqe);
		}
		
		return usingSchema;
	}

	/**
	 * Commits, then creates statistics for the database with sp_createstats.
	 */
	 public void analyzeDatabase(Connection p_dbcon) throws java.sql.SQLException
	 {
		 // Commits any pending work before building statistics, then commits again so the
		 // statistics persist.
		 p_dbcon.commit();
		 // prepareCall is needed because this is a JDBC call escape, not plain SQL.
		 PreparedStatement l_stmt = p_dbcon.prepareCall("{CALL sp_createstats}");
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

	/**
	 * Method testing what the collation settings are for the datbase.
	 * It first creates a simple table and tries to INSERT & SELECT 
	 * records into the table with differing case variations.
	 * The goal is to only test what case variation settings CAN
	 * work with this particular database, not what should work
	 * but doesn't.
	 */
	 public boolean isDbCaseSensitive(Connection p_dbcon) throws SQLException, IOException
	 {
		String l_tableName = "BRIDELIN_CASE_TEST";
		String l_columnName = "TEST";
		String l_helloWorld = "Hello World!";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		boolean l_foundRow = false;
		
		// Pending work is committed first, because the rollback in the finally block would
		// otherwise discard it along with the test table.
		p_dbcon.commit();
		
		try
		{
			//create table & insert test row
			l_stmt = p_dbcon.prepareStatement("CREATE TABLE " + l_tableName + " ( " + l_columnName + " VARCHAR(100))");
			l_stmt.execute();
			l_stmt.close();
			
			l_stmt = p_dbcon.prepareStatement("INSERT INTO " + l_tableName + " ( " + l_columnName + " ) " +  " VALUES ( '" + l_helloWorld + "' ) ");
			l_stmt.execute();
			l_stmt.close();
			
			//try to select out the test row based on 3 different case values.
			for (int l_i = 0; l_i < 3; l_i++)
			{
				String l_lookFor = null; 
				
				//select case sensitive select statement
				switch (l_i)
				{
					//try upper case
					case 1:
						l_lookFor = l_helloWorld.toUpperCase();
						break; 
						
					//try lower case
					case 2:
						l_lookFor = l_helloWorld.toLowerCase();
						break;
						
					//try the exact value
					default:
						l_lookFor = l_helloWorld;
				}
				
				l_stmt = p_dbcon.prepareStatement("SELECT " + l_columnName +  " FROM " +  l_tableName +	" WHERE " + l_columnName + " = ? ");
				l_stmt.setString(1, l_lookFor);
				
				l_rset = l_stmt.executeQuery();
				l_foundRow = l_rset.next();
				l_rset.close();
				l_stmt.close();
				
				//test results
				switch (l_i)
				{
					//upper case should not return any records, return false if it does
					case 1:
						if (l_foundRow)
						{
							return false;
						}
						break; 
						
					//lower case should not return any records, return false if it does
					case 2:
						if (l_foundRow)
						{
							return false;
						}
						break;
						
					//the exact value should return a row, throw exception if it doesn't
					default:
						if (!l_foundRow)
						{
							// Checked first, so a row that never landed is reported as an error
							// instead of as a case-sensitivity result.
							throw new IOException("INSERTION FAILURE");
						}
				}
			}
		}
		finally
		{
			//delete test table
			p_dbcon.rollback();
		}
		
		// Reached only when the exact match hit and both case variants missed.
		return true;
	 }
	
	/**
	 * SQLException is not a problem if the specified table does not exist.
	 */    
	 public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
	 {
		//base table "doesn't exist"
		if (l_sqe.getErrorCode() == 3701) 
			{
				return true;
			}
			
		//nope, not OK
		return false;

	 }
	 
    private ObservableString m_jdbcURL = new ObservableString();
    private ObservableString m_password = new ObservableString();
    private ObservableString m_ownerUsername = new ObservableString("sa");
    private ObservableString m_ownerPassword = new ObservableString();
	private ObservableString m_tableFilegroup = new ObservableString("DEFAULT");
	private ObservableString m_indexFilegroup = new ObservableString("DEFAULT");
	private ObservableString m_driverClassName = new ObservableString("com.inet.tds.TdsDriver");

}
