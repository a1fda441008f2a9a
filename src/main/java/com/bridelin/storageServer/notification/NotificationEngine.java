/*
 * Starts and stops the notification engine's background work behind one synchronized switch.
 * Starting brings up the unorphaner, the subscription expirer and the deliverer, then registers
 * the event listeners; stopping undoes these in exactly the reverse order, listeners first. The
 * running flag turns repeated start or stop calls into no-ops.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.subscriptions.SubscriptionExpirer;

/**
 * <p>Title: NotificationEngine</p>
 */
public final class NotificationEngine {

    /**
     * Read and written only inside the static synchronized methods, so the class lock guards it.
     */
    private static boolean m_isRunning = false;

    /** Starts the daemon threads used to manage the notification engine. */
    public static synchronized void startRunning() {
        if (!m_isRunning) {
            m_isRunning = true;
            NotificationUnorphaner.getInstance().startRunning();    // unorphan notifications
            SubscriptionExpirer.getInstance().startRunning();       // disable expired subscriptions
            Deliverer.getInstance().startRunning();                 // deliver notifications
            NotificationEventListener.getInstance().registerListeners();
        }
    }


    /** Stops the notification daemon threads. */
    public static synchronized void stopRunning() {
        if (m_isRunning) {
	    m_isRunning = false;
            NotificationEventListener.getInstance().unregisterListeners();
	    Deliverer.getInstance().stopRunning();
            SubscriptionExpirer.getInstance().stopRunning();
	    NotificationUnorphaner.getInstance().stopRunning();
	}
    }


    /**
     * Private, so the class is used only through its static methods.
     */
    private NotificationEngine() {}


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationEngine.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

}
