/*
 * Handles entry-deletion events. It reports ENTRY_DELETED and combines two sources of subscription
 * items: the base class's walk over the entry and its ancestor directories, and the matching items
 * subscribed directly on the deleted entry. After the base class has created the notifications, it
 * removes every subscription on the entry. The event implementation class is loaded by name once
 * and cached in a static field.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.Subscription;

import java.util.ArrayList;
import java.util.Arrays;

public class FileSystemEntryDeletedEventListener extends ListenerBase {
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/FileSystemEntryDeletedEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");

	protected FileSystemEntryDeletedEventListener() {
		// The event class is resolved by name only while the static field is still null, and the
		// assignment inside the argument stores it for later instances. A missing class surfaces
		// from classForName as NoClassDefFoundError.
		super(fileSystemEntryDeletedEventImplClass  != null ? fileSystemEntryDeletedEventImplClass : (fileSystemEntryDeletedEventImplClass = classForName("com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl")));
	}

	protected int getEventType(FileSystemEvent p_event) {
		return EventType.ENTRY_DELETED;
	}

	protected SubscriptionItem[] getSubscriptionItems(
		Context p_context,
		FileSystemEvent p_event,
		int p_eventType,
		EventDetails p_details) {
		FileSystemAsynchronousEntryEventImpl l_event = null;

		ArrayList l_all = new ArrayList();

		//
		// Get the subscriptions
		//
		SubscriptionItem[] l_subscriptionItems = null;
		Subscription[] l_subscriptions = null;

		//
		// Check for subscriptions on the resource and its parent directories
		//
		l_subscriptionItems =
			super.getSubscriptionItems(p_context, p_event, p_eventType, p_details);

		// Items from the directory walk come first. The entry's own items are appended after them
		// and may repeat some the walk found; processEvent later prunes those through
		// removeDuplicateSubscriptions.
		l_all.addAll(Arrays.asList(l_subscriptionItems));

		//
		// Check for subscriptions on the resource itself
		//
		l_event = (FileSystemAsynchronousEntryEventImpl) p_event;

		// The cast assumes every event routed here has a DirectoryEntry source, because
		// hasSubscriptions and getSubscriptions are read from it.
		DirectoryEntry l_resource = (DirectoryEntry) l_event.getSource();

		if (l_resource.hasSubscriptions()) {
			try {
				l_subscriptions = l_resource.getSubscriptions();

				for (int s = 0; s < l_subscriptions.length; s++) {
					l_subscriptionItems = ((SubscriptionImpl)l_subscriptions[s]).getSubscriptionItems();

					for (int i = 0; i < l_subscriptionItems.length; i++) {
						// Only items whose event type equals the requested one are kept, so an
						// entry subscribed only for other events adds nothing here.
						if (l_subscriptionItems[i].m_eventType == p_eventType) {
							l_all.add(l_subscriptionItems[i]);
						}
					}
				}

			} catch (BridelinException l_xe) {
				// On failure the error is logged and the items gathered so far, including all walk
				// results, are still returned.
				Log.error("FileSystemEntryDeletedEventListener:101", "Failed getting subscriptions for " + l_resource.getName(), l_xe);
			}
		}

		return (SubscriptionItem[]) l_all.toArray(new SubscriptionItem[0]);
	}

	static Class fileSystemEntryDeletedEventImplClass;

	public void processEvent(Context p_context, FileSystemEvent p_event) {
		// Notifications are created first, while the entry's subscriptions still exist to be
		// found; only after that are they deleted.
		super.processEvent(p_context, p_event);

		//
		// Delete subscriptions after processing the event
		//
		FileSystemAsynchronousEntryEventImpl l_event = (FileSystemAsynchronousEntryEventImpl) p_event;
		try {
			SubscriptionManager.deleteAllSubscriptionsFor(p_context, l_event.getSource());
		} catch (Exception l_e) {
			// Any failure is logged without the exception and not rethrown, so the caller never
			// sees it.
			Log.error(
				"FileSystemEntryDeletedEventListener:99",
				"Failed to delete subscriptions on " + l_event.getFileSystemEntryName());
		}
	}

	static Class classForName(String p_className) {
		try {
			return Class.forName(p_className);
		} catch (ClassNotFoundException l_e) {
			// Wrapping the checked exception in an unchecked Error lets the constructor call this
			// inside its super(...) argument without a try block.
			throw new NoClassDefFoundError(l_e.getMessage());
		}
	}
}
