/*
 * Creates subscriptions to comment events on a resource: comments added, changed and deleted. The
 * same three types apply to files and directories alike. The static create method builds an
 * instance through the private constructor and passes that array to init. getSubscriptionInfo
 * lazily builds one shared info object that checks stored items against the same array and makes
 * blank instances.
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
   The <code>ResourceCommentChangedSubscriptionImpl</code> subscribes to changes in the comments
   of a resource.
 */
public final class ResourceCommentChangedSubscriptionImpl extends SubscriptionImpl
{
	/** static factory method */
	public static Subscription create(String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_notificationType, Timestamp p_expirationDate) throws BridelinException
	{
		try
		{
			ResourceCommentChangedSubscriptionImpl l_subscription = new ResourceCommentChangedSubscriptionImpl();
			// The event set does not depend on the entry's type, unlike the change subscription
			// class.
			l_subscription.init(p_subscriberPrincipalID, p_resource, p_notificationType, p_expirationDate, ResourceCommentChangedSubscriptionInfo.m_eventTypes);
			return(l_subscription);
		}
		catch(InternalException l_ie)
		{
			// An InternalException from init is rethrown as StorageServerException, carrying the
			// resource's context.
			throw(new StorageServerException("ResourceCommentChangedSubscription:57", l_ie, p_resource.getContext()));
		}
	}

	@Override
	public int getSubscriptionType()
	{
		// Fixed type code, distinct from 1 for change and 3 for read subscriptions.
		return(2);
	}

	/** Gets the SubscriptionInfo for this type */
	public static synchronized SubscriptionInfo getSubscriptionInfo()
	{
		// Synchronized lazy creation, so all callers share one info object.
		if (m_subscriptionInfo==null)
		{
			m_subscriptionInfo = new ResourceCommentChangedSubscriptionInfo();
		}
		return(m_subscriptionInfo);
	}

	// cannot be instantiated from outside
	private ResourceCommentChangedSubscriptionImpl() { }

	// cache for this type
	protected static SubscriptionInfo m_subscriptionInfo = null;

	private static final class ResourceCommentChangedSubscriptionInfo extends SubscriptionInfo
	{
		protected static final int[] m_eventTypes = { EventType.COMMENTS_ADDED, EventType.COMMENTS_CHANGED, EventType.COMMENTS_DELETED } ;

		protected boolean isSubscription(SubscriptionItem[] p_subscription)
		{
			return(isSubscription(p_subscription, m_eventTypes));
		}

		protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
		{
			// Returns an instance without calling init.
			return(new ResourceCommentChangedSubscriptionImpl());
		}
	}

	/**
	 * Runs ClassVersionCache.addClass once, when the class is loaded.
	 */
	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/subscriptions/ResourceCommentChangedSubscriptionImpl.java,v 42.0 2003/12/05 01:58:20 dev_b Exp $");
}
