package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DatabaseInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * A simple holder for objects needed in an upgrade.
 */
 
public class UpgradeContext
{
	/**
	 * The primary and Bridelin connection are the same object, so both getters and both
	 * prepared-statement getters are interchangeable.
	 */
	public static final int MAX_OPEN_PREPARED_STATMENTS = 200;
	
	private Upgrade m_upgrade;
	private Connection  m_bridelinDBCon;
	private Statement m_regStmt = null;
	private TableHandler m_tableHandler;
	private Vector m_pstmts = new Vector();
    private DatabaseInfo m_dbInfo;
			
	public UpgradeContext(Upgrade p_upgrade, Connection p_dbcon, DatabaseInfo p_dbInfo, 
						TableHandler p_tableHandler)
	{
		m_upgrade = p_upgrade;
		m_bridelinDBCon = p_dbcon;	
		m_dbInfo = p_dbInfo;
		m_tableHandler = p_tableHandler;	
	}
	
	
	public Upgrade getUpgrade()
	{
		return m_upgrade;
	}
	
	public DatabaseInfo getDatabaseInfo()
	{
		return m_dbInfo;
	}
	
	/**
	 * Same as getBridelinDbConnection()
	 */
	public Connection getPrimaryDbConnection()
	{
		return getBridelinDbConnection();
	}
	
	public Connection getBridelinDbConnection()
	{
		return m_bridelinDBCon;
	}
	
	/**
	 * Will return the UpgradeContext's SQL Statement bound to its Bridelin database Connection.
	 * Will automatically attempt to close the statement at the end of the upgrade.
	 */
	public Statement getStatement() throws SQLException
	{
		// One Statement is created lazily and shared by every caller until close().
		if (m_regStmt == null)
		{
			 m_regStmt = getPrimaryDbConnection().createStatement();
		}
		return m_regStmt;
	}
	
	public PreparedStatement getPrimaryDbPreparedStatement(String p_sql) throws SQLException
	{
		return getPreparedStatement(getPrimaryDbConnection(), p_sql);
	}
	
	public PreparedStatement getBridelinDbPreparedStatement(String p_sql) throws SQLException
	{
		return getPreparedStatement(getBridelinDbConnection(), p_sql);
	}
	
	public PreparedStatement getPreparedStatement(Connection p_dbcon, String p_sql) throws SQLException
	{
		PreparedStatement l_pstmt = p_dbcon.prepareStatement(p_sql);
		// Every statement is tracked so that closePreparedStatements can release it after each
		// upgrade step.
		m_pstmts.add(l_pstmt);
		return l_pstmt;
	}
	
	public TableHandler getTableHandler()
	{
		return m_tableHandler;
	}

	public void closePreparedStatements()
	{
		// Close errors are swallowed per statement, so one failure does not leave the rest open.
		// The list is cleared even if the loop throws.
		synchronized(m_pstmts)
		{
			try
			{
				for(int i = 0; i < m_pstmts.size(); i++)
				{
					PreparedStatement l_pstmt = (PreparedStatement) m_pstmts.get(i);
					
					try
					{
						if(l_pstmt != null)
							l_pstmt.close();
					}
					catch(Exception e)
					{
						// There are bound to be some exceptions, at least on this scale we can accept it.
					}
				}
			}
			finally
			{
				m_pstmts.clear();		
			}
		}
	}

	/**
	 * This method can be called by Upgrade classes as a convenience to kill the UpgradeContext and 
	 * other objects associated with it.  
	 */
	public void close() throws InstallerException
	{
		// After close the context is unusable: getPreparedStatement would hit the null list.
		// Calling close twice skips the already-nulled parts.
		m_upgrade = null;
		m_bridelinDBCon = null;
		if(m_pstmts != null)
		{
			closePreparedStatements();
			m_pstmts = null;
		}
		if(m_regStmt != null)
		{
			try
			{
				m_regStmt.close();
			}
			catch(SQLException l_se)
			{
				l_se.printStackTrace();
				// Closing the shared Statement is the only failure here that is rethrown.
				throw new InstallerException("UPGRADE","Error upgrading", l_se.toString());
			}
 			m_regStmt = null;
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/engine/UpgradeContext.java,v 1.7 2004/05/16 20:07:38 rroe Exp $");					
}
