/*
 * Runs a periodic task for a document store that maintains directory size requests. The task is a
 * ProcessDocstoreThread subclass, and performDocstoreAction receives a connection for each run. It
 * first removes requests older than three hours and commits, then applies committed requests, both
 * through a DirectorySizeManagerThreadSql looked up on the connection. Each step catches and logs
 * its own InternalException, so a failed removal does not block the apply step. The logging hooks
 * route to XSSLog storage categories, and a single instance is built in a static field and handed
 * out by getInstance.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql;
import com.bridelin.util.ProcessDocstoreThread;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.sql.Timestamp;

public class DirectorySizeManagerThread extends ProcessDocstoreThread {

	private final static int RUN_INTERVAL = 1000*60;
	/**
	 * Key passed to sqlClassLookup; the result is cast to DirectorySizeManagerThreadSql.
	 */
	private static final String m_className = "com.bridelin.fileSystem.DirectorySizeManagerThread";
	private static final int TIMEOUT_HOURS = 3;

	/**
	 * m_singleton is null only while static initialization has not yet reached its declaration, as
	 * when getInstance is called re-entrantly during class loading.
	 */
	public static DirectorySizeManagerThread getInstance()
	{
    if (m_singleton == null)
    {
  		throw new java.lang.NullPointerException("probable circular dependency");
    }

		return m_singleton;

	}

	protected DirectorySizeManagerThread(String p_threadName)
	{

		super(p_threadName);

	}

  protected void performDocstoreAction(JDBCConnection p_dbcon)
  {

	  try
	  {

		this.removeTimedOutRequests(p_dbcon);

	  }
	  catch (InternalException l_ie)
	  {

		this.logError("DirectorySizeManagerThread:63", "Error removing Timed Out Quota Requests", l_ie);

	  }

	  // Runs even if the removal above failed.
	  try
	  {

		this.applyCommittedRequests(p_dbcon);

	  }
	  catch (InternalException l_ie)
	  {

		this.logError("DirectorySizeManagerThread:63", "Error moving commited requests", l_ie);

	  }

  }

  protected void logError(String p_strLoc, String p_strMsg)
  {

    XSSLog.log(XSSLog.STORAGE_ERROR, p_strLoc,p_strMsg);

  }

  protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
  {

    XSSLog.logException(XSSLog.STORAGE_ERROR, p_strLoc,p_strMsg,p_e);

  }

  protected void logInfo(String p_strLoc, String p_strMsg)
  {

    XSSLog.log(XSSLog.STORAGE_INFO,p_strLoc,p_strMsg);

  }

  /**
   * Logs only when storage tracing is switched on.
   */
  protected void logTrace(String p_strLoc, String p_strMsg)
  {

    if (XSSLog.m_bStorageTrace)
    {

      XSSLog.log(XSSLog.STORAGE_TRACE,p_strLoc,p_strMsg);

    }

  }

  /**
   * One minute, i.e. 60000 ms.
   */
  protected long getInitialPeriodicRunIntervalMillis()
  {
    return RUN_INTERVAL;

  }

  private void applyCommittedRequests(JDBCConnection p_dbCon) throws InternalException
  {

	DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql) p_dbCon.sqlClassLookup(m_className);

	// Unlike removeTimedOutRequests, no commit is issued here.
	l_directorySizeManagerThreadSql.applyCommitted(p_dbCon);

  }

  private void removeTimedOutRequests(JDBCConnection p_dbCon) throws InternalException
  {

	// 3*1000*60*60 = 10,800,000 ms fits in an int, so the cutoff is three hours before now.
	long l_time = System.currentTimeMillis()- (TIMEOUT_HOURS*1000*60*60);

	Timestamp l_expiration = new Timestamp(l_time);

	DirectorySizeManagerThreadSql l_directorySizeManagerThreadSql = (DirectorySizeManagerThreadSql) p_dbCon.sqlClassLookup(m_className);

	// The cutoff is passed to removeExpired, which decides which rows count as expired.
	l_directorySizeManagerThreadSql.removeExpired(p_dbCon, l_expiration);

	try
	{

	// Committing here keeps the removals even if the apply step later fails.
	p_dbCon.commit();

	}
	catch (SQLException l_se)
	{
	  // Wrapped so that the InternalException catch in performDocstoreAction logs it.
	  throw new InternalException("removeTimedOutRequests:DirSizeMgrThrd:122", l_se);

	}

  }


  private DirectorySizeManagerThread()
  {


    super("DirectorySizeManagerThread");


  }


  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/DirectorySizeManagerThread.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");


  /**
   * Declared last, so it is assigned after RCSVersion during class initialization.
   */
  private static DirectorySizeManagerThread m_singleton = new DirectorySizeManagerThread();
}
