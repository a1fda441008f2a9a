/*
 * Runs a named periodic daemon thread that deletes expired subscriptions in every document store.
 * The base thread calls performAction, which runs expire. expire opens an admin context, lists the
 * store names and calls expireDocstore for each one. expireDocstore deletes that store's expired
 * subscriptions and commits on the shared context. The one instance is created in a static field
 * when the class loads.
 */
package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.NotificationPeriodicDaemonThread;

/** A single thread to hourly expire any expired subscriptions. */
public class SubscriptionExpirer extends NotificationPeriodicDaemonThread
{
	/** Get the singleton instance of Expirer */
	public static SubscriptionExpirer getInstance()
	{
		// The field is null only while class initialization is still running, for example if
		// getInstance is reached while the constructor is running.
		if (m_singleton==null)
		{
			throw new NullPointerException("probable circular dependency");
		}
		return(m_singleton);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// overrides for NotificationPeriodicDaemonThread
	//
	@Override
	protected void performAction()
	{
		expire();
	}

	@Override
	protected long getInitialPeriodicRunIntervalMillis()
	{
		// 1000*60*60 = 3,600,000 ms, one hour. This fits in int before it is widened to long.
		return(1000*60*60); // hourly
	}

	private void expire()
	{
		Context l_context = null;
		String[] l_docStore = null;
		try
		{
			try
			{
				l_context = AdminUtil.getContextForAdmin("Subscription Expirer");
				l_docStore = DocumentStore.getAllDocumentStoreNames(l_context);
				// A null or empty list skips the loop, but the context is still committed.
				if (l_docStore!=null)
				{
					if (l_docStore.length>0)
					{
						for (int i=0; i<l_docStore.length; i++)
						{
							// expire all subscriptions of this document store that have expired
							expireDocstore(l_context, l_docStore[i]);
						}
					}
				}
				// Clearing the local after commit stops the finally block from rolling back work
				// that was already committed.
				l_context.commitContext();
				l_context = null;
			}
			finally
			{
				if (l_context!=null)
				{
					l_context.rollbackContext();
				}
			}
		}
		catch(Exception l_e)
		{
			// Any exception, including failure to get the context, is logged and not rethrown.
			logError("SubscriptionExpirer:83", "Failed to expire subscriptions", l_e);
		}
	}
	/**
	 * Uses the caller's context. A failure here rolls that context back and is logged, and the
	 * loop in expire still goes on to the next store and its final commit.
	 */
	private void expireDocstore(Context p_context, String p_docstore)
	{
		try
		{
			try
			{
				// delete every subscription that has expired
				Subscription[] l_expired = SubscriptionImpl.getExpiredSubscriptions(p_context, p_docstore);
				if (l_expired!=null && l_expired.length>0)
				{
					for (int i=0; i<l_expired.length; i++)
					{
						l_expired[i].delete();
					}
				}
				p_context.commitContext();
				// Setting the parameter to null only affects this method's finally block; the
				// caller's variable still holds the context.
				p_context = null;
			}
			finally
			{
				if (p_context!=null)
				{
					p_context.rollbackContext();
				}
			}
		}
		catch(Exception l_e)
		{
			logError("SubscriptionExpirer:106", "Failed to expire subscriptions", l_e);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// private constructor for singleton
	//
	private SubscriptionExpirer()
	{
		super("SubscriptionExpirer");
	}

	private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/subscriptions/SubscriptionExpirer.java,v 42.0 2003/12/05 01:58:20 dev_b Exp $");
	/**
	 * Declared after RCSVersion, so it is set during the class's static initialization, in order.
	 */
	private static SubscriptionExpirer m_singleton = new SubscriptionExpirer();
}
