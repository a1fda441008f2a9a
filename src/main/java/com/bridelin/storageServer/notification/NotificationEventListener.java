package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventListener;

/**
 * <p>Title: NotificationEventListener</p>
 * <p>Description: Groups the storage server event listeners used by the notification engine.</p>
 */
public class NotificationEventListener extends StorageServerEventMultiListener {

    /**
     * This array must stay declared before m_singleton. Static fields initialize in textual order,
     * and the constructor hands this array to the superclass.
     */
    private static final StorageServerEventListener[] m_listeners = {
        new CommentEventListener(),
        new FileSystemEntryChangedEventListener(),
        new FileSystemEntryCopiedEventListener(),
        new FileSystemEntryCreatedEventListener(),
        new FileSystemEntryDeletedEventListener(),
        new FileSystemEntryMovedEventListener(),
        new FileSystemEntryReadEventListener(),
        new SubscriptionAddedEventListener(),
        new SubscriptionDeletedEventListener(),
	};


    /** @Return the class used to listen to events on StorageServer objects. Be carefull not to deadlock the singleton. */
    public static NotificationEventListener getInstance() {
        // This is null only while this class's own static initialization is still running.
        if (m_singleton == null) {
            // The m_singleton is a static class member that is only initialized once. If some other class
            // accesses this method during the static initialization of this class, the member is not yet
            // initialized and this method will fail.
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }


    private NotificationEventListener() {
        super("NotificationEventListener",m_listeners);
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
    /**
     * Declared last so that m_listeners is already built when the constructor runs.
     */
    private static final NotificationEventListener m_singleton = new NotificationEventListener();

}
