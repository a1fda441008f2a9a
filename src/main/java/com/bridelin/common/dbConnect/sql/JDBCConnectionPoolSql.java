/*
 * Reads and writes rows of XY_FILE_SYSTEMS, where each row describes a connection pool identified
 * by NAME and TYPE, and checks XY_ROOT_DIRECTORIES for directories that refer to a pool. The class
 * holds no state; every method works on the connection the caller passes in. The three query
 * methods return p_dbcon.getJDBCResultSet wrapping the open statement and result set, so the
 * caller gets both still open. On SQLException they close whatever they opened, log it, and throw
 * InternalException. The write methods close their statement in a finally block and wrap failures
 * without logging.
 */
package com.bridelin.common.dbConnect.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class consists of sql functions dealing with the JDBCConnectionPool objects.
 */
public class JDBCConnectionPoolSql
{
	// PUBLIC

	/**
	 *
	 * Returns the resultset for the poolDisplayName specified.
	 * If none exist, the resultset is empty.
	 *
	 * @param p_type file plug-in type
	 * @param p_displayName display name of the connection pool
	 * @return JDBC ResultSet
	 */
	public JDBCResultSet getConnectionPoolByDisplayName(JDBCConnection p_dbcon, String p_type, String p_displayName) throws InternalException
	{
		// Both start as null so the catch block closes only what was actually opened.
		PreparedStatement l_stmt = null;
		ResultSet         l_rset = null;	    
	    try
	    {
	    	// The query can return zero or more rows; the method does not check how many.
	    	l_stmt = p_dbcon.prepareStatement("SELECT NAME, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, TYPE, DISPLAY_NAME, FILTER_CLASS FROM XY_FILE_SYSTEMS WHERE TYPE = ? AND DISPLAY_NAME = ?");
			l_stmt.setString(1, p_type);
			((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_displayName);
			l_rset = l_stmt.executeQuery();
			
			// Neither the statement nor the result set is closed on this path, because the
			// returned wrapper carries both.
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
			
	    }
	    catch (SQLException l_sqe)
	    {
	    	// A failure while closing is swallowed so that the SQLException that gets logged and
	    	// rethrown is the one from the query.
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
	    	catch (SQLException l_sqe2){}
			    	
	    	XSSLog.logException(XSSLog.SQL_REQ_ERROR, "JDBCConnectionPoolSql:72", "Throwing InternalException", l_sqe);
	    	throw new InternalException("JDBCConnectionPoolSql:72", l_sqe);
			
	    }
	}
	
	/**
	 * Returns the resultset for the connction pool with p_id.
	 * If none exist, the resultset is empty.
	 *
	 * @param p_type file plug-in type
	 * @param p_id connection pool id
	 * @return JDBC Resultset
	 */
	public JDBCResultSet getConnectionPoolByID(JDBCConnection p_dbcon, String p_type, String p_id) throws InternalException
	{
		PreparedStatement l_stmt = null;
	    ResultSet         l_rset = null;
	    
	    try
	    {
			// The column list matches getConnectionPoolByDisplayName, so the same reading code
			// fits either result; only the filter differs, on NAME instead of DISPLAY_NAME.
			l_stmt = p_dbcon.prepareStatement("SELECT NAME, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, TYPE, DISPLAY_NAME, FILTER_CLASS FROM XY_FILE_SYSTEMS WHERE TYPE = ? AND NAME = ?");
			l_stmt.setString(1, p_type);
			// The id is bound with plain setString, unlike the display name.
			l_stmt.setString(2, p_id);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		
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
	    	catch (SQLException l_sqe2){}
			    	
	    	XSSLog.logException(XSSLog.SQL_REQ_ERROR, "JDBCConnectionPoolSql:106", "Throwing InternalException", l_sqe);
	    	throw new InternalException("JDBCConnectionPoolSql:106", l_sqe);
			
		}

	}
	
	/**
	 * Returns the resultset of the pool IDs from the XY_FILE_SYSTEMS table.
	 *
	 * @param p_type file plug-in type
	 * @return JDBC Resultset
	 */	
	public JDBCResultSet getConnectionPoolIDs(JDBCConnection p_dbcon, String p_type) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet         l_rset = null;
		
		try
		{
			
			// Returns only the NAME column, one row for each pool of this type.
			l_stmt = p_dbcon.prepareStatement("SELECT NAME FROM XY_FILE_SYSTEMS WHERE TYPE = ?");
			l_stmt.setString(1, p_type);			
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
			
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
			catch (SQLException l_sqe2){}
							
			XSSLog.logException(XSSLog.SQL_REQ_ERROR, "JDBCConnectionPoolSql:20", "Throwing InternalException", l_sqe);
			throw new InternalException("JDBCConnectionPoolSql:20", l_sqe);
						
		}    		
		
	}
	
	/**
	 * Deletes the connection pool with p_id.
	 *
	 * @param p_id connection pool id
	 * @param p_type file plug-in type
	 */
	public void deleteConnectionPool(JDBCConnection p_dbcon, String p_id, String p_type) throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try
			{
				// NAME is bound first and TYPE second, matching this method's (p_id, p_type)
				// order. The query methods take these arguments the other way round.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ? AND TYPE = ?");
				l_stmt.setString(1, p_id);
				l_stmt.setString(2, p_type);
				l_stmt.execute();
			}
			finally
			{
				// The statement is closed whether or not execute succeeds. An SQLException from
				// close is also turned into InternalException.
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("JDBCConnectionPoolSql:30", l_sqe);
		}
		
	}
	
	/**
	 * Inserts a new connection pool.
	 *
	 * @param p_dbcon JDBC Connection object 
	 * @param p_id connection pool id
	 * @param p_type file plug-in type
	 * @param p_displayName display name of the connection pool
	 */
	public void createJDBCConnectionPool(JDBCConnection p_dbcon, String p_id, String p_type, String p_dbUsername, String p_dbPassword, 
		            String p_dbType, String p_jdbcConnectionURL, int p_connectionExpiration, int p_maxConnections, 
					int p_minConnections, int p_connectionDeadSeconds, int p_storageLocation, int p_temporaryStorageLocation, 
					int p_temporaryDeleteDays, int p_systemDeleteAuditDays, String p_displayName, String p_filterClass) throws InternalException
	{
		PreparedStatement l_stmt = null;
						
		try
		{	
			try
			{
				// TYPE is the second column here, unlike in the SELECT lists. The 16 placeholders
				// must line up with setter indices 1 to 16 below.
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_FILE_SYSTEMS (NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, " +
						                          "CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, " +
						                          "CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, " +
						                          "TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, " +
						                          "SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS)" +
								                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
				l_stmt.setString(1, p_id);
				l_stmt.setString(2, p_type);
				l_stmt.setString(3, p_dbUsername);
				l_stmt.setString(4, p_dbPassword);
				l_stmt.setString(5, p_dbType);	
			
		        l_stmt.setString(6, p_jdbcConnectionURL);	
		        l_stmt.setInt(7, p_connectionExpiration);
		        l_stmt.setInt(8, p_maxConnections);
		        l_stmt.setInt(9, p_minConnections);
		        l_stmt.setInt(10, p_connectionDeadSeconds);
		        l_stmt.setInt(11, p_storageLocation);
		        l_stmt.setInt(12, p_temporaryStorageLocation);
		        l_stmt.setInt(13, p_temporaryDeleteDays);
		        l_stmt.setInt(14, p_systemDeleteAuditDays);	
		        ((JDBCPreparedStatement) l_stmt).setUTF8String(15, p_displayName);
		        l_stmt.setString(16, p_filterClass);
		        
		        l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("JDBCConnectionPoolSql:40", l_sqe);
		}
		
	}
	
	/**
	 * Sets this connection pool's parameters.
	 *
	 * @param p_poolID connection pool id
	 */
	public void setPoolParameters(JDBCConnection p_dbcon, String p_dbUsername, String p_dbPassword, 
		            String p_dbType, String p_jdbcConnectionURL, int p_connectionExpiration, int p_maxConnections, 
					int p_minConnections, int p_connectionDeadSeconds, int p_storageLocation, int p_temporaryStorageLocation, 
					int p_temporaryDeleteDays, int p_systemDeleteAuditDays, String p_poolID, String p_poolDisplayName, 
					String p_filterClass) throws InternalException
	{
		PreparedStatement l_stmt = null;	
		
		try
		{	
			try
			{
				// The WHERE clause matches on NAME alone, so the update is not restricted by TYPE.
				// NAME and TYPE themselves are never changed.
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_FILE_SYSTEMS SET DB_USERNAME = ?, DB_PASSWORD = ?, DATABASE_TYPE = ?, " +
					                              "JDBC_CONNECTION_URL = ?, CONNECTION_EXPIRATION_MINUTES = ?," +
								                  " MAX_CONNECTIONS = ?, MIN_CONNECTIONS = ?, CONNECTION_DEAD_SECONDS = ?, " +
								                  "STORAGE_LOCATION = ?, TEMPORARY_STORAGE_LOCATION = ?, " +
								                  "TEMPORARY_DELETE_DAYS = ?, SYSTEM_DELETE_AUDIT_DAYS = ?, " +
								                  "DISPLAY_NAME = ?, FILTER_CLASS = ? WHERE NAME = ?");
				
		        l_stmt.setString(1, p_dbUsername);
				l_stmt.setString(2, p_dbPassword);
				l_stmt.setString(3, p_dbType);	
				
		        l_stmt.setString(4, p_jdbcConnectionURL);	
		        l_stmt.setInt(5, p_connectionExpiration);
		        l_stmt.setInt(6, p_maxConnections);
		        l_stmt.setInt(7, p_minConnections);
		        l_stmt.setInt(8, p_connectionDeadSeconds);
				
		        l_stmt.setInt(9, p_storageLocation);
		        l_stmt.setInt(10, p_temporaryStorageLocation);
		        l_stmt.setInt(11, p_temporaryDeleteDays);
		        l_stmt.setInt(12, p_systemDeleteAuditDays);
		        ((JDBCPreparedStatement) l_stmt).setUTF8String(13, p_poolDisplayName);
		        l_stmt.setString(14, p_filterClass);
		        
		        // Index 15 is the WHERE NAME placeholder, not a column being set.
		        l_stmt.setString(15, p_poolID);
			
				// The execute result is ignored, so an update that matches no row completes
				// without an error.
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("JDBCConnectionPoolSql:50", l_sqe);
		}
		
	}
	
	/**
	 * Returns true if, and only if, there are no directories for the connection pool
	 * with the id of p_poolID.  
	 *
	 * @return true if connection Pool for p_poolID is empty.
	 */
	public boolean isEmpty(JDBCConnection p_dbcon, String p_poolID) throws InternalException
	{
		PreparedStatement l_stmt = null;
	    ResultSet         l_rset = null;
	    
	    try
	    {
			// A constant is selected because only the existence of a matching row matters.
			l_stmt = p_dbcon.prepareStatement("SELECT 'X' FROM XY_ROOT_DIRECTORIES WHERE FILE_LOCATION = ? ");
			l_stmt.setString(1, p_poolID);
	
			l_rset = l_stmt.executeQuery();
			
			// When next() returns false there are no rows, so the pool counts as empty. A single
			// root directory whose FILE_LOCATION equals p_poolID makes the method return false.
			boolean l_empty = !l_rset.next();
			// Closed here, unlike in the query methods, because only a boolean leaves this method.
			l_rset.close();
			l_stmt.close();
			return l_empty;
			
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
	    	catch (SQLException l_sqe2) {}
			    	
	    	XSSLog.logException(XSSLog.SQL_REQ_ERROR, "JDBCConnectionPoolSql:10", "Throwing InternalException", l_sqe);
	    	throw new InternalException("JDBCConnectionPoolSql:10", l_sqe);
	    }
				
	}
	
	
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/sql/JDBCConnectionPoolSql.java,v 42.4 2004/06/17 22:22:50 devtwo Exp $");
}
