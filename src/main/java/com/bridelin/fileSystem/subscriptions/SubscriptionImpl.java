package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.AggregationType;
import com.bridelin.storageServer.notification.DeliveryType;
import com.bridelin.storageServer.notification.SubscriptionItem;
import com.bridelin.storageServer.notification.SubscriptionManager;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A subscription as the SubscriptionManager stores it: one subscription group, with one
 * SubscriptionItem per event type of the subscription's type.
 */
public abstract class SubscriptionImpl implements Subscription
{
	/** Returns the subscriptions on the given entry. */
	public static Subscription[] getSubscriptions(Context p_context, DirectoryEntry p_entry) throws InternalException
	{
		return(toSubscriptions(SubscriptionManager.findSubscriptions(p_context, p_entry)));
	}

	/** Returns the subscriptions of the given subscriber on all document stores. */
	public static Subscription[] getSubscriptions(Context p_context, String p_principalID) throws BridelinException
	{
		return(toSubscriptions(SubscriptionManager.findSubscriptions(p_context, PrincipalManager.findUser(p_principalID))));
	}

	/** Returns the expired subscriptions of the given document store; null if they cannot be read. */
	public static Subscription[] getExpiredSubscriptions(Context p_context, String p_docstore)
	{
		SubscriptionItem[] l_items = SubscriptionManager.findExpiredSubscriptions(p_context, p_docstore);
		return(l_items==null ? null : toSubscriptions(l_items));
	}

	public SubscriptionItem[] getSubscriptionItems()
	{
		return(m_items.clone());
	}

	public void delete(Context p_context) throws BridelinException
	{
		for (int i=0; i<m_items.length; i++)
		{
			SubscriptionManager.deleteSubscription(p_context, m_items[i]);
		}
	}

	public void delete() throws BridelinException
	{
		delete(getResource().getContext());
	}

	public Timestamp getExpirationDate()
	{
		return(m_items[0].getExpirationDate());
	}

	public int getID()
	{
		return(m_items[0].getSubscriptionGroup());
	}

	public int getNotificationType()
	{
		return(m_items[0].getAggregationType()==AggregationType.MULTI_RESOURCE_AGGREGATION ? REPORT_NOTIFICATION_TYPE : RESOURCE_NOTIFICATION_TYPE);
	}

	public FileSystemEntry getResource()
	{
		return(m_items[0].getResource());
	}

	public String getSubscriberPrincipalID()
	{
		return(m_items[0].getSubscriberPrincipalID());
	}

	public boolean equals(Object p_other)
	{
		return(p_other instanceof SubscriptionImpl && ((SubscriptionImpl) p_other).getID()==getID());
	}

	public int hashCode()
	{
		return(getID());
	}

	protected SubscriptionImpl() { }

	/** Stores one item per event type, all in one new subscription group. */
	protected void init(String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_notificationType, Timestamp p_expirationDate, int[] p_eventTypes) throws InternalException
	{
		int l_group = SubscriptionManager.newSubscriptionGroup();
		SubscriptionItem[] l_items = new SubscriptionItem[p_eventTypes.length];
		for (int i=0; i<p_eventTypes.length; i++)
		{
			if (p_notificationType==REPORT_NOTIFICATION_TYPE)
				l_items[i] = SubscriptionManager.createMultiResourceSubscriptionItem(l_group, p_subscriberPrincipalID, p_resource, p_eventTypes[i], DeliveryType.EMAIL_DELIVERY, p_expirationDate);
			else
				l_items[i] = SubscriptionManager.createPerResourceSubscriptionItem(l_group, p_subscriberPrincipalID, p_resource, p_eventTypes[i], DeliveryType.EMAIL_DELIVERY, p_expirationDate);
		}
		m_items = l_items;
	}

	/** Groups the items by subscription group and builds the subscription of the matching type. */
	private static Subscription[] toSubscriptions(SubscriptionItem[] p_items)
	{
		Map l_groups = new LinkedHashMap();
		for (int i=0; i<p_items.length; i++)
		{
			if (p_items[i]==null) continue;
			Integer l_group = Integer.valueOf(p_items[i].getSubscriptionGroup());
			Vector l_items = (Vector) l_groups.get(l_group);
			if (l_items==null) l_groups.put(l_group, l_items = new Vector());
			l_items.add(p_items[i]);
		}

		SubscriptionInfo[] l_infos = { ResourceChangedSubscriptionImpl.getSubscriptionInfo(), ResourceCommentChangedSubscriptionImpl.getSubscriptionInfo(), ResourceReadSubscriptionImpl.getSubscriptionInfo() };
		Vector l_result = new Vector();
		for (Object l_o : l_groups.values())
		{
			SubscriptionItem[] l_items = (SubscriptionItem[]) ((Vector) l_o).toArray(new SubscriptionItem[0]);
			for (int i=0; i<l_infos.length; i++)
			{
				if (l_infos[i].isSubscription(l_items))
				{
					SubscriptionImpl l_s = l_infos[i].newSubscription(l_items[0].getResource());
					l_s.m_items = l_items;
					l_result.add(l_s);
					break;
				}
			}
		}
		return((Subscription[]) l_result.toArray(new Subscription[0]));
	}

	/** The items of this subscription, one per event type. */
	private SubscriptionItem[] m_items;

	/** Recognizes and creates the subscriptions of one type. */
	protected static abstract class SubscriptionInfo
	{
		/** Whether the items of one subscription group form a subscription of this type. */
		protected abstract boolean isSubscription(SubscriptionItem[] p_subscription);

		/** A new, empty subscription of this type for the entry. */
		protected abstract SubscriptionImpl newSubscription(FileSystemEntry p_entry);

		/** Whether the items' event types are exactly the given set. */
		protected boolean isSubscription(SubscriptionItem[] p_subscription, int[] p_eventTypes)
		{
			if (p_subscription.length!=p_eventTypes.length) return(false);
			int[] l_types = new int[p_subscription.length];
			for (int i=0; i<l_types.length; i++) l_types[i] = p_subscription[i].getEventType();
			int[] l_expected = p_eventTypes.clone();
			Arrays.sort(l_types);
			Arrays.sort(l_expected);
			return(Arrays.equals(l_types, l_expected));
		}
	}
}
