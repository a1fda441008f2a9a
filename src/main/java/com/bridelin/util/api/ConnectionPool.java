package com.bridelin.util.api;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.DatabaseStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.sql.Connection;

/**
 * Allows for either accessing database connections in a connection pool,
 * or creating or eliminating a Bridelin pool.
 * <p>
 * This class can be used to handle connection pools within the Bridelin Framework. In addition
 * to retrieving information about a pool, this class allows creating and removing connection pools.
 * 
 * <P>Example:
 * <PRE><CODE>
 * YourBridelinContext.performPrivilegedAction();
 * try {
 *     //creates a new connection pool
 *     ConnectionPool.create("NewPoolName","dbUser","dbPass","ORACLE","jdbcurl",100,30,10,300,YourBridelinContext);
 *
 *     //gets a list of connection pools
 *     ConnectionPool [] pools = ConnectionPool.getAllCustomConnectionPools(YourBridelinContext);
 *     ConnectionPool pool = ConnectionPool.findConnectionPoolByID("NewPoolName",YourBridelinContext,ConnectionPool.CUSTOM_POOL);
 *
 *     //gets a connection
 *     Connection conn = pool.borrowJDBCConnection();
 *     //use connection...
 * 
 *     //releases the connection
 *     pool.returnJDBCConnection(conn);
 *
 *     //destroys the connection pool
 *     ConnectionPool.deleteConnectionPool("NewPoolName",YourBridelinContext);
 * } finally {
 *     YourBridelinContext.stopPerformingPrivilegedAction();
 * }
 * </CODE></PRE>
 * 
 */
public class ConnectionPool {
	public static final String DOCUMENT_STORE = "DOCUMENT_STORE";
	public static final String CUSTOM_POOL    = "CUSTOM_POOL";      //stored in the database
	public static final String BRIDELIN_POOL    = "BRIDELIN_POOL";
	public static final String TEMP_POOL      = "TEMP_POOL";        //only in memory
	
	
	public static ConnectionPool createTemporary(String p_DBType, String p_DBUsername, String p_DBPassword, String p_JDBCConnectionURL,
			int p_connectionExpirationMinutes, int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, Context p_context) 
		throws BridelinException {
		// IDs come from a per-process counter that starts at 1, so the first temporary pool is
		// "TEMPORARY-1" and the next is "TEMPORARY-2". Numbering restarts from 1 in a new process.
		String l_poolID = "TEMPORARY-"+ getNextPoolID();
		PoolParameters l_poolInfo = new PoolParameters(l_poolID, p_DBType, p_DBUsername, p_DBPassword, p_JDBCConnectionURL,
				p_connectionExpirationMinutes, p_maxConnections, p_minConnections, p_connectionDeadSeconds, null);
		JDBCConnectionPool.addTemporaryPool(l_poolInfo);

		return new ConnectionPool(l_poolID,l_poolInfo);
	}

	public static ConnectionPool createTemporary(String p_DBType, String p_DBUsername, String p_DBPassword, String p_JDBCConnectionURL,
			String p_storageFilterClass, int p_connectionExpirationMinutes, int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, Context p_context) 
		throws BridelinException {
		String l_poolID = "TEMPORARY-"+ getNextPoolID();
		// Same as the overload above, except the storage filter class is passed instead of null.
		PoolParameters l_poolInfo = new PoolParameters(l_poolID, p_DBType, p_DBUsername, p_DBPassword, p_JDBCConnectionURL,
				p_connectionExpirationMinutes, p_maxConnections, p_minConnections, p_connectionDeadSeconds, p_storageFilterClass);
		JDBCConnectionPool.addTemporaryPool(l_poolInfo);

		return new ConnectionPool(l_poolID,l_poolInfo);
	}

	public static ConnectionPool findConnectionPool(String p_name, Context p_context, String p_poolType) throws BridelinException {
		// a pool's name is its ID (see getName())
		return findConnectionPoolByID(p_name, p_context, p_poolType);
	}
	
	/**
	 * The returned object keeps p_id as given, along with whatever parameters the lookup found for
	 * that ID and type.
	 */
	public static ConnectionPool findConnectionPoolByID(String p_id, Context p_context, String p_poolType) throws BridelinException {
		PoolParameters l_poolInfo = null;
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

		l_poolInfo = PoolParameters.findPoolByID(l_dbcon, p_id, p_poolType);
		return new ConnectionPool(p_id, l_poolInfo);
	}

	public static ConnectionPool findConnectionPoolByDisplayName(String p_displayName, Context p_context, String p_poolType) throws BridelinException {
		PoolParameters l_poolInfo = null;
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

		l_poolInfo = PoolParameters.findPoolByDisplayName(l_dbcon, p_displayName, p_poolType);
		// Unlike the ID lookup, the ID here is taken from the found parameters, because the caller
		// only knows the display name.
		return new ConnectionPool(l_poolInfo.getPoolID(), l_poolInfo);
	}

	
	
	/**
	 * Retrieves a JDBC connection from the Bridelin connection pool
	 * <p>
	 * Details on using this connection can be found in JDBCConnection.  Once the connection
	 * is no longer needed, please always method {@link #returnJDBCConnection(Connection)}
	 * to release the connection.
	 */
	public Connection borrowJDBCConnection() {
		try {
			// The pool is chosen by both ID and type, so the same ID under another type is a
			// different pool.
			return JDBCConnectionPool.borrowConnection(m_internalPoolInfo.getPoolID(),m_internalPoolInfo.getPoolType());
		}
		catch(InternalException l_ie) {
			// The checked InternalException becomes an unchecked RuntimeException naming the pool
			// ID and type. getConnectionPoolStatus depends on catching this RuntimeException.
			throw new RuntimeException(
				"ConnectionPool:156 PoolID="+m_internalPoolInfo.getPoolID()+" PoolType="+m_internalPoolInfo.getPoolType());
		}
	}

	/**
	 * Releases a connection back to the pool.
	 * <p>
	 * Always return a previously retrieved connection to the pool.
	 */
	public void returnJDBCConnection(Connection p_c) {
		try {
			// The argument must be a JDBCConnection as handed out by borrowJDBCConnection. Any
			// other Connection implementation fails the cast with a ClassCastException.
			JDBCConnectionPool.returnConnection((JDBCConnection)p_c);
		}
		catch(InternalException l_ie) {
			throw new RuntimeException("ConnectionPool:50");
		}
	}
	

	public String getName() { return getID(); }
	public String getID() { return m_internalPoolInfo.getPoolID(); }

	public String getDBUserName() { return m_internalPoolInfo.getDBUserName(); }
	public void setNewDBUserName(String p_name,Context p_context) throws BridelinException {
		// Every setter below follows the same order. It first writes the new value to the stored
		// pool definition through the context's base database connection, then calls
		// CacheMaster.setReloadConnectionPool. Keep that call after the write in each setter.
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setDBUserName(l_dbcon, p_name);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public void setNewDBPassword(String p_password,Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setDBPassword(l_dbcon, p_password);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public String getDBType() { return m_internalPoolInfo.getDBType(); }
	public void setNewDBType(String p_type, Context p_context) throws BridelinException {
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setDBType(l_dbcon, p_type);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public String getJDBCConnectionURL() { return m_internalPoolInfo.getJDBCConnectionURL(); }
	public void setNewJDBCConnectionURL(String p_url, Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setJDBCConnectionURL(l_dbcon, p_url);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public int getConnectionExpirationMinutes() { return m_internalPoolInfo.getConnectionExpirationMinutes(); }
	public void setNewConnectionExpirationMinutes(int p_minutes, Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setConnectionExpirationMinutes(l_dbcon, p_minutes);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public int getMaxConnections() { return m_internalPoolInfo.getMaxConnections(); }
	public void setNewMaxConnections(int p_connections, Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setMaxConnections(l_dbcon, p_connections);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public int getMinConnections() { return m_internalPoolInfo.getMinConnections(); }
	public void setNewMinConnections(int p_connections, Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setMinConnections(l_dbcon, p_connections);
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public int getConnectionDeadSeconds() { return m_internalPoolInfo.getConnectionDeadSeconds(); }
	public void setNewConnectionDeadSeconds(int p_seconds, Context p_context) throws BridelinException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		m_internalPoolInfo.setConnectionDeadSeconds(l_dbcon, p_seconds);
		CacheMaster.setReloadConnectionPool(p_context);
	}


	/**
	 * Checks operability of this connection pool
	 * <p>
	 * Returns a boolean indicating whether a connection can be retrieved from 
	 * the connection pool.
	 */
	public boolean getConnectionPoolStatus(Context p_context) throws BridelinException {
		// The result is true only when three things hold: the loaded pool exists, it reports
		// itself ok, and a borrow returns a non-null connection. That connection is returned at
		// once.
		boolean retVal = false;
		String l_poolID = m_internalPoolInfo.getPoolID();
		String l_poolType = m_internalPoolInfo.getPoolType();
		JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(l_poolID, l_poolType);
		if (l_pool != null && l_pool.isPoolOk()) {
			try {
				Connection l_Conn = borrowJDBCConnection();
				if (l_Conn != null) {
					retVal = true;
					returnJDBCConnection(l_Conn);
				}
			} catch (RuntimeException l_ie) {}
		}
		return retVal;
	}

	/**
	 * Returns the user-specified name for this connection pool.
	 * <p>
	 * Returns the string of the descriptive name that was used to create this pool.
	 */
	public String getDisplayName() { return m_internalPoolInfo.getDisplayName(); }


	
	//////// static methods

	/**
	 * Gets an array of all the loaded connection pools.
	 * <p>
	 * This retrieves all of the custom connection pools directly from the in-memory pool
	 * cache.  Because the connection pool data is also saved in the database, this is 
	 * not a good way to perform a GUI listing of the pools; use
	 * {@link #getAllCustomConnectionPools(Context)} to list the pools. 
	 */
	public static ConnectionPool[] getAllLoadedConnectionPools(Context p_context) throws BridelinException {
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		// Only pools of type CUSTOM_POOL that are currently loaded are listed. Each one still
		// costs a database lookup for its parameters.
		JDBCConnectionPool[] l_pools = JDBCConnectionPool.getLoadedConnectionPools(CUSTOM_POOL);
		ConnectionPool[] l_return = new ConnectionPool[l_pools.length];
		for(int i=0;i<l_pools.length;i++) {
			PoolParameters l_poolInfo = PoolParameters.findPoolByID(l_dbcon,l_pools[i].getPoolID(),l_pools[i].getType());
			l_return[i] = new ConnectionPool(l_pools[i].getPoolID(), l_poolInfo);
		}
		return l_return;
	}


	/**
	 * Gets an array of all the defined connection pools.
	 * <p>
	 * This retrieves all of the custom connection pools from the database.
	 */
	public static ConnectionPool[] getAllCustomConnectionPools(Context p_context) throws BridelinException {
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		// The IDs are read from the database, so pools that are defined but not loaded are
		// included.
		String[] l_poolIDs = JDBCConnectionPool.getConnectionPoolIDs(l_dbcon,CUSTOM_POOL);
		ConnectionPool[] l_return = new ConnectionPool[l_poolIDs.length];
		for(int i=0;i<l_poolIDs.length;i++) {
			String l_poolID = l_poolIDs[i];
			l_return[i] = new ConnectionPool(l_poolID, PoolParameters.findPoolByID(l_dbcon,l_poolID,ConnectionPool.CUSTOM_POOL));
		}
		return l_return;
	}


	/**
	 * Creates a new custom connection pool.
	 * <p>
	 * The pool definition is stored in the database.
	 */
	public static void create(String p_name, String p_dbUsername, String p_dbPassword, String p_dbType, 
			String p_jdbcConnectionURL, 
			int p_connectionExpiration, int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, Context p_context)
	throws BridelinException {
		
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		// Always stored as CUSTOM_POOL with no storage filter class. The trailing null, 0, 0
		// arguments are fixed for this API.
		JDBCConnectionPool.createJDBCConnectionPool(l_dbcon, p_name, CUSTOM_POOL, p_dbUsername, p_dbPassword, 
			p_dbType, p_jdbcConnectionURL, p_connectionExpiration, p_maxConnections, p_minConnections, 
			p_connectionDeadSeconds, DatabaseStorageLocationImpl.getInstance(),
				null, 0, 0, null);
	}

	public static void create(String p_name, String p_dbUsername, String p_dbPassword, String p_dbType, 
			String p_jdbcConnectionURL, String p_storageFilterClass,
			int p_connectionExpiration, int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, Context p_context)
	throws BridelinException {
		
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		// Same as the overload above, but carries p_storageFilterClass through.
		JDBCConnectionPool.createJDBCConnectionPool(l_dbcon, p_name, CUSTOM_POOL, p_dbUsername, p_dbPassword, 
			p_dbType, p_jdbcConnectionURL, p_connectionExpiration, p_maxConnections, p_minConnections, 
			p_connectionDeadSeconds, DatabaseStorageLocationImpl.getInstance(),
				null, 0, 0, p_storageFilterClass);
	}

	/**
	 * Deletes the connection pool.
	 * <p>
	 * This removes data about the pool from the caches and the Bridelin database.
	 */
	public static void deleteConnectionPool(String p_id, Context p_context)
	throws BridelinException {
		// The lookup uses type CUSTOM_POOL. A custom pool is dropped from the cache before its
		// database definition is deleted. A TEMP_POOL is only dropped from the cache. For any
		// other type nothing is removed, but the reload call still runs.
		JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_id,CUSTOM_POOL);
		if (l_pool.getType().equals(CUSTOM_POOL)) {
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			JDBCConnectionPool.removePoolFromCache(p_id);
			JDBCConnectionPool.deleteJDBCConnectionPool(l_dbcon, p_id, CUSTOM_POOL);
		} else if (l_pool.getType().equals(TEMP_POOL)) {
			JDBCConnectionPool.removePoolFromCache(p_id);
		}
		// Runs for every branch, after any removal.
		CacheMaster.setReloadConnectionPool(p_context);
	}

	public static void reloadAllConnectionPools(Context p_context) throws BridelinException {
		// p_context is not consulted. The reload applies to all loaded pools regardless of caller.
		JDBCConnectionPool.reload();
	}



	private ConnectionPool(String p_poolID,PoolParameters p_pool) {
		m_poolID = p_poolID;
		m_internalPoolInfo = p_pool;
	}
	
	/**
	 * Synchronized so that concurrent createTemporary calls never receive the same number.
	 */
	private static synchronized int getNextPoolID() {
		return m_poolCounter++;
	}

	private String m_poolID;
	/**
	 * The first ID handed out is 1, and the post-increment in getNextPoolID advances it after each
	 * use.
	 */
	static private int m_poolCounter = 1;
	private PoolParameters m_internalPoolInfo;
	
    /**
     * Set us as part of the whole framework rcs stuff
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/ConnectionPool.java,v 42.8 2004/07/08 20:15:22 devuser2 Exp $");
}
