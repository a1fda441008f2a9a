/*
 * Runs a single background daemon that, on each period, visits every loaded JDBCConnectionPool and
 * applies the same housekeeping steps to it in a fixed order. performAction fetches the loaded
 * pools and calls keepHouse for each one. The logging overrides send the base thread's messages to
 * the connection-pool log categories, with info and trace output gated by their flags.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

/**
 * Periodic daemon thread that does the housekeeping of every loaded
 * JDBCConnectionPool: keeps the number of connections between the minimum
 * and the maximum, removes the oldest connection if it is dead and wakes up
 * the next waiting thread.
 */
public class JDBCConnectionPoolThread
extends PeriodicDaemonThread
{
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCConnectionPoolThread.java,v 42.1 2004/06/10 20:06:17 rroe Exp $");
	private JDBCConnectionPoolThread()
	{
		super("JDBCConnectionPoolThread");
	}

	/**
	 * Created during static initialization, so getInstance sees null only if it is called while
	 * that initialization is still running, which its exception reports as a probable circular
	 * dependency.
	 */
	private static JDBCConnectionPoolThread m_singleton = new JDBCConnectionPoolThread();
	public static JDBCConnectionPoolThread getInstance()
	{
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}
	protected void performAction()
	{
		JDBCConnectionPool[] l_pools = JDBCConnectionPool.getAllLoadedConnectionPools();
		for (int i = 0; i < l_pools.length; ++i)
		{
			keepHouse(l_pools[i]);
		}
	}
	protected long getInitialPeriodicRunIntervalMillis(){
		// The first run is scheduled 10000 ms, or ten seconds, after start.
		return 10000L;
	}
	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(XSSLog.JDBC_CONN_POOL_ERROR, p_strLoc, p_strMsg);
	}
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(XSSLog.JDBC_CONN_POOL_ERROR, p_strLoc, p_strMsg, p_e);
	}
	protected void logInfo(String p_strLoc, String p_strMsg)
	{
        if (XSSLog.m_bInfo)
        {
			XSSLog.log(XSSLog.JDBC_CONN_POOL_INFO, p_strLoc, p_strMsg);
		}
	}
    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bJdbcConnPoolTrace)
        {
            XSSLog.log(XSSLog.JDBC_CONN_POOL_TRACE, p_strLoc, p_strMsg);
        }
    }
	private void keepHouse(JDBCConnectionPool p_pool)
	{
		try
		{
			// The steps run in this order: top up to the minimum, trim above the maximum, drop the
			// oldest connection if dead, then notify the next waiter. An exception is logged and
			// ends work only on this pool; the loop moves on to the next one.
			p_pool.ensureMinConnections();
			p_pool.ensureNotTooManyConnections();
			p_pool.removeOldestConnectionIfDead();
			p_pool.notifyNextInLine(false);
		}
		catch (Exception l_e)
		{
			logError("JDBCConnectionPoolThread:477", "Unexpected failure", l_e);
		}
	}
}
