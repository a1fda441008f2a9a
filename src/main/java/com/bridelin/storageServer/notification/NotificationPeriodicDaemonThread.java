package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;

/**
 * <p>Title: NotificationPeriodicDaemonThread</p>
 * <p>Description: This is the class that all PeriodicDaemonThreads associated with the notification
 * engine can inherit from. It standardizes the logging activities of the class via Log.[trace, error].
 */
public abstract class NotificationPeriodicDaemonThread extends PeriodicDaemonThread {


    /**
     * Creates and stores a new NotificationPeriodicDaemonThread to be started.
     * @param p_name A String identifying the subclass of this object in the logs.
     */
    protected NotificationPeriodicDaemonThread(String p_name) {
        // The name goes to PeriodicDaemonThread and identifies the subclass in the logs.
        super(p_name);
    }


    /** Convenience- @see Log.error(String, String). */
    protected void logError(String p_strLoc, String p_strMsg) {
        // These helpers only forward to the package Log class, so every notification thread logs
        // through one place.
        Log.error(p_strLoc, p_strMsg);
    }


    /** Convenience- @see Log.error(String, String, Throwable). */
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
        Log.error(p_strLoc, p_strMsg, p_e);
    }


    /** Convenience- logs at error level; @see Log.error(String, String). */
    protected void logInfo(String p_strLoc, String p_strMsg) {
        Log.error(p_strLoc, p_strMsg);
    }


    /** Convenience- @see Log.trace(String, String). */
    protected void logTrace(String p_strLoc, String p_strMsg) {
        Log.trace(p_strLoc, p_strMsg);
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationPeriodicDaemonThread.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

}
