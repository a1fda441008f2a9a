/*
 * Builds the list of subscriptions to notify for a copy or move event. It combines the
 * subscriptions the base listener finds for the event with those found for the parent folder of
 * the event's destination. Subclasses supply the destination path through getDestination. The
 * parent is looked up on the virtual server of the event's source entry.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base listener for items copied or moved; subscribers of the destination's parent are notified too.
 *
 */

public abstract class CopiedMovedEventListener
    extends ListenerBase
    {
    /**
     * @design:meta
     * -----
     *     Build version
     *
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/CopiedMovedEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

    protected CopiedMovedEventListener(Class p_eventType)
        {
        super(p_eventType);
        }

    protected SubscriptionItem[] getSubscriptionItems(Context p_context,
                                                     FileSystemEvent p_event,
                                                     int p_eventType,
                                                     EventDetails p_details)
        {
        ArrayList l_all = new ArrayList();
        SubscriptionItem[] l_subscription;
        // A null result from the base lookup is skipped. No de-duplication is done, so a
        // subscription found both ways appears twice in the result.
        l_subscription = super.getSubscriptionItems(p_context, p_event, p_eventType, p_details);
        if(l_subscription != null)
            {
            l_all.addAll(Arrays.asList(l_subscription));
            }

        String l_destName = getDestination(p_event);
        // A null, empty or one-character destination, such as "/", has no parent to look up, so
        // only the base subscriptions are returned.
        if(l_destName == null || l_destName.length() <= 1)
            {
            return (SubscriptionItem[])l_all.toArray(new SubscriptionItem[0]);
            }

        String l_parentName = FileSystemUtil.getParentFullName(l_destName);
        // The event must be a FileSystemAsynchronousEntryEventImpl. Its source entry supplies the
        // virtual server on which the destination parent is searched.
        FileSystemEntry l_resource = ((FileSystemAsynchronousEntryEventImpl) p_event).getSource();
        VirtualServer l_virtualServer = l_resource.getVirtualServer();
        FileSystemEntry l_parent = null;
        try
            {
            l_parent = DirectoryEntry.find(l_virtualServer, l_parentName, false, (ContextImpl)p_context);
            }
        catch(StorageServerException sse)
            {
            // A failed lookup is logged and leaves the parent null. The event then still reaches
            // the base subscriptions instead of failing.
            Log.error("NotificationEventListener:345", "Failed to find destination parent", sse);
            }
        if(l_parent != null)
            {
            // Subscriptions are looked up for the destination parent, with the name of that
            // parent's own parent as the last argument.
            l_subscription = findSubscriptions(p_context,
                                               p_eventType,
                                               l_parent,
                                               FileSystemUtil.getParentFullName(l_parentName));
            if(l_subscription != null)
                {
                l_all.addAll(Arrays.asList(l_subscription));
                }
            }

        return (SubscriptionItem[])l_all.toArray(new SubscriptionItem[0]);
        }

    /**
     * @param   p_event              The event we're looking at.
     *
     * @return   the full name of the destination of this event, if any exists; null otherwise
     */
    protected abstract String getDestination(FileSystemEvent p_event);

    }
