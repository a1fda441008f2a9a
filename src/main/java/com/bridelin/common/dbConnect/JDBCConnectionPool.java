package com.bridelin.common.dbConnect;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool of JDBCConnections to one database. The pools are kept by pool ID in a static cache and
 * loaded on first use from their PoolParameters (the base pool "BRIDELIN_POOL" from the start-up
 * settings, the others from XY_FILE_SYSTEMS). A borrowed connection has auto-commit off.
 * <p>
 * Rules: at most getMaxConnections() connections are open (an admin borrow of the base pool may
 * exceed it); a borrower waits for a free one. A connection older than
 * getConnectionExpirationMinutes() is closed instead of reused. A connection held longer than
 * getConnectionDeadSeconds() counts as leaked: JDBCConnectionPoolThread drops it from the pool
 * (it is closed when it comes back), so its slot is free again.
 */
public class JDBCConnectionPool
{
    public static final String BASE_POOL_ID = "BRIDELIN_POOL";

    private static final String m_className = "com.bridelin.common.dbConnect.JDBCConnectionPool";

    /** pool ID -> JDBCConnectionPool */
    private static final Map s_pools = new ConcurrentHashMap();

    private static int s_nextPoolNumber = 1;

    private final String m_poolID;
    private final String m_type;
    private final int m_poolNumber;
    private final PoolParameters m_params;

    /** idle connections, most recently returned first */
    private final LinkedList m_free = new LinkedList();
    /** borrowed connections */
    private final ArrayList m_inUse = new ArrayList();
    /** connections being opened at this moment */
    private int m_opening = 0;
    private int m_waiting = 0;
    private boolean m_poolOk = true;
    private boolean m_removed = false;

    private JDBCConnectionPool(PoolParameters p_params)
    {
        m_params = p_params;
        m_poolID = p_params.getPoolID();
        m_type = p_params.getPoolType();
        synchronized (JDBCConnectionPool.class)
        {
            m_poolNumber = s_nextPoolNumber++;
        }
    }

    /*-------------------------------------------------------------------------------------*/
    /* static API                                                                          */
    /*-------------------------------------------------------------------------------------*/

    public static JDBCConnection borrowBaseConnection() throws InternalException
    {
        return getBasePool().borrow(false);
    }

    /**
     * Borrows a base connection for administration; it is handed out even when the base pool is
     * at its maximum, so an administrator can always get in.
     */
    public static JDBCConnection borrowAdminBaseConnection() throws InternalException
    {
        return getBasePool().borrow(true);
    }

    /**
     * Borrows a connection of the document store pool p_poolID (or of the base pool).
     */
    public static JDBCConnection borrowConnection(String p_poolID) throws InternalException
    {
        return borrowConnection(p_poolID, defaultType(p_poolID));
    }

    public static JDBCConnection borrowConnection(String p_poolID, String p_poolType) throws InternalException
    {
        JDBCConnectionPool l_pool = getJDBCConnectionPool(p_poolID, p_poolType);
        if (l_pool == null)
        {
            throw new InternalException("JDBCConnectionPool:100 No connection pool '" + p_poolID + "' of type " + p_poolType);
        }
        return l_pool.borrow(false);
    }

    /**
     * Gives a borrowed connection back to its pool.
     */
    public static void returnConnection(JDBCConnection p_conn) throws InternalException
    {
        if (p_conn == null)
        {
            return;
        }
        JDBCConnectionPool l_pool = (JDBCConnectionPool) s_pools.get(p_conn.getPoolID());
        if (l_pool == null || !l_pool.giveBack(p_conn))
        {
            // its pool was removed or reloaded, or the connection was dropped as dead
            closeQuietly(p_conn);
        }
    }

    /**
     * Returns the IDs of the pools of the given type defined in XY_FILE_SYSTEMS.
     */
    public static String[] getConnectionPoolIDs(JDBCConnection p_dbcon, String p_type) throws InternalException
    {
        JDBCConnectionPoolSql l_sql = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup(m_className);
        JDBCResultSet l_rset = l_sql.getConnectionPoolIDs(p_dbcon, p_type);
        ArrayList l_ids = new ArrayList();
        try
        {
            while (l_rset.next())
            {
                l_ids.add(l_rset.getString(1));
            }
        }
        finally
        {
            l_rset.close();
        }
        return (String[]) l_ids.toArray(new String[l_ids.size()]);
    }

    public static JDBCConnectionPool getJDBCConnectionPool(String p_poolID) throws InternalException
    {
        return getJDBCConnectionPool(p_poolID, defaultType(p_poolID));
    }

    /**
     * Returns the pool, loading it if it is not loaded yet; null if no such pool is defined.
     */
    public static JDBCConnectionPool getJDBCConnectionPool(String p_poolID, String p_poolType) throws InternalException
    {
        JDBCConnectionPool l_pool = (JDBCConnectionPool) s_pools.get(p_poolID);
        if (l_pool != null)
        {
            return l_pool;
        }
        // Loaded outside any lock: loading a pool borrows a base connection.
        PoolParameters l_params = PoolParameters.newPoolParameters(p_poolID, p_poolType);
        if (l_params == null)
        {
            return null;
        }
        return addPool(l_params);
    }

    /**
     * Registers an in-memory pool (type TEMP_POOL) built from the given parameters.
     */
    public static JDBCConnectionPool addTemporaryPool(PoolParameters p_params)
    {
        return addPool(p_params);
    }

    public static JDBCConnectionPool[] getLoadedConnectionPools(String p_type)
    {
        ArrayList l_list = new ArrayList();
        for (Iterator l_it = s_pools.values().iterator(); l_it.hasNext();)
        {
            JDBCConnectionPool l_pool = (JDBCConnectionPool) l_it.next();
            if (l_pool.getType().equals(p_type))
            {
                l_list.add(l_pool);
            }
        }
        return (JDBCConnectionPool[]) l_list.toArray(new JDBCConnectionPool[l_list.size()]);
    }

    public static JDBCConnectionPool[] getAllLoadedConnectionPools()
    {
        return (JDBCConnectionPool[]) s_pools.values().toArray(new JDBCConnectionPool[0]);
    }

    /**
     * Drops the pool from the cache and closes its idle connections; borrowed ones are closed
     * when they come back.
     */
    public static void removePoolFromCache(String p_poolID)
    {
        JDBCConnectionPool l_pool = (JDBCConnectionPool) s_pools.remove(p_poolID);
        if (l_pool != null)
        {
            l_pool.shutdown();
        }
    }

    public static void createJDBCConnectionPool(JDBCConnection p_dbcon, String p_poolID, String p_type, String p_dbUserName,
                                                String p_dbPassword, String p_dbType, String p_JDBCConnectionURL,
                                                int p_connectionExpirationMinutes, int p_maxConnections, int p_minConnections,
                                                int p_connectionDeadSeconds, StorageLocation p_storageLocation,
                                                StorageLocation p_temporaryStorageLocation, int p_temporaryStorageDeleteDays,
                                                int p_systemDeleteAuditDays, String p_storageFilterClass) throws InternalException
    {
        // Storage locations are stored as in PoolParameters: an external one by its ID, the
        // database as 0, no temporary location as -1.
        int l_storageLocation = 0;
        int l_temporaryStorageLocation = -1;
        if (p_storageLocation instanceof ExternalStorageLocation)
        {
            l_storageLocation = ((ExternalStorageLocationImpl) p_storageLocation).getID();
        }
        if (p_temporaryStorageLocation instanceof ExternalStorageLocation)
        {
            l_temporaryStorageLocation = ((ExternalStorageLocationImpl) p_temporaryStorageLocation).getID();
        }
        else if (p_temporaryStorageLocation != null)
        {
            l_temporaryStorageLocation = 0;
        }
        JDBCConnectionPoolSql l_sql = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup(m_className);
        l_sql.createJDBCConnectionPool(p_dbcon, p_poolID, p_type, p_dbUserName, p_dbPassword, p_dbType, p_JDBCConnectionURL,
                                       p_connectionExpirationMinutes, p_maxConnections, p_minConnections, p_connectionDeadSeconds,
                                       l_storageLocation, l_temporaryStorageLocation, p_temporaryStorageDeleteDays,
                                       p_systemDeleteAuditDays, p_poolID, p_storageFilterClass);
    }

    public static void deleteJDBCConnectionPool(JDBCConnection p_dbcon, String p_poolID, String p_type) throws InternalException
    {
        JDBCConnectionPoolSql l_sql = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup(m_className);
        l_sql.deleteConnectionPool(p_dbcon, p_poolID, p_type);
        removePoolFromCache(p_poolID);
    }

    /**
     * Drops every loaded pool except the temporary ones; each is loaded again, with its current
     * parameters, on next use.
     */
    public static void reload()
    {
        JDBCConnectionPool[] l_pools = getAllLoadedConnectionPools();
        for (int i = 0; i < l_pools.length; i++)
        {
            if (!"TEMP_POOL".equals(l_pools[i].getType()))
            {
                if (s_pools.remove(l_pools[i].getPoolID(), l_pools[i]))
                {
                    l_pools[i].shutdown();
                }
            }
        }
        if (XSSLog.m_bJdbcConnPoolTrace)
        {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, "JDBCConnectionPool:200", "Connection pools reloaded");
        }
    }

    /*-------------------------------------------------------------------------------------*/
    /* instance API                                                                        */
    /*-------------------------------------------------------------------------------------*/

    public String getPoolID()
    {
        return m_poolID;
    }

    public String getType()
    {
        return m_type;
    }

    public PoolParameters getPoolParameters()
    {
        return m_params;
    }

    /**
     * False once opening a connection failed, until one opens again.
     */
    public boolean isPoolOk()
    {
        return m_poolOk;
    }

    /**
     * Opens connections until the pool holds at least the minimum.
     */
    public void ensureMinConnections()
    {
        while (true)
        {
            synchronized (this)
            {
                if (m_removed || total() >= m_params.getMinConnections() || total() >= m_params.getMaxConnections())
                {
                    return;
                }
                m_opening++;
            }
            JDBCConnection l_conn = null;
            try
            {
                l_conn = open();
            }
            catch (InternalException l_ie)
            {
                XSSLog.logException(XSSLog.JDBC_CONN_POOL_ERROR, "JDBCConnectionPool:300", "Pool " + m_poolID + ": cannot open connection", l_ie);
                return;
            }
            finally
            {
                synchronized (this)
                {
                    m_opening--;
                    if (l_conn != null && !m_removed)
                    {
                        m_free.addFirst(l_conn);
                        notify();
                        l_conn = null;
                    }
                }
                if (l_conn != null)
                {
                    closeQuietly(l_conn);
                }
            }
        }
    }

    /**
     * Closes idle connections above the maximum and idle connections that have expired.
     */
    public void ensureNotTooManyConnections()
    {
        ArrayList l_close = new ArrayList();
        synchronized (this)
        {
            while (total() > m_params.getMaxConnections() && !m_free.isEmpty())
            {
                l_close.add(m_free.removeLast());
            }
            for (Iterator l_it = m_free.iterator(); l_it.hasNext();)
            {
                JDBCConnection l_conn = (JDBCConnection) l_it.next();
                if (isExpired(l_conn))
                {
                    l_it.remove();
                    l_close.add(l_conn);
                }
            }
        }
        for (int i = 0; i < l_close.size(); i++)
        {
            closeQuietly((JDBCConnection) l_close.get(i));
        }
    }

    /**
     * If the connection borrowed longest ago has been held for more than the dead seconds, it is
     * taken to be leaked: it is dropped from the pool (and closed when it comes back).
     */
    public void removeOldestConnectionIfDead()
    {
        JDBCConnection l_oldest = null;
        synchronized (this)
        {
            for (int i = 0; i < m_inUse.size(); i++)
            {
                JDBCConnection l_conn = (JDBCConnection) m_inUse.get(i);
                if (l_oldest == null || l_conn.m_locked < l_oldest.m_locked)
                {
                    l_oldest = l_conn;
                }
            }
            if (l_oldest == null
                || System.currentTimeMillis() - l_oldest.m_locked <= m_params.getConnectionDeadSeconds() * 1000L)
            {
                return;
            }
            l_oldest.m_dead = true;
            m_inUse.remove(l_oldest);
            notify();
        }
        XSSLog.log(XSSLog.JDBC_CONN_POOL_ERROR, "JDBCConnectionPool:400", "Pool " + m_poolID + ": connection held for more than "
                   + m_params.getConnectionDeadSeconds() + " seconds, dropped from the pool"
                   + (l_oldest.m_lockedStacktrace == null ? "" : "; borrowed at: " + l_oldest.m_lockedStacktrace));
    }

    /**
     * Wakes one waiting borrower, or all of them.
     */
    public synchronized void notifyNextInLine(boolean p_all)
    {
        if (p_all)
        {
            notifyAll();
        }
        else
        {
            notify();
        }
    }

    public String toString()
    {
        return "JDBCConnectionPool[" + m_poolID + "," + m_type + "]";
    }

    /*-------------------------------------------------------------------------------------*/
    /* internals                                                                           */
    /*-------------------------------------------------------------------------------------*/

    private static String defaultType(String p_poolID)
    {
        return BASE_POOL_ID.equals(p_poolID) ? BASE_POOL_ID : "DOCUMENT_STORE";
    }

    private static JDBCConnectionPool getBasePool() throws InternalException
    {
        JDBCConnectionPool l_pool = getJDBCConnectionPool(BASE_POOL_ID, BASE_POOL_ID);
        if (l_pool == null)
        {
            throw new InternalException("JDBCConnectionPool:10 No base connection pool");
        }
        return l_pool;
    }

    private static JDBCConnectionPool addPool(PoolParameters p_params)
    {
        JDBCConnectionPool l_new = new JDBCConnectionPool(p_params);
        JDBCConnectionPool l_old = (JDBCConnectionPool) ((ConcurrentHashMap) s_pools).putIfAbsent(l_new.getPoolID(), l_new);
        startHousekeeping();
        return l_old != null ? l_old : l_new;
    }

    private static synchronized void startHousekeeping()
    {
        JDBCConnectionPoolThread l_thread = JDBCConnectionPoolThread.getInstance();
        if (!l_thread.isRunning())
        {
            l_thread.startRunning();
        }
    }

    private int total()
    {
        return m_free.size() + m_inUse.size() + m_opening;
    }

    private boolean isExpired(JDBCConnection p_conn)
    {
        return System.currentTimeMillis() - p_conn.m_created > m_params.getConnectionExpirationMinutes() * 60000L;
    }

    private JDBCConnection borrow(boolean p_ignoreMax) throws InternalException
    {
        JDBCConnection l_conn = null;
        long l_giveUp = System.currentTimeMillis() + Math.max(60, 2L * m_params.getConnectionDeadSeconds()) * 1000L;
        while (l_conn == null)
        {
            boolean l_open = false;
            ArrayList l_close = new ArrayList();
            synchronized (this)
            {
                if (m_removed)
                {
                    throw new InternalException("JDBCConnectionPool:20 Pool " + m_poolID + " was removed");
                }
                while (!m_free.isEmpty() && l_conn == null)
                {
                    JDBCConnection l_candidate = (JDBCConnection) m_free.removeFirst();
                    if (!l_candidate.isValid() || isExpired(l_candidate))
                    {
                        l_close.add(l_candidate);
                    }
                    else
                    {
                        l_conn = l_candidate;
                        lock(l_conn);
                    }
                }
                if (l_conn == null)
                {
                    if (p_ignoreMax || total() < m_params.getMaxConnections())
                    {
                        m_opening++;
                        l_open = true;
                    }
                    else
                    {
                        long l_wait = l_giveUp - System.currentTimeMillis();
                        if (l_wait <= 0)
                        {
                            throw new InternalException("JDBCConnectionPool:30 Pool " + m_poolID
                                                        + ": no connection free, all " + m_params.getMaxConnections() + " are in use");
                        }
                        m_waiting++;
                        try
                        {
                            wait(Math.min(l_wait, 1000L));
                        }
                        catch (InterruptedException l_e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InternalException("JDBCConnectionPool:40 interrupted", l_e);
                        }
                        finally
                        {
                            m_waiting--;
                        }
                    }
                }
            }
            for (int i = 0; i < l_close.size(); i++)
            {
                closeQuietly((JDBCConnection) l_close.get(i));
            }
            if (l_open)
            {
                try
                {
                    l_conn = open();
                }
                finally
                {
                    synchronized (this)
                    {
                        m_opening--;
                        if (l_conn != null)
                        {
                            lock(l_conn);
                        }
                        else
                        {
                            notify();
                        }
                    }
                }
            }
        }
        if (XSSLog.m_bJdbcConnPoolTrace)
        {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, "JDBCConnectionPool:50", "Borrowed " + l_conn + " from pool " + m_poolID);
        }
        return l_conn;
    }

    /** called holding the monitor */
    private void lock(JDBCConnection p_conn)
    {
        p_conn.m_locked = System.currentTimeMillis();
        p_conn.m_lockedStacktrace = XSSLog.m_bJdbcConnPoolTrace ? StringUtil.getExceptionStackTrace(new Throwable("borrowed")) : null;
        m_inUse.add(p_conn);
    }

    /**
     * Takes a connection back; false if it is not this pool's to keep (the caller closes it).
     */
    private boolean giveBack(JDBCConnection p_conn)
    {
        synchronized (this)
        {
            if (!m_inUse.contains(p_conn))
            {
                return false;
            }
        }
        // work left open by the borrower does not reach the next one; the connection keeps its
        // slot meanwhile, so a waiting borrower does not open one past the maximum
        boolean l_clean;
        try
        {
            l_clean = !p_conn.m_conn.isClosed();
            if (l_clean)
            {
                p_conn.m_conn.rollback();
            }
        }
        catch (SQLException l_se)
        {
            l_clean = false;
        }
        synchronized (this)
        {
            if (!m_inUse.remove(p_conn))
            {
                return false;
            }
            p_conn.m_locked = 0;
            p_conn.m_lockedStacktrace = null;
            notify();
            if (!l_clean || m_removed || !p_conn.isValid() || isExpired(p_conn) || total() >= m_params.getMaxConnections())
            {
                return false;
            }
            m_free.addFirst(p_conn);
        }
        if (XSSLog.m_bJdbcConnPoolTrace)
        {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, "JDBCConnectionPool:60", "Returned " + p_conn + " to pool " + m_poolID);
        }
        return true;
    }

    private JDBCConnection open() throws InternalException
    {
        try
        {
            JDBCConnection l_conn = (JDBCConnection) JDBCConnection.getConnectionConstructor(m_params.getDBType()).newInstance(
                new Object[] {m_poolID, Integer.valueOf(m_poolNumber), m_params.getJDBCConnectionURL(),
                              m_params.getDBUserName(), m_params.getDBPassword()});
            if (l_conn.getAutoCommit())
            {
                l_conn.setAutoCommit(false);
            }
            m_poolOk = true;
            return l_conn;
        }
        catch (Exception l_e)
        {
            m_poolOk = false;
            Throwable l_cause = l_e instanceof java.lang.reflect.InvocationTargetException ? l_e.getCause() : l_e;
            throw new InternalException("JDBCConnectionPool:70 Pool " + m_poolID + ": cannot open a connection to "
                                        + m_params.getJDBCConnectionURL() + ": " + l_cause,
                                        l_cause instanceof Exception ? (Exception) l_cause : l_e);
        }
    }

    private void shutdown()
    {
        ArrayList l_close;
        synchronized (this)
        {
            m_removed = true;
            l_close = new ArrayList(m_free);
            m_free.clear();
            notifyAll();
        }
        for (int i = 0; i < l_close.size(); i++)
        {
            closeQuietly((JDBCConnection) l_close.get(i));
        }
    }

    private static void closeQuietly(JDBCConnection p_conn)
    {
        try
        {
            p_conn.close();
        }
        catch (Exception l_e)
        {
            if (XSSLog.m_bJdbcConnPoolTrace)
            {
                XSSLog.logException(XSSLog.JDBC_CONN_POOL_TRACE, "JDBCConnectionPool:80", l_e);
            }
        }
    }
}
