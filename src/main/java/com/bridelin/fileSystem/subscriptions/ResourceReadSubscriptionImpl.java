/*
 * Creates subscriptions to read events on a resource, namely entry accessed and entry copied,
 * whatever the entry's type. create builds an instance through the private constructor and calls
 * init with those two types. getSubscriptionInfo lazily builds one shared info object that checks
 * stored items against the same pair and makes blank instances.
 */
package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.EventType;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

/**
    The <code>ResourceReadSubscriptionImpl</code> subscribes to read events for a resource.
 */
public final class ResourceReadSubscriptionImpl extends SubscriptionImpl
{
	/** static factory method */
	public static Subscription create(String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_notificationType, Timestamp p_expirationDate) throws BridelinException
	{
		try
		{
			ResourceReadSubscriptionImpl l_subscription = new ResourceReadSubscriptionImpl();
			// The same two event types are used for files and directories.
			l_subscription.init(p_subscriberPrincipalID, p_resource, p_notificationType, p_expirationDate, ResourceReadSubscriptionInfo.m_eventTypes);
			return(l_subscription);
		}
		catch(InternalException l_ie)
		{
			// An InternalException from init is rethrown as StorageServerException, carrying the
			// resource's context.
			throw(new StorageServerException("ResourceReadSubscription:55", l_ie, p_resource.getContext()));
		}
	}

	@Override
	public int getSubscriptionType()
	{
		// Fixed type code, distinct from 1 and 2 used by the change and comment classes.
		return(3);
	}

	/** Gets the SubscriptionInfo for this type */
	public static synchronized SubscriptionInfo getSubscriptionInfo()
	{
		// Synchronized lazy creation, so one info object is shared.
		if (m_subscriptionInfo==null)
		{
			m_subscriptionInfo = new ResourceReadSubscriptionInfo();
		}
		return(m_subscriptionInfo);
	}

	// cannot be instantiated from outside
	private ResourceReadSubscriptionImpl() { }

	// cache for this type
	protected static SubscriptionInfo m_subscriptionInfo = null;

	private static final class ResourceReadSubscriptionInfo extends SubscriptionInfo
	{
		protected static final int[] m_eventTypes = { EventType.ENTRY_ACCESSED, EventType.ENTRY_COPIED } ;

		protected boolean isSubscription(SubscriptionItem[] p_subscription)
		{
			return(isSubscription(p_subscription, m_eventTypes));
		}

		protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
		{
			// Returns an instance without calling init.
			return(new ResourceReadSubscriptionImpl());
		}
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/subscriptions/ResourceReadSubscriptionImpl.java,v 42.0 2003/12/05 01:58:20 dev_b Exp $");
}
