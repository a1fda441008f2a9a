/*
 * Wraps a vendor JDBC Connection held in m_conn and forwards most Connection calls to it, adding
 * statement caching, smart commit and a registry of database-specific SQL helper objects.
 * getConnectionConstructor picks the subclass for a database type, and each subclass supplies
 * result set wrapping and temporary table handling. createStatement, the one-argument
 * prepareStatement and prepareStatementWithCache all wrap statements through
 * createPreparedStatement. With caching on, unnamed statements come from an LRU cache keyed by SQL
 * text, and named ones come from a table keyed by an integer SQL ID. Under smart commit, commit
 * and rollback reach the database only while m_needToCommit is set, and a failed commit or
 * rollback marks the wrapper invalid.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.LRU.LRUCacheEntry;
import com.bridelin.util.XSSLog;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Wrapper around a database Connection that adds PreparedStatement caching,
 * smart commit handling and lookup of the database specific SQL classes.
 */

public abstract class JDBCConnection implements Connection
{
    /**
     * Sets whether or not the JDBCConnection supports "PreparedStatement Caching"
     * Instead of creating a PreparedStatement everytime you need to execute a Query, execute an
     * "Update", etc...
     * store the "PreparedStatement" object that was created and when you need it again, get reference
     * to "old" one
     */
    public void setStatementCacheEnabled(boolean p_statementCacheEnabled)
    {
    	// Read at each statement request, so changing it affects only later requests; statements
    	// already cached stay in their caches and are reused again if the flag is turned back on.
    	m_statementCacheEnabled =  p_statementCacheEnabled;
    }
    
    /**
     * Returns whether or not the Connection supports "PreparedStatement Cahing" (see setStatementCacheEnabled()
     * javadoc for more info on what this means.
     */
    public boolean isStatementCacheEnabled()
    {
    	return m_statementCacheEnabled; 
    }
	
	/**
	 * Returns whether this is a fully-working, useful JDBCConnection.
	 */
	public boolean isValid()
	{
		// Starts true and becomes false once a commit or rollback on m_conn has thrown; nothing in
		// this class sets it back to true.
		return m_valid;
	}
	
	public String getPoolID()
	{
	    return m_poolIDString;
	}
	
	protected long m_locked;
	protected long m_created;
	protected int m_poolID;
	protected String m_poolIDString;
	/**
	 * Every forwarded method and every statement prepare goes through this connection; only
	 * finalize checks it for null.
	 */
	protected Connection m_conn;

	//database type -> constructor
	public static Constructor getConnectionConstructor(String p_databaseType) throws
		InternalException
	{
		// Any value not matched below, including an unknown type, keeps this default; a null
		// p_databaseType throws NullPointerException at the first equals call. Example: "db2"
		// fails the oracle, jdbc-odbc and mssql tests and selects DB2Connection.
		String l_connectionClassName = "com.bridelin.common.dbConnect.postgresql.PostgresqlConnection";		

		if (p_databaseType.equals("oracle"))
		{
			l_connectionClassName = "com.bridelin.common.dbConnect.oracle.OracleConnection";
		}
		else if (p_databaseType.equals("jdbc-odbc"))
		{
			l_connectionClassName = "com.bridelin.common.dbConnect.jdbcodbc.JdbcOdbcConnection";
		}
		else if (p_databaseType.equals("mssql"))
		{
			l_connectionClassName = "com.bridelin.common.dbConnect.mssql.MssqlConnection";
		}
		else if (p_databaseType.equals("db2"))
		{
			l_connectionClassName = "com.bridelin.common.dbConnect.db2.DB2Connection";
		}
		
		try
		{
			// The constructor is looked up for the exact public signature (String, Integer,
			// String, String, String), so a subclass without it fails with NoSuchMethodException,
			// reported as JDBCConnection:10; a missing class is reported as JDBCConnection:30.
			Class l_connectionClass = Class.forName (l_connectionClassName);

			Class[] l_params = new Class[5];
			l_params[0] = Class.forName ("java.lang.String");
			l_params[1] = Class.forName ("java.lang.Integer");
			l_params[2] = Class.forName ("java.lang.String");
			l_params[3] = Class.forName ("java.lang.String");
			l_params[4] = Class.forName ("java.lang.String");

			return l_connectionClass.getConstructor (l_params);
		}
		catch (NoSuchMethodException l_nsme)
		{
			throw new InternalException ("JDBCConnection:10", l_nsme);
		}
		catch (SecurityException l_se)
		{
			throw new InternalException ("JDBCConnection:20", l_se);
		}
		catch (ClassNotFoundException l_cnfe)
		{
			throw new InternalException ("JDBCConnection:30", l_cnfe);
		}
	}
    
    /**
     * This returns a Derivative of the JDBCResultSet Object for the RDBMS System being used
     * @see com.bridelin.common.dbConnect.JDBCResultSet
	 */
    public abstract JDBCResultSet getJDBCResultSet(Statement p_stmt,
						   ResultSet p_rs);

    /**
     * Returns the cached SQL class instance registered for the given class name,
     * loading it on first use.
     */
    public Object sqlClassLookup(String p_className) throws InternalException
    {
        // m_sqlClasses is static, so an instance loaded through any connection is returned to
        // every other connection that asks for the same class name.
        Object l_return = m_sqlClasses.get(p_className);

        if (l_return == null)
        {
            // On a miss, loadClass creates the instance and stores it, so later lookups for this
            // name are served from the table above.
            l_return = loadClass(p_className);
        }
        return l_return;
    }

    public abstract String initializeTemporaryTable(String p_tableName, int p_param) throws InternalException;

    public abstract void cleanupTemporaryTable(String p_tableName, int p_param) throws InternalException;

    /**
     *  class name -> SQL class name
     */
	private static HashMap m_sqlClassNames = init();

    /**
     * Maps p_className to its SQL class name and creates that class with its no-argument
     * constructor. The JDBCConnection:40 exception for an unmapped name is itself caught below, so
     * callers see JDBCConnection:50 with it as the cause. Any reflection failure is wrapped the
     * same way.
     */
    private static Object loadClass(String p_className) throws InternalException
    {
        Object l_return = null;

        try
        {
            String l_sqlClassName = (String)m_sqlClassNames.get(p_className);

            if (l_sqlClassName != null)
            {
                // Each key gets its own instance even when two keys map to the same SQL class. For
                // example, ServerGroup and DocumentStore both map to AdminSql, and each gets a
                // separate object.
                l_return = Class.forName(l_sqlClassName).newInstance();
            }
            if (l_return == null)
            {
                throw new InternalException("JDBCConnection:40 -- class name '" + p_className + "' not found");
            }
            // Stored under the requested class name rather than the SQL class name, because that
            // is the key sqlClassLookup checks.
            m_sqlClasses.put(p_className, l_return);
        }
        catch (Exception l_e)
        {
            throw new InternalException("JDBCConnection:50", l_e);
        }
        return(l_return);
    }

    /** static initialization calls this to set values in m_sqlClassNames	*/
    private static HashMap init()
    {
        // Called once, while the class is statically initialized, with 101 as the initial
        // capacity. Keys are the names callers pass to sqlClassLookup, and values are the SQL
        // classes created for them; a name missing here makes loadClass fail.
        HashMap l_hash = new HashMap(101);

        //common
        l_hash.put("com.bridelin.common.api.Language","com.bridelin.common.api.sql.LanguageSql");
        l_hash.put("com.bridelin.common.api.Timezone","com.bridelin.common.api.sql.TimezoneSql");
        l_hash.put("com.bridelin.common.ParameterMaster","com.bridelin.common.sql.ParameterMasterSql");
        l_hash.put("com.bridelin.common.SequenceGenerator","com.bridelin.common.sql.SequenceGeneratorSql");
        l_hash.put("com.bridelin.common.dbConnect.JDBCConnectionPool","com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql");
        l_hash.put("com.bridelin.common.ExternalStorageLocationImpl","com.bridelin.common.sql.ExternalStorageLocationImplSql");
        // Shares its SQL class with the JDBCConnectionPool key above, but the cache still holds a
        // separate instance for each key.
        l_hash.put("com.bridelin.common.dbConnect.PoolParameters","com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql");
        l_hash.put("com.bridelin.common.VirtualServerImpl","com.bridelin.common.sql.VirtualServerImplSql");

        // filesystem
        l_hash.put("com.bridelin.fileSystem.BandwidthUsedListener","com.bridelin.fileSystem.sql.BandwidthUsedListenerSql");
        l_hash.put("com.bridelin.fileSystem.BinaryObject","com.bridelin.fileSystem.sql.BinaryObjectSql");
        l_hash.put("com.bridelin.fileSystem.CommentImpl","com.bridelin.fileSystem.sql.CommentImplSql");
        l_hash.put("com.bridelin.fileSystem.Directory","com.bridelin.fileSystem.sql.DirectorySql");
        l_hash.put("com.bridelin.fileSystem.DirectoryEntry","com.bridelin.fileSystem.sql.DirectoryEntrySql");
        l_hash.put("com.bridelin.fileSystem.DirectorySizeManagerThread","com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql");
        // Maps to the same SQL class as the admin RecoveryManager key below.
        l_hash.put("com.bridelin.fileSystem.ExternalStorageCheckThread","com.bridelin.storageServer.admin.sql.RecoveryManagerSql");
        l_hash.put("com.bridelin.fileSystem.File","com.bridelin.fileSystem.sql.FileSql");
        l_hash.put("com.bridelin.fileSystem.Lock","com.bridelin.fileSystem.sql.LockSql");
        l_hash.put("com.bridelin.fileSystem.Revision","com.bridelin.fileSystem.sql.RevisionSql");
        l_hash.put("com.bridelin.fileSystem.TopLevelDirectory","com.bridelin.fileSystem.sql.TopLevelDirectorySql");
        l_hash.put("com.bridelin.fileSystem.StorageThread","com.bridelin.fileSystem.sql.StorageThreadSql");

        // filesystem.logger
        l_hash.put("com.bridelin.fileSystem.logger.AccessLogger","com.bridelin.fileSystem.logger.sql.AccessLogSql");

        //filesystem.properties
        l_hash.put("com.bridelin.fileSystem.properties.DeadProperty","com.bridelin.fileSystem.properties.sql.DeadPropertySql");
        l_hash.put("com.bridelin.fileSystem.properties.DeadPropertyDefinition","com.bridelin.fileSystem.properties.sql.DeadPropertyDefinitionSql");
        l_hash.put("com.bridelin.fileSystem.properties.Namespace","com.bridelin.fileSystem.properties.sql.NamespaceSql");
        l_hash.put("com.bridelin.fileSystem.properties.InlineView","com.bridelin.fileSystem.properties.sql.InlineViewDaslSql");
        // The key is a package name, so a caller must pass exactly this string to get DaslSql.
        l_hash.put("com.bridelin.fileSystem.properties","com.bridelin.fileSystem.properties.sql.DaslSql");

		// filesystem.PrincipalIDCache
        l_hash.put("com.bridelin.fileSystem.PrincipalIDCache","com.bridelin.fileSystem.sql.PrincipalIDCacheSql");

        //security
        l_hash.put("com.bridelin.security.ContextImpl","com.bridelin.security.sql.ContextImplSql");
        l_hash.put("com.bridelin.security.api.GlobalGroup","com.bridelin.security.api.sql.GlobalGroupSql");
        l_hash.put("com.bridelin.security.api.PrivateGroup","com.bridelin.security.api.sql.PrivateGroupSql");
        l_hash.put("com.bridelin.security.api.UserBase","com.bridelin.security.api.sql.UserBaseSql");
        l_hash.put("com.bridelin.security.api.SessionManagerBase","com.bridelin.security.api.sql.SessionManagerBaseSql");

        //storageServer.directoryService
        l_hash.put("com.bridelin.storageServer.api.directoryService.Domain","com.bridelin.storageServer.directoryService.sql.DomainSql");

        //storageServer.permissions
        l_hash.put("com.bridelin.storageServer.permissions.AccessControlEntryImpl","com.bridelin.storageServer.permissions.sql.AccessControlEntryImplSql");
        l_hash.put("com.bridelin.storageServer.permissions.TicketImpl","com.bridelin.storageServer.permissions.sql.TicketImplSql");

        //storageServer.admin
        l_hash.put("com.bridelin.storageServer.admin.api.BandwidthAdministrator","com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql");
        // ServerGroup and DocumentStore share AdminSql.
        l_hash.put("com.bridelin.storageServer.admin.api.ServerGroup","com.bridelin.storageServer.admin.sql.AdminSql");
        l_hash.put("com.bridelin.storageServer.admin.api.DocumentStore","com.bridelin.storageServer.admin.sql.AdminSql");
        l_hash.put("com.bridelin.storageServer.admin.api.Server","com.bridelin.storageServer.admin.sql.ServerSql");
        l_hash.put("com.bridelin.storageServer.admin.api.RecoveryManager","com.bridelin.storageServer.admin.sql.RecoveryManagerSql");
        l_hash.put("com.bridelin.storageServer.admin.api.SMBShare","com.bridelin.storageServer.smb.sql.SMBShareSql");

        //storageServer.userTemplates
        l_hash.put("com.bridelin.storageServer.api.userTemplates.NewUserTemplate","com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql");
        l_hash.put("com.bridelin.storageServer.api.userTemplates.DirectoryTemplate","com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql");
        l_hash.put("com.bridelin.storageServer.api.userTemplates.PermissionsTemplate","com.bridelin.storageServer.userTemplates.sql.PermissionsTemplateSql");

        //storageServer.notification
        l_hash.put("com.bridelin.storageServer.notification.EventHistory","com.bridelin.storageServer.notification.sql.EventHistorySql");
        l_hash.put("com.bridelin.storageServer.notification.SubscriptionManager","com.bridelin.storageServer.notification.sql.SubscriptionManagerSql");

        //util
        l_hash.put("com.bridelin.util.api.DigestAuthenticator","com.bridelin.util.api.sql.DigestAuthenticatorSql");
        
    	//webdav.dasl
    	l_hash.put("com.bridelin.webdav.dasl.api.DaslStatement","com.bridelin.webdav.dasl.api.sql.DaslStatementSql");
			
    	l_hash.put("com.bridelin.storageServer.directoryService.LdapServerImpl","com.bridelin.storageServer.directoryService.sql.LdapServerSql");

        return(l_hash);
    }

	/**
	 * One GMT calendar per connection. getGMTCalendar hands out this same object every time, and
	 * since a Calendar is mutable, all its callers share and can change its fields.
	 */
	private Calendar m_gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * class name -> loaded SQL class instance
     */
    private static Hashtable m_sqlClasses = new Hashtable(101);

    /**
     * A table of the PreparedStatements that were prepared on this Connection, keyed by sqlID
     * This is so that if a PrepareStatement is "Re-Used" it can be utilized from
     * this Hashtable instead of constantly calling the same PrepareStatement over again
     */
    private IntHashtable m_namedPreparedStatements = new IntHashtable(10);

	/**
	 * This will only keep 100 UnnamedPreparedStatements (non SqlID based)
	 */
	protected JDBCPreparedStatementCache m_unnamedPreparedStatements = new JDBCPreparedStatementCache(100);

    /**
     * Off by default, so each statement request prepares a new statement until
     * setStatementCacheEnabled(true) is called.
     */
    private boolean m_statementCacheEnabled = false;

    private boolean m_valid = true;

    protected String m_lockedStacktrace;
    protected boolean m_dead = false;

    // with smart commit, commit/rollback only reach the database when the connection was used in
    // this transaction
    protected boolean m_isSmartCommit = false;
    /**
     * Set by prepareCall and setNeedToCommit, and cleared only after a successful commit or
     * rollback. Under smart commit, a false value makes both of those skip the database.
     */
    protected boolean m_needToCommit = false;

    /**
     * Returns a wrapped PreparedStatement over the empty SQL string instead of calling
     * createStatement on m_conn. With caching on, it uses the unnamed cache under the key "".
     */
    public Statement createStatement()  throws SQLException
    {
    	Statement l_stmt = null;
	
    	if(isStatementCacheEnabled())
    	{
    		try
    		{
    			// Uses remove rather than get, so the entry leaves the cache when handed out.
    			// Until the cache holds it again, another call prepares a new statement rather
    			// than receiving the same one.
    			LRUCacheEntry l_entry = m_unnamedPreparedStatements.remove("");
    	
		    	if(l_entry == null)
		    	{
                 	l_stmt = createPreparedStatement(m_conn.prepareStatement(""), "", this, false);
		    	}
	
		    	else
		    	{
		    		l_stmt =  (PreparedStatement)l_entry.getObject();
		    	}
    		}
    		catch(InternalException l_sse)
    		{
    			// The Connection interface lets this method throw only SQLException, so the
    			// cache's InternalException is converted, keeping only its text.
    			throw new SQLException(l_sse.toString());
    		}
	    }
	
		else
		{
			l_stmt = createPreparedStatement(m_conn.prepareStatement(""), "", this,false);
		}
		((JDBCPreparedStatement)l_stmt).doOpenCursorsTrace();
	
		return l_stmt;
    	
    }
    
    public Statement createStatement(int p_type,
				     int p_concurrency)
	throws SQLException
    {
		throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * Works like createStatement, but the cache key is the SQL text itself, so only an exact
     * string match reuses a statement. For example, "SELECT 1" and "select 1" are cached and
     * prepared separately.
     */
    public PreparedStatement prepareStatement(String p_sql) throws SQLException
    {
    	
        PreparedStatement l_pstmt = null;
	
		if(isStatementCacheEnabled())
    	{
	    	LRUCacheEntry l_entry = null;
    	
    		try
    		{
	    		l_entry = m_unnamedPreparedStatements.remove(p_sql);
	    	}
    	
    		catch(InternalException l_sse)
    		{
    			throw new SQLException(l_sse.toString());
    		}
    	
	    	if(l_entry == null)
	    	{
                 // Passes false for p_namedStatement, as every path outside
                 // prepareStatementWithCache does.
                 l_pstmt = createPreparedStatement(m_conn.prepareStatement(p_sql), p_sql, this, false);
	    	}
	
	    	else
	    	{                
	    		l_pstmt = (PreparedStatement)l_entry.getObject();
	    	}
    	
		}
		else
		{
			l_pstmt = createPreparedStatement(m_conn.prepareStatement(p_sql), p_sql, this, false);
		}
		((JDBCPreparedStatement)l_pstmt).doOpenCursorsTrace();
	
		return l_pstmt;
    }

	
    public PreparedStatement prepareStatement(String p_sql, int p_type, int p_concurrency) throws SQLException
    {
		throw new RuntimeException("NOT IMPLEMENTED");
    }


    public CallableStatement prepareCall(String p_sql)
	throws SQLException
    {
        // Marks the transaction as used before delegating, so the next smart commit or rollback
        // reaches the database. The CallableStatement returned is m_conn's own and is neither
        // wrapped nor cached.
        m_needToCommit = true;
        return m_conn.prepareCall(p_sql);
    }
    
    public CallableStatement prepareCall(String p_sql, int p_type, int p_concurrency)
	throws SQLException
    {
		throw new RuntimeException("NOT IMPLEMENTED");
    }

    public String nativeSQL(String p_sql)
	throws SQLException
    {
		return m_conn.nativeSQL(p_sql);
    }

    public void setAutoCommit(boolean p_v)
	throws SQLException
    {
		m_conn.setAutoCommit(p_v);
    }

    public boolean getAutoCommit()
	throws SQLException
    {
		return(m_conn.getAutoCommit());
    }

    /**
     * On failure, the transaction is rolled back and any rollback error is only logged. The
     * wrapper is then marked invalid and the original SQLException rethrown; m_needToCommit stays
     * set in that case.
     */
    public void commit()
	throws SQLException
    {
        try
        {
            // check for smartcommit
            if (m_isSmartCommit && !m_needToCommit)
            {
                // Example: smart commit is on and neither prepareCall nor setNeedToCommit(true)
                // has run since the last commit or rollback, so only this trace is written and
                // m_conn.commit is not called.
                if (XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.SQL_REQ_TRACE,
                            "JDBCConnection:209",
                            "Because of smartCommit, NOT commiting " + toString()
                            + " in " + Thread.currentThread().toString());
                }
            }
            else
            {
                if (XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.SQL_REQ_TRACE,
                            "JDBCConnection:214",
                            "Committing " + toString()
                            + " in " + Thread.currentThread().toString());
                }

                m_conn.commit();
                // Cleared only after the commit succeeds, so the next transaction must be flagged
                // again before smart commit lets it through.
                m_needToCommit = false;
            }
        }
        catch (SQLException l_se)
        {
            // rollback the transaction on a failed commit.
            try
            {
                m_conn.rollback();
            }
            catch (SQLException l_sqle)
            {
                if (XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE,
                            "JDBCConnection:228",
                            "SQLException on rollback of failed commit on connection - " + m_conn);
                }
            }

            // Set after the rollback attempt whatever its outcome, so isValid() reports false from
            // here on.
            m_valid = false;
            throw l_se;
        }
    }

    /**
     * Follows commit: the same smart-commit skip applies. On failure, rollback is tried once more
     * and any error from that retry is only logged, then the wrapper is marked invalid and the
     * first SQLException is rethrown.
     */
    public void rollback()
	throws SQLException
    {
        try
        {
            // check for smartcommit
            if (m_isSmartCommit && !m_needToCommit)
            {
                if (XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.SQL_REQ_TRACE,
                            "JDBCConnection:250",
                            "Because of smartCommit, NOT rolling back " + toString()
                            + " in " + Thread.currentThread().toString());
                }
            }
            else
            {
                if (XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.SQL_REQ_TRACE,
                            "JDBCConnection:255",
                            "Rolling back " + toString()
                            + " in " + Thread.currentThread().toString());
                }

                m_conn.rollback();
                m_needToCommit = false;
            }
        }
        catch (SQLException l_se)
        {
            // try the rollback once more after a failed rollback.
            try
            {
                m_conn.rollback();
            }
            catch (SQLException l_sqle)
            {
                if (XSSLog.m_bJdbcConnPoolTrace)
                {
                    XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE,
                            "JDBCConnection:263",
                            "SQLException on rollback of failed rollback on connection - " + m_conn);
                }
            }

            m_valid = false;
            throw l_se;
        }
    }

    /**
     * Unlike commit and rollback, ignores smart commit and m_needToCommit and always rolls back an
     * open connection before closing it.
     */
    public void close()
	throws SQLException
    {
		/* Roll back anything uncommitted before closing, unless the
		 * underlying connection is already closed.
		 */
		try
		{
			// Checking isClosed first avoids a rollback on a closed connection. The finally closes
			// m_conn even when isClosed or rollback throws, and that exception then propagates to
			// the caller.
			if(!m_conn.isClosed())
			{
				m_conn.rollback();
			}
		}
		finally
		{
			m_conn.close();
		}
    }


    public boolean isClosed()
	throws SQLException
    {
		return m_conn.isClosed();
    }


    public DatabaseMetaData getMetaData()
	throws SQLException
    {
		return m_conn.getMetaData();
    }

    public void setReadOnly(boolean p_readOnly)
	throws SQLException
    {
		m_conn.setReadOnly(p_readOnly);
    }

    public boolean isReadOnly()
	throws SQLException
    {
		return m_conn.isReadOnly();
    }

    public void setCatalog(String p_catalog)
	throws SQLException
    {
		m_conn.setCatalog(p_catalog);
    }

    public String getCatalog()
	throws SQLException
    {
		return m_conn.getCatalog();
    }

    public void setTransactionIsolation(int p_level)
	throws SQLException
    {
		m_conn.setTransactionIsolation(p_level);
    }

    public int getTransactionIsolation()
	throws SQLException
    {
		return m_conn.getTransactionIsolation();
    }

    public SQLWarning getWarnings()
	throws SQLException
    {
		return m_conn.getWarnings();
    }

    public void clearWarnings()
	throws SQLException
    {
		m_conn.clearWarnings();
    }

    /**
     * Named statements are read with get, not removed, so every caller passing the same p_sqlID
     * receives the same statement object. p_sql is used only while the ID is uncached, so an ID
     * must always go with one SQL text. For example, once ID 7 is cached for "A", a call with ID 7
     * and "B" still returns the statement for "A".
     */
    public PreparedStatement prepareStatementWithCache(String p_sql, int p_sqlID) throws SQLException
    {
    	PreparedStatement l_stmt = null;
	
		if(isStatementCacheEnabled())
    	{
    		l_stmt = (PreparedStatement)m_namedPreparedStatements.get(p_sqlID);
    	
    		if(l_stmt == null)
    		{
    			//if it got here, then we neeed to make the PreparedStatement and return it as well and set it
    			l_stmt = createPreparedStatement(m_conn.prepareStatement(p_sql), p_sql, this,true);
    			// Stored only after the prepare succeeds, so an SQLException from m_conn leaves no
    			// entry for this ID.
    			m_namedPreparedStatements.put(p_sqlID, l_stmt);
    		}
    	
		}
		else
		{
			// With caching off, a new statement is prepared on every call, even for an ID seen
			// before.
			l_stmt = createPreparedStatement(m_conn.prepareStatement(p_sql), p_sql, this, true);
		}
    	
		((JDBCPreparedStatement)l_stmt).doOpenCursorsTrace();
	
		return l_stmt;
    	
    }


	public java.util.Map getTypeMap()
	    throws java.sql.SQLException
	{
	    return m_conn.getTypeMap();
	}

	
	public void setTypeMap(java.util.Map p_map)
	    throws java.sql.SQLException
	{
	    m_conn.setTypeMap(p_map);
	}


   	/**
   	 * Lets code outside this class mark the connection as used, so smart commit does not skip the
   	 * next commit or rollback; passing false makes them skip it.
   	 */
   	public void setNeedToCommit(boolean p_value)
   	{
   		m_needToCommit = p_value;
   	}

   	public boolean getNeedToCommit()
   	{
   		return m_needToCommit;
   	}
   	
   	
   	
   	//not implemented
    public void setHoldability(int holdability) throws SQLException 
    {
    	throw new SQLException("Not Implimented");
    }
    
   	//not implemented
   public int getHoldability() throws SQLException 
    {
       throw new SQLException("Not Implimented");
    }
   
   	//not implemented
    public Statement createStatement(int resultSetType, 
    								int resultSetConcurrency, 
    								int resultSetHoldability) throws SQLException
    { 
       throw new SQLException("Not Implimented");
   	}
    
   	//not implemented
   public PreparedStatement prepareStatement(String sql, 
   											int resultSetType, 
   											int resultSetConcurrency, 
   											int resultSetHoldability) throws SQLException
   {
       throw new SQLException("Not Implimented");
    }
    
   	//not implemented
   public CallableStatement prepareCall(String sql, 
   										int resultSetType, 
   										int resultSetConcurrency, 
   										int resultSetHoldability) throws SQLException
   {
        throw new SQLException("Not Implimented");
    }
    
   	//not implemented
   public PreparedStatement prepareStatement(String sql, 
   									int autoGeneratedKeys) throws SQLException 
   {
       throw new SQLException("Not Implimented");
   }
    
   	//not implemented
   public PreparedStatement prepareStatement(String sql, 
   											int[] columnIndexes) throws SQLException
   {
       throw new SQLException("Not Implimented");
   }
    
   	//not implemented
    public PreparedStatement prepareStatement(String sql, 
    										String[] columnNames) throws SQLException
    {
        throw new SQLException("Not Implimented");
    }
    
    /**
     * Returns the shared per-connection calendar itself, not a copy.
     */
    public Calendar getGMTCalendar()
    {
        return m_gmtCal;
    }


	/**
	 * finalize - rolls back and closes the underlying connection if it is still open.
	 * Only depends on m_conn.
	 */

	protected void finalize() throws Throwable
	{
		// If m_conn is non-null and still open when the wrapper is garbage collected, it is rolled
		// back and then closed even if rollback fails. An SQLException from these steps is logged
		// only when info logging is on and is never rethrown.
		try
		{
			if (m_conn != null && !m_conn.isClosed())
			{
				try
				{
					m_conn.rollback();
				}
				finally
				{
					m_conn.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			if (XSSLog.m_bInfo)
                XSSLog.logException(XSSLog.JDBC_CONN_POOL_INFO, "JavaConnection:1010", l_se);
		}
		super.finalize();
	}

    protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement)
    {
        // The cast to JDBCPreparedStatement after each statement path requires any override of
        // this method to return that type or a subclass of it.
        return new JDBCPreparedStatement(p_stmt, p_sql, p_dbcon, p_namedStatement);
    }

    // JDBC 3.0 - 4.3 methods, forwarded to the wrapped connection

    public java.sql.Savepoint setSavepoint() throws SQLException { return m_conn.setSavepoint(); }
    public java.sql.Savepoint setSavepoint(String p_name) throws SQLException { return m_conn.setSavepoint(p_name); }
    public void rollback(java.sql.Savepoint p_savepoint) throws SQLException { m_conn.rollback(p_savepoint); }
    public void releaseSavepoint(java.sql.Savepoint p_savepoint) throws SQLException { m_conn.releaseSavepoint(p_savepoint); }
    public java.sql.Clob createClob() throws SQLException { return m_conn.createClob(); }
    public java.sql.Blob createBlob() throws SQLException { return m_conn.createBlob(); }
    public java.sql.NClob createNClob() throws SQLException { return m_conn.createNClob(); }
    public java.sql.SQLXML createSQLXML() throws SQLException { return m_conn.createSQLXML(); }
    public boolean isValid(int p_timeout) throws SQLException { return m_conn.isValid(p_timeout); }
    public void setClientInfo(String p_name, String p_value) throws java.sql.SQLClientInfoException { m_conn.setClientInfo(p_name, p_value); }
    public void setClientInfo(java.util.Properties p_properties) throws java.sql.SQLClientInfoException { m_conn.setClientInfo(p_properties); }
    public String getClientInfo(String p_name) throws SQLException { return m_conn.getClientInfo(p_name); }
    public java.util.Properties getClientInfo() throws SQLException { return m_conn.getClientInfo(); }
    public java.sql.Array createArrayOf(String p_typeName, Object[] p_elements) throws SQLException { return m_conn.createArrayOf(p_typeName, p_elements); }
    public java.sql.Struct createStruct(String p_typeName, Object[] p_attributes) throws SQLException { return m_conn.createStruct(p_typeName, p_attributes); }
    public void setSchema(String p_schema) throws SQLException { m_conn.setSchema(p_schema); }
    public String getSchema() throws SQLException { return m_conn.getSchema(); }
    public void abort(java.util.concurrent.Executor p_executor) throws SQLException { m_conn.abort(p_executor); }
    public void setNetworkTimeout(java.util.concurrent.Executor p_executor, int p_millis) throws SQLException { m_conn.setNetworkTimeout(p_executor, p_millis); }
    public int getNetworkTimeout() throws SQLException { return m_conn.getNetworkTimeout(); }
    /**
     * Returns this wrapper itself when it already implements p_iface and asks m_conn only
     * otherwise; isWrapperFor below checks in the same order.
     */
    public <T> T unwrap(Class<T> p_iface) throws SQLException { return p_iface.isInstance(this) ? p_iface.cast(this) : m_conn.unwrap(p_iface); }
    public boolean isWrapperFor(Class<?> p_iface) throws SQLException { return p_iface.isInstance(this) || m_conn.isWrapperFor(p_iface); }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCConnection.java,v 42.8 2005/04/08 16:40:37 jdoe Exp $");

}
