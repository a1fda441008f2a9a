package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

/**
 * A thread of a ThreadPool: runs the target assigned to it once and then
 * returns itself to its pool.
 *
 * @see ThreadPool
 */
public class PooledThread
    extends PeriodicDaemonThread
{
    /**
     * This is what gets periodically executed.
     */
    public void performAction()
    {
        invokeTarget();
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
        return 0;
    }

    /**
     * The target must be set before each run. A null target throws in invokeTarget(), and the
     * thread is then returned for termination.
     */
    protected void setRunner(Runnable p_target) {
      m_target = p_target;
    }
    
    protected void logError(String p_strLoc, String p_strMsg)
    {
        XSSLog.log(XSSLog.ERROR, p_strLoc, p_strMsg);
    }

    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(XSSLog.ERROR, p_strLoc, p_strMsg, p_e);
    }

    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bInfo)
            XSSLog.log(XSSLog.INFO, p_strLoc, p_strMsg);
    }

    protected void logTrace(String p_strLoc, String p_strMsg)
    {
	if (XSSLog.m_bMiscTrace)
            XSSLog.log(XSSLog.MISC_TRACE, p_strLoc, p_strMsg);
    }

    private void invokeTarget()
    {
	boolean l_terminateThread = true;
	try
	{
	    // Periodic running is stopped before the target runs, so each assignment runs the target
	    // once.
	    stopRunning();
	    // Do whatever work we were originally assigned.
	    m_target.run();
	    // This is reached only when run() returned normally. Any exception or error leaves the
	    // flag true.
	    l_terminateThread = false;
	}
	finally
	{
	    // The target is cleared even on failure, so a returned thread holds no reference to its
	    // last target.
	    m_target = null;
            // Returns this thread to the pool, asking for it to be
            // terminated if the target did not complete normally.
	    m_threadPool.returnThread(this, l_terminateThread);
	}
    }

    /** Constructs a PooledThread and sets its name and thread group. */
    protected PooledThread(ThreadPool p_pool, ThreadGroup p_group, String p_name)
    {
        super(p_group, p_name);
	m_threadPool = p_pool;
    }

    private ThreadPool m_threadPool = null;
    private Runnable   m_target     = null;

    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/common/PooledThread.java,v 42.0 2003/12/05 01:58:13 jdoe Exp $");
}
