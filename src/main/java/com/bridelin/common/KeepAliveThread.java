package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;

/**
 * A singleton daemon thread which periodically re-registers this server
 * through ParameterMaster and logs an error when another server has tagged
 * this one inactive.
 */
public class KeepAliveThread
    extends PeriodicDaemonThread
{
    /**
     * Get the singleton instance of this class
     */
    public static KeepAliveThread getInstance()
    {
        // m_singleton is assigned by the last static initializer. A call made while this class is
        // still initializing finds null, for example a call from code that the initializer itself
        // reaches, and fails here with a named cause.
        if (m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        return m_singleton;
    }

    /**
     * Stores an object under the given name until stopRunning() is called.
     */
    public void addObject(String p_name, Object p_obj)
    {
        // An existing name is replaced. A null name or object throws NullPointerException.
        m_objects.put(p_name, p_obj);
    }

    /**
     * Begin periodically doing the periodic action.
     */
    public void startRunning()
    {
        // This is set on every start, so after a restart the first check also waits one full
        // interval.
        m_initialPerformAction = true; /* Skip the first periodic action */
        super.startRunning();
    }

    /**
     * Stop periodically doing the periodic action.
     */
    public void stopRunning()
    {
        // The objects are cleared before stopping, so a restart begins with none stored.
        m_objects.clear();
        super.stopRunning();
    }

    /**
     * This is what gets periodically executed.
     */
    protected void performAction()
    {
        // The first run after startRunning() does nothing; the registration
        // is only checked on the following runs.
        //
        if (m_initialPerformAction)
        {
            m_initialPerformAction = false;
            return;
        }

        checkRegistration();
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
        // 1000*60*60 = 3,600,000 milliseconds between runs.
        return 1000*60*60; // one hour
    }

    protected void logError(String p_strLoc, String p_strMsg)
    {
        XSSLog.log(XSSLog.ADMIN_ERROR, p_strLoc, p_strMsg);
    }

    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(XSSLog.ADMIN_ERROR, p_strLoc, p_strMsg, p_e);
    }

    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bInfo)
            XSSLog.log(XSSLog.INFO, p_strLoc, p_strMsg);
    }

    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.isEnabled(XSSLog.ADMIN_TRACE))
            XSSLog.log(XSSLog.ADMIN_TRACE, p_strLoc, p_strMsg);
    }

    private KeepAliveThread()
    {
        super("BridelinKeepAliveThread");
        m_objects = new Hashtable(10);
    }

    private void checkRegistration()
    {
        try
        {
            ParameterMaster.startStorageThread();

            // A true result is reported as this server having been tagged inactive. The message
            // names the internal admin port to check.
            if ( ParameterMaster.registerServer() )
            {
                logError("KeepAliveThread:69", "Another running server is not able to communicate with this server and has tagged it inactive."
                        + "  Please ensure the remote administration servlet is responding on port " + ServerGroup.getCurrentServerGroup().getServerInternalAdminPortNum());
            }
        }
        catch (InternalException l_ie)
        {
            // The failure is only logged, so a failed check does not leave performAction() with an
            // exception.
            logError("KeepAliveThread:1010",l_ie.getMessage(), l_ie);
        }
    }

    private boolean m_initialPerformAction = true;
    private Hashtable m_objects;

    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/common/KeepAliveThread.java,v 42.0 2003/12/05 01:58:13 jdoe Exp $");

    /**
     * This is created once, when the class is initialized. getInstance() never creates it.
     */
    private static KeepAliveThread m_singleton = new KeepAliveThread();    
}
