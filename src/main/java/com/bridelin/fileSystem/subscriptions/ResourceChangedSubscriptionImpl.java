/*
 * Creates subscriptions to changes of a file or directory. The event types depend on the entry: a
 * directory gets entry added, changed, deleted and moved, while a file gets the same types without
 * entry added. The static create method picks the set, builds an instance through the private
 * constructor and calls init. getSubscriptionInfo lazily builds one shared info object that hands
 * work to a directory delegate and a file delegate.
 */
package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.EventType;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

/**
    The <code>ResourceChangedSubscriptionImpl</code> represents subscriptions to changes of files or
    directories. Directories and files subscribe to different sets of event types.
*/
public final class ResourceChangedSubscriptionImpl extends SubscriptionImpl
{
	/** static factory method */
	public static Subscription create(String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_notificationType, Timestamp p_expirationDate) throws BridelinException
	{
		try
		{
			// For example, a FileSystemDirectory gets the four-type directory array, while any
			// other entry gets the three-type file array.
			final int[] l_eventTypes = (p_resource instanceof FileSystemDirectory) ? DirectoryResourceChangedSubscriptionInfo.m_eventTypes : FileResourceChangedSubscriptionInfo.m_eventTypes;

			ResourceChangedSubscriptionImpl l_subscription = new ResourceChangedSubscriptionImpl();
			// Failures from init arrive as InternalException and are rethrown below as
			// StorageServerException, carrying the resource's context.
			l_subscription.init(p_subscriberPrincipalID, p_resource, p_notificationType, p_expirationDate, l_eventTypes);
			return(l_subscription);
		}
		catch(InternalException l_ie)
		{
			throw(new StorageServerException("ResourceChangedSubscription:57", l_ie, p_resource.getContext()));
		}
	}

	@Override
	public int getSubscriptionType()
	{
		// Fixed type code for this class; the comment and read subscription classes return 2 and
		// 3.
		return(1);
	}

	/** Gets the SubscriptionInfo for this type */
	public static synchronized SubscriptionInfo getSubscriptionInfo()
	{
		// The method is synchronized, so only one info object is ever created, even when several
		// threads make the first call at once.
		if (m_subscriptionInfo==null)
		{
			m_subscriptionInfo = new ResourceChangedSubscriptionInfo();
		}
		return(m_subscriptionInfo);
	}

	// cannot be instantiated from outside
	private ResourceChangedSubscriptionImpl() { }

	// cache for this type
	private static SubscriptionInfo m_subscriptionInfo = null;

	// delegates to the directory or the file info depending on the entry
	private static final class ResourceChangedSubscriptionInfo extends SubscriptionInfo
	{
		protected boolean isSubscription(SubscriptionItem[] p_subscription)
		{
			// A stored subscription belongs to this type if either the directory check or the file
			// check accepts its items.
			return(m_directorySubscriptionInfo.isSubscription(p_subscription) || m_fileSubscriptionInfo.isSubscription(p_subscription));
		}

		protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
		{
			// Both delegates return a plain ResourceChangedSubscriptionImpl without calling init,
			// so the directory test does not change the class that comes back.
			return(p_entry instanceof FileSystemDirectory ? m_directorySubscriptionInfo.newSubscription(p_entry) : m_fileSubscriptionInfo.newSubscription(p_entry));
		}

		// inner delegate
		private static final SubscriptionInfo m_directorySubscriptionInfo = new DirectoryResourceChangedSubscriptionInfo();
		// inner delegate
		private static final SubscriptionInfo m_fileSubscriptionInfo = new FileResourceChangedSubscriptionInfo();
	}
	// inner class
	private static final class DirectoryResourceChangedSubscriptionInfo extends SubscriptionInfo
	{
		/**
		 * Also read by create. The file array further down is private, but create can still read
		 * it because nested classes share access with their outer class.
		 */
		protected static final int[] m_eventTypes = { EventType.ENTRY_ADDED, EventType.ENTRY_CHANGED, EventType.ENTRY_DELETED, EventType.ENTRY_MOVED } ;

		protected boolean isSubscription(SubscriptionItem[] p_subscription)
		{
			return(isSubscription(p_subscription, m_eventTypes));
		}

		protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
		{
			return(new ResourceChangedSubscriptionImpl());
		}
	}
	// inner class
	private static final class FileResourceChangedSubscriptionInfo extends SubscriptionInfo
	{
		private static final int[] m_eventTypes = { EventType.ENTRY_CHANGED, EventType.ENTRY_DELETED, EventType.ENTRY_MOVED } ;

		protected boolean isSubscription(SubscriptionItem[] p_subscription)
		{
			return(isSubscription(p_subscription, m_eventTypes));
		}

		protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
		{
			return(new ResourceChangedSubscriptionImpl());
		}
	}

	/**
	 * Runs ClassVersionCache.addClass once, when the class is loaded.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/subscriptions/ResourceChangedSubscriptionImpl.java,v 42.0 2003/12/05 01:58:20 dev_b Exp $");
}
