package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class NotificationUnorphaner extends NotificationPeriodicDaemonThread {

    /** Unorphans notifications left since the previous run. */
    protected void performAction() {
        unorphan();
    }


    protected long getInitialPeriodicRunIntervalMillis() {
	// 60*60*1000 = 3,600,000 ms, one hour. The cast applies to the first factor, so the product is
	// computed as a long.
	return (long) 60*60*1000;
    }

    protected static NotificationUnorphaner getInstance() {
        if (m_singleton == null) {
            // The m_singleton is a static class member that is only initialized once. If some other class
            // accesses this method during the static initialization of this class, the member is not yet
            // initialized and this method will fail.
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }


    /**
     * Static, so the last-run time carries over between runs. It stays null until the first run
     * finishes.
     */
    private static Timestamp l_lastRun = null;

    private void unorphan() {
	// The first run only records the time; later runs pass the previous run's time.
	if (l_lastRun != null) {
	    try {
		EventHistory.unorphanNotifications(l_lastRun);
	    }
	    catch (Exception e) {
		Log.error("NotificationUnorphaner:68", "Unable to unorphan notifications");
	    }
	}
	else
	    Log.trace("NotificationUnorphaner:72", "Skipping first run");

	// Updated even when unorphaning failed, so the next run starts from this run's time rather
	// than from the failed window's start.
	l_lastRun = ServletUtil.getGMT();
    }

    private NotificationUnorphaner() {
	super("NotificationUnorphaner");
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationUnorphaner.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

    /**
     * Declared after the other static fields. getInstance throws if it is reached before this line
     * has run.
     */
    private static NotificationUnorphaner m_singleton = new NotificationUnorphaner();

}
