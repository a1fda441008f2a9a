package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.LockSql;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A daemon thread that caches any idle timeout values that should be stored in the database for
 * the SessionManager. Callers use SessionTimeoutCacheThread.updateIdleTimeout() instead of
 * updating the idle timeout value in the database right away.
 * Being a daemon thread, it will only wake up every two minutes to actually persist the
 * idle timeouts in the database, remove expired sessions and periodically clean up expired locks.
 */
public class SessionTimeoutCacheThread extends PeriodicDaemonThread 
{
	// Class-level vars
	private static final int INITIAL_CACHE_SIZE = 20;

	/**
	 * Hashtable with strings and longs
	 */
	private static class LongHashtable extends Hashtable
	{
		/**
		 * A stored value of -1 cannot be told apart from a missing key. performAction skips both.
		 */
		public LongHashtable(int size)
		{
			super(size);
		}
		/**
		 * If the key does not exist, -1 is returned
		 */
		public long get(String key)
		{
			Object val = super.get(key);
			return (val == null ? -1 : ((Long)val).longValue());
		}
	    public void put(String key, long val)
	    {
	        super.put(key, new Long(val));
	    }		
	}
	
	/**
	 * Returns the singleton instance of this thread.
	 * @return a SessionTimeoutCacheThread
	 * @exception NullPointerException if the singleton is null.
	 */
	public static SessionTimeoutCacheThread getInstance() { 
		// m_singleton is the last static field initialised. Any call made while this class is
		// still initialising sees null and throws here.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton; 
	}

	/**
	 * Updates the in-memory value which is later stored in the database
	 * as the idle timeout of a specific session.
	 * @param p_sessionID The session ID, or the session for which the idle timeout
	 * 		  needs updated.
	 * @param p_expires The new expiration time in milliseconds.
	 */
	public static void updateIdleTimeout(String p_sessionID, long p_expires)
	{
		// Null IDs are dropped because Hashtable rejects null keys. A later call for the same
		// session overwrites the earlier value, so only the latest expiry is written.
		if (p_sessionID == null)
			return;
		synchronized(m_timeoutCache)
		{
			m_timeoutCache.put(p_sessionID, p_expires);
		}
				
		getInstance().logTrace( "SessionTimeoutCacheThread:70",
								"Session idle timeout set to " + 
								format(p_expires));
	}
	
	// PeriodicDaemonThread methods
	/**
	 * {@inheritDoc}
	 */
	protected long getInitialPeriodicRunIntervalMillis() {
		// 2 * 60000 = 120000 ms between runs.
		return SLEEP_TIME;
	}

	/**
	 * {@inheritDoc}
	 */
    protected void logError( String p_strLoc, String p_strMsg) { 
    	XSSLog.log( XSSLog.BRIDELIN_SESSION_ERROR, p_strLoc, p_strMsg); 
    }

	/**
	 * {@inheritDoc}
	 */
    protected void logError( String p_strLoc, String p_strMsg, Throwable p_e) { 
    	XSSLog.logException( XSSLog.BRIDELIN_SESSION_ERROR, p_strLoc, p_strMsg, p_e); 
    }

	/**
	 * {@inheritDoc}
	 */
    protected void logInfo( String p_strLoc, String p_strMsg) { 
	if ( XSSLog.m_bInfo ) {
	    XSSLog.log( XSSLog.BRIDELIN_SESSION_INFO, p_strLoc, p_strMsg); 
	}
    }

	/**
	 * {@inheritDoc}
	 */
    protected void logTrace( String p_strLoc, String p_strMsg) { 
	if ( XSSLog.m_bBridelinSessionTrace ) {
	    XSSLog.log( XSSLog.BRIDELIN_SESSION_TRACE, p_strLoc, p_strMsg); 
	}
    }

	/**
	 * {@inheritDoc}
	 */
    protected void performAction()
    {
		try
		{
			LongHashtable l_timeoutCacheCopy = null;
			// lock the updateIdleTimeout method
			synchronized(m_timeoutCache)
			{
				// Swapping in a new table under the lock lets callers keep recording timeouts
				// while the copy is written to the database without the lock held.
				l_timeoutCacheCopy = m_timeoutCache;
				m_timeoutCache = new LongHashtable(INITIAL_CACHE_SIZE);
			}

			JDBCConnection l_dbcon = null;
			PreparedStatement l_stmt = null;
			try
			{
				// Use Base conn
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();

				SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql) l_dbcon.sqlClassLookup(m_sqlForClass);

				// The batch is only built and executed when at least one timeout was cached.
				if (l_timeoutCacheCopy != null && l_timeoutCacheCopy.size() > 0)
				{
					l_stmt = l_sessionFactorySql.getUpdateIdleTimeoutStatement(l_dbcon);
					
					// update the database with the latest idle timeouts
					Enumeration l_timeouts = l_timeoutCacheCopy.keys();
					while (l_timeouts.hasMoreElements())
					{
						String l_sessionID = (String) l_timeouts.nextElement();
						long l_expires = l_timeoutCacheCopy.get(l_sessionID);
						
						// Skips the -1 sentinel that LongHashtable.get returns for a missing key.
						if (l_sessionID == null || l_expires == -1)
							continue;
						
						l_sessionFactorySql.batchUpdateIdleTimeout(l_stmt, l_expires, l_sessionID);
						
						logTrace(	"SessionTimeoutCacheThread:91", 
									"Stored expiration " + format(l_expires) +
									" for session in database.");
					}

					l_stmt.executeBatch();
		
					l_stmt.close();
					l_stmt = null;
				}

				/**
				 * CLEANUP. Remove sessions whose grace period has expired.
				 */
		
				Timestamp l_rightNow = ServletUtil.getGMT();
		
				// The expired-session sweep runs on every pass, even when no timeouts were cached.
				// Both parameters are the same instant, given once in milliseconds and once as a
				// Timestamp.
				l_stmt = l_dbcon.prepareStatement(	l_sessionFactorySql.getRemoveExpiredSessionStatement());
		
				l_stmt.setLong(1, l_rightNow.getTime());
				l_stmt.setTimestamp(2, l_rightNow );
		
				l_stmt.executeUpdate();

				// One commit covers both the batched updates and the session delete. The
				// connection is returned before lock cleanup, and nulled so the finally block does
				// not return it again.
				l_dbcon.commit();
				JDBCConnectionPool.returnConnection(l_dbcon);
				l_dbcon = null;
				
				// Clean up locks in all the document stores
				if(m_lockCleanupSleepCount == 0)
				{
					String[] l_docStoreNames = null;
								
					try
					{
						l_dbcon = JDBCConnectionPool.borrowBaseConnection();
						l_docStoreNames = JDBCConnectionPool.getConnectionPoolIDs(l_dbcon, "DOCUMENT_STORE");
					}	
					finally
					{
						// The connection is only used to read pool IDs, so it is rolled back
						// before being returned.
						if (l_dbcon != null) {
							try { l_dbcon.rollback(); }
							finally { JDBCConnectionPool.returnConnection(l_dbcon); l_dbcon = null; }
						}		
					}
					
					if ((l_docStoreNames != null) && (l_docStoreNames.length > 0))
					{
						for (int i = 0; i < l_docStoreNames.length; i++)
						{
							// An exception from one store ends this pass, so later stores wait for
							// the next cleanup run.
							cleanupExpiredLocks(l_docStoreNames[i]);
						}
					}			
					
					m_lockCleanupSleepCount++;
				}
				else if (m_lockCleanupSleepCount >= MAX_LOCK_CLEANUP_SLEEP_COUNT)
				{
					// Reset sleep count to zero
					m_lockCleanupSleepCount = 0;
				}
				else
				{
					m_lockCleanupSleepCount++;
				}
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}		
				if (l_dbcon != null)
				{
					try { l_dbcon.rollback(); }
					finally { JDBCConnectionPool.returnConnection(l_dbcon); }
				}
			}
		}
		catch (SQLException l_se)
		{
			XSSLog.logException( XSSLog.SQL_REQ_ERROR, "SessionTimeoutCacheThread:112", l_se);
		}
		catch (InternalException l_sse)
		{
			XSSLog.logException( XSSLog.SQL_REQ_ERROR, "SessionTimeoutCacheThread:114",	l_sse);
		}
		catch (Exception l_e)
		{
			XSSLog.logException( XSSLog.BRIDELIN_SESSION_ERROR, "SessionTimeoutCacheThread:116", l_e);
		}
    }

	/**
	 * Private constructor.
	 */	
	private SessionTimeoutCacheThread(String p_threadName)
	{
		super(p_threadName);
	}

    /**
     * Cleans up all expired locks for this document store.
	 * @param p_docstoreName The name of the docstore to clean up
     */
    private void cleanupExpiredLocks(String p_docstoreName) throws Exception
    {		
		JDBCConnection l_dbcon = null;
		JDBCResultSet l_rset = null;

		try
		{
			try
			{
				l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName, "DOCUMENT_STORE");
			}
			catch (Exception l_e)
			{
				XSSLog.log( XSSLog.LOCK_ERROR, "SessionTimeoutCacheThread.cleanupExpiredLocks():202", "Cannot access document store; check configuration");
				// The failure is logged here with the store's context, then rethrown to
				// performAction.
				throw l_e;
			}

			LockSql l_lockSql = (LockSql) l_dbcon.sqlClassLookup(m_sqlForLockClass);

			// The cutoff is fixed once, so locks that expire during the loop wait for a later pass
			// and the loop ends.
			Timestamp l_now = new Timestamp(System.currentTimeMillis());
		
			while ( true )
			{
				try
				{
					// One expired lock is fetched and deleted per query. Each delete is committed
					// on its own, so progress survives a later failure.
					l_rset = l_lockSql.getExpiredLock(l_dbcon, l_now);

					if (l_rset.next())
					{
						int l_lockID = l_rset.getInt(1);
						l_lockSql.deleteLock(l_dbcon, l_lockID);
					}
					else
					{
						return;
					}
				}	
				finally
				{
					if (l_rset != null)
					{
						l_rset.close();
						l_rset = null;
					}
					// This commit runs on every iteration, including the final one that returns
					// and one that throws.
					l_dbcon.commit();
				}
			}
		}		
		finally
		{
			if (l_dbcon != null) 
			{
				try { l_dbcon.rollback(); }
				finally { JDBCConnectionPool.returnConnection(l_dbcon); }
			}		
		}
	}
	
		
	/**
	 * A new SimpleDateFormat is made per call because instances are not safe to share across
	 * threads. The output uses the default locale's pattern.
	 */
	private static String format(long p_long) {
		SimpleDateFormat l_formatter = new SimpleDateFormat();
		return l_formatter.format(new Date(p_long));
	}

	// class-level variables
	
	private static LongHashtable m_timeoutCache = new LongHashtable(INITIAL_CACHE_SIZE);	
	
	private static final int MINUTES = 60000;
    private static final int SLEEP_TIME = 2*MINUTES;	

    /**
     * Counts runs between expired lock cleanups.
     */
    private static int m_lockCleanupSleepCount = 0;
    private static final int MAX_LOCK_CLEANUP_SLEEP_COUNT = 30;

	private static String m_sqlForClass = "com.bridelin.security.api.SessionManagerBase";
	
    private static String m_sqlForLockClass = "com.bridelin.fileSystem.Lock";
    
	private static final String RCSVersion = ClassVersionCache.addClass ("$Header: /usr/cvs/wfs42/com/bridelin/security/SessionTimeoutCacheThread.java,v 42.7 2005/04/19 20:38:57 devuser3 Exp $");
	private static SessionTimeoutCacheThread m_singleton = new SessionTimeoutCacheThread("SessionTimeoutCacheThread");

}
