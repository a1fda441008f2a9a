/*
 * Turns one kind of file-system event into notifications. processEvent runs a fixed order: the
 * subclass fills EventDetails and names the event type, getSubscriptionItems collects items for
 * the entry and each ancestor directory, duplicates are pruned, and EventHistory creates the
 * notifications. Subclasses must supply getEventType and may override configureEventDetails and
 * getSubscriptionItems. Lookups are shared across listeners through SubscriptionItemCache, keyed
 * by virtual server, path and event type.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemAsynchronousEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public abstract class ListenerBase implements StorageServerEventListener {

	public Class[] listensFor() {
		// Returns the internal array itself, which holds the single class passed to the
		// constructor.
		return m_listensFor;
	}

	public void processEvent(Context p_context, FileSystemEvent p_event) {
		// Find the subscriptions that match this event
		//
		FileSystemAsynchronousEntryEvent l_event =	(FileSystemAsynchronousEntryEvent) p_event;
		EventDetails l_details = new EventDetails();

		// Configure our event details
		configureEventDetails(p_context, l_event, l_details);

		int l_eventType = getEventType(l_event);
		
		// The message is built only when tracing is on, so the string concatenation is skipped
		// otherwise.
		if( Log.isTraceEnabled() ) {
			String l_msg = m_name + ": eventDate = "
				+ l_event.getEventDate().toString() + ";"
				+ " principalID = "
				+ l_event.getEventUserPrincipalID() + ";"
				+ " entryName = "
				+ l_event.getFileSystemEntryName() + ";"
				+ " details = " + l_details;
			Log.trace("ListenerBase:115", l_msg );
		}

		SubscriptionItem[] l_subscription = 
			getSubscriptionItems(
				p_context,
				p_event,
				l_eventType,
				l_details );

		if( l_subscription != null && l_subscription.length > 0 ) {
			// Deduplication sorts this array in place and may return a shorter one.
			l_subscription = removeDuplicateSubscriptions(l_subscription);
		}
		/*
		 * Create notifications if we have
		 * any subscriptions
		 */
		if( l_subscription != null && l_subscription.length > 0 ) {
			// A null or empty result creates no notifications at all.
			createNotifications(
				p_context,
				l_event,
				l_eventType,
				l_details,
				l_subscription );
		}
	}

	/**
	 * m_name is the simple class name, used as a log prefix. For example
	 * "com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl" becomes
	 * "FileSystemEntryReadEventImpl", and a name without a dot is kept whole.
	 */
	protected ListenerBase( Class p_listensFor ) {
		m_listensFor = new Class[]{p_listensFor};
		m_name = p_listensFor.getName();
		int l_dotIndex = m_name.lastIndexOf('.');
		if( l_dotIndex >= 0 ) {
			m_name = m_name.substring(l_dotIndex+1,m_name.length());
		}
	}

	/**
	 * The default adds nothing; subclasses use this hook to store event-specific values such as
	 * the destination or the version.
	 */
	protected void configureEventDetails(Context p_context, FileSystemEvent p_event,EventDetails p_details) {
	}

	/**
	 * The returned EventType constant filters the subscription lookups and appears in log
	 * messages.
	 */
	protected abstract int getEventType(FileSystemEvent p_event);

	protected SubscriptionItem[] getSubscriptionItems(Context p_context,FileSystemEvent p_event,int p_eventType,EventDetails p_details) {
		FileSystemAsynchronousEntryEvent l_event = (FileSystemAsynchronousEntryEvent)p_event;

		FileSystemEntry l_resource = null;
		SubscriptionItem[] l_subscription = null;
		String l_entryName = null;
		String l_parentName = null;

		// The source is cast to the concrete event class to reach the entry object. The walk
		// starts from that entry and continues from the parent name of the event's entry name.
		l_resource = ((FileSystemAsynchronousEntryEventImpl)p_event).getSource();

		l_entryName = l_event.getFileSystemEntryName();
		l_parentName = FileSystemUtil.getParentFullName(l_entryName);

		l_subscription=
			this.findSubscriptions(
				p_context,
				p_eventType,
				l_resource,
				l_parentName );

		return l_subscription;
	}

	protected String getLoggingName() {
		return m_name;
	}

	/**
	 * Walks from the entry up through its ancestors and appends every matching item found at each
	 * path. Only the first pass uses p_resource directly and bypasses the cache. Each later path
	 * is first looked up in SubscriptionItemCache; only on a miss is its DirectoryEntry found and
	 * queried, and the outcome, even an empty array, is cached. A failure at one level is logged
	 * and skips just that level. For an entry whose parent is P, the passes visit the entry, then
	 * P, then P's parent, and so on.
	 */
	protected SubscriptionItem[] findSubscriptions(
		Context p_context,
		int p_eventType,
		FileSystemEntry p_resource,
		String p_parentName) {
		Vector l_result = new Vector();
		SubscriptionItem[] l_noSubscription = new SubscriptionItem[0];
		SubscriptionItem[] l_subscription = null;

		VirtualServer l_virtualServer = p_resource.getVirtualServer();

		String l_fullPath = p_resource.getName();

		// This must be a DirectoryEntry in order to get subscriptions
		DirectoryEntry l_resource = null;

		// The cast requires the source entry to be a DirectoryEntry, since subscriptions are read
		// only through that type.
		l_resource = (DirectoryEntry)p_resource;

		// The walk stops once the next parent name is empty.
		while( l_fullPath.length() > 0 ) {
			// Get this resource

			l_subscription = null;

			// A failure skips this path and moves on to its parent
			lookup: {
				// On the first pass l_resource is the event's own entry, so neither the cache nor
				// a find is used for it.
				if( l_resource != p_resource ) {
					l_subscription =
						SubscriptionItemCache.get(
							l_virtualServer,
							l_fullPath,
							p_eventType );
					if( l_subscription == null ) {
						try {
							l_resource =
								DirectoryEntry.find(
									l_virtualServer,
									l_fullPath,
									false,
									(ContextImpl)p_context );
						} catch(StorageServerException l_sse) {
							// The context is rolled back before the level is skipped, and any
							// failure of the rollback itself is ignored.
							try {p_context.rollbackContext();} catch(BridelinException l_xe){}
							Log.error("ListenerBase:326", m_name + ": " + "Unable to find " + l_fullPath, l_sse );
							break lookup;
						}
		
						// A missing directory is not treated as an error: it is only traced and
						// its level skipped.
						if (l_resource == null ) {
							Log.trace("ListenerBase:170", m_name + ": " + "Unable to find " + l_fullPath );
							break lookup;
						}
					}
				}

				/*
				 * See if there are any subscriptions on this
				 * resource
				 */
				if( l_subscription == null ) {
					try {
						if(l_resource.hasSubscriptions()) {
							l_subscription =
								SubscriptionManager.find(
									p_context,
									l_resource,
									p_eventType );
						} else {
							// An entry without subscriptions gets the shared empty array. That
							// array is still cached, so later events on this path skip the find.
							l_subscription = l_noSubscription;
						}
					} catch (InternalException l_ie) {
						Log.error(
							"ListenerBase:195",
							m_name + ": " + "Failed finding subscriptions for "
								+ l_fullPath + " and "
								+ EventType.toString(p_eventType),
							l_ie);
						break lookup;
					}

					// This line is reached only after a successful lookup, because every break
					// lookup jumps past it. Failures are therefore never cached and are retried on
					// the next event.
					SubscriptionItemCache.put(
						l_virtualServer,
						l_fullPath,
						p_eventType,
						l_subscription );
				}

				l_result.addAll( Arrays.asList(l_subscription) );
				Log.trace("ListenerBase:173", m_name + ": " + "Found "
						+ l_subscription.length + " subscriptions for "
						+ l_fullPath + " and " + EventType.toString(p_eventType));
				for (int i = 0; i < l_subscription.length; i++) {
					Log.trace("ListenerBase:174", m_name + ": " + "Found subscription: " + l_subscription[i]);
				}
			}

			/*
			 * For the original resource, the parent should be
			 * the supplied parent. After that, each successive
			 * parent is the parent of the parent.
			 */
			if( l_resource == p_resource ) {
				// Only the first pass takes the caller's parent name. l_resource equals p_resource
				// only then, because it is reset to null at the end of every pass.
				l_fullPath = p_parentName;
			} else {
				l_fullPath = FileSystemUtil.getParentFullName(l_fullPath);
			}

			// Null out l_resource for the next time around the loop
			l_resource = null;
		}

		return (SubscriptionItem[]) l_result.toArray(new SubscriptionItem[0]);
	}

	/**
	 * Orders items by subscriber principal, delivery type, aggregation type, resource name ID and
	 * event type. Two items equal on all five are treated as duplicates, whatever else differs.
	 */
	private static Comparator m_comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			SubscriptionItem l_s1 = (SubscriptionItem)o1;
			SubscriptionItem l_s2 = (SubscriptionItem)o2;

			int l_result;

			if(( l_result = l_s1.m_subscriberPrincipalID.compareTo(l_s2.m_subscriberPrincipalID) ) != 0 ) { return l_result; }
			if(( l_result = l_s1.m_deliveryType - l_s2.m_deliveryType ) != 0 ) { return l_result; }
			if(( l_result = l_s1.getAggregationType() - l_s2.getAggregationType() ) != 0 ) { return l_result; }
			if(( l_result = l_s1.m_resource.getNameID().compareTo(l_s2.m_resource.getNameID()) ) != 0 ) { return l_result; }
			if(( l_result = l_s1.m_eventType - l_s2.m_eventType ) != 0 ) { return l_result; }

			return 0;
		}
	};

	private String m_name;
	private Class[] m_listensFor;

	private SubscriptionItem[] removeDuplicateSubscriptions(SubscriptionItem[] p_subscription) {
		// Arrays of zero or one item cannot hold duplicates and are returned unsorted and
		// untouched.
		if( p_subscription.length < 2 ) { return p_subscription; }

		Arrays.sort(p_subscription,m_comparator);

		// Remove duplicates
		Vector l_v = new Vector();
		l_v.add(p_subscription[0]);
		for(int i = 1; i < p_subscription.length; i++ ) {
			// After sorting, equal items sit next to each other, so each item is compared only
			// with the last one kept. For example, sorted items A, A2, B, where A and A2 match on
			// all five fields, keep A and B.
			if( m_comparator.compare(l_v.lastElement(),p_subscription[i]) != 0 ) {
				l_v.add(p_subscription[i]);
			} else {
				// ===========================================
				// = Log this so we know whats going on here =
				// ===========================================
				Log.trace("ListenerBase:373", m_name + ": " + "Pruning duplicate subscription: " + p_subscription[i]);
			}
		}
		// When nothing was pruned, the input array, now sorted, is returned instead of a copy.
		if( p_subscription.length != l_v.size() ) {
			return (SubscriptionItem[])l_v.toArray(new SubscriptionItem[0]);
		} else {
			return p_subscription;
		}
	}

	private void createNotifications(Context p_context,FileSystemAsynchronousEntryEvent p_event,int p_eventType,EventDetails p_details,SubscriptionItem[] p_subscription) {
		// Repeating the caller's check keeps an empty list from ever reaching EventHistory, even
		// on a direct call.
		if( p_subscription == null || p_subscription.length < 1 ) { return; }

		// Create an event history for this event
		try {
			EventHistory.createNotifications(p_context, p_event, p_details, p_subscription);
		} catch(Exception l_e) {
			// Failures are logged without the exception and swallowed, so a notification failure
			// does not propagate out of processEvent.
			Log.error("ListenerBase:195", m_name + ": " + "Failed creating notifications for " + EventType.toString(p_eventType) + " and " + p_event.getFileSystemEntryName());
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/ListenerBase.java,v 42.1 2004/02/20 01:25:09 devuser Exp $");
}
