/*
 * Runs periodically to send pending notifications and record how each attempt ended. Each pass
 * handles three aggregation types in turn. For each type it opens an admin context and fetches
 * notifications under a fresh deliverer number from a sequence. It hands them to a DeliveryMethod
 * chosen by delivery URL and collects them into sent and failed vectors. Non-aggregated
 * notifications are delivered one at a time, while aggregated ones are grouped by AggregationKey
 * and sent as one batch per key; afterwards both vectors are marked in EventHistory and the
 * context is committed, or rolled back if an exception escapes first.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;

import java.net.URL;
import java.util.Arrays;

/**
 * Wakes up and sends notification messages that have not
 * been sent.
 *
 */
public class Deliverer extends NotificationPeriodicDaemonThread
{
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/Deliverer.java,v 42.1 2004/08/12 22:29:22 jdoe Exp $");

	/**
	 * Created eagerly during class initialization; getInstance relies on this.
	 */
	private static Deliverer m_singleton = new Deliverer();
    /**
	 * Returns the singleton Deliverer
	 *
	 * @return  the singleton Deliverer
     */
	public static Deliverer getInstance() {
	    // m_singleton is still null if this is called while the class
	    // itself is being initialized.
	    if (m_singleton == null)
	        throw new NullPointerException("probable circular dependency");
	    return m_singleton;
	}

	/**
	 * Do whatever action this thread wants done
	 */
	protected void performAction()
	{
		// One run covers all three aggregation types.
		deliver();
	}

    /**
     * Returns the initial number of milliseconds to wait before
	 * performing the first periodic run of this thread.
	 *
	 * Always 2 minutes (120,000 milliseconds), for any installation.
	 *
     * @return  the initial number of milliseconds to wait before
     *          performing the first periodic run of this thread.
	 */
	protected long getInitialPeriodicRunIntervalMillis()
	{
	    return 120 * 1000;
	}

	/**
	 * Sends all pending notifications: non-aggregated (0), aggregated
	 * per resource (1) and aggregated over multiple resources (2).
	 */
	private void deliver()
	{
		// Each type goes through deliver(int) separately, with its own context and its own catch,
		// so an exception in one type is logged and the later types still run.
		deliver(AggregationType.NO_AGGREGATION);
		deliver(AggregationType.PER_RESOURCE_AGGREGATION);
		deliver(AggregationType.MULTI_RESOURCE_AGGREGATION);
	}
	
	private void deliver(int p_aggregationType)
	{
	    // Filled by the type-specific method and read afterwards to update EventHistory; a
	    // notification lands in at most one of the two vectors.
	    NotificationVector l_failed = new NotificationVector();
		NotificationVector l_sent = new NotificationVector();
		Context l_context = null;
		try
		{
		    l_context = AdminUtil.getContextForAdmin("Notification Deliverer");
	    	try
    		{
	    		switch (p_aggregationType)
		    	{
			        case AggregationType.NO_AGGREGATION:
			       		deliverNonAggregated(l_context, l_failed, l_sent);
			       		break;
				    case AggregationType.PER_RESOURCE_AGGREGATION:
			       		deliverAggregatedPerResource(l_context, l_failed, l_sent);
			       		break;
				    case AggregationType.MULTI_RESOURCE_AGGREGATION:
			       		deliverAggregatedMultiResource(l_context, l_failed, l_sent);
			       		break;
			        // An unknown type delivers nothing, so both vectors stay empty and the context
			        // is simply committed.
			        default:
	               	break;
           		}
		       	// mark those that were sent.  Allow if this fails
           		if (l_sent.size() > 0)
           		{
	           		Notification[] l_notification = l_sent.toArray(new Notification[0]);
    	       		try {
						Log.trace("Deliverer:113", "Marking " + l_notification.length + " notifications delivered");
                  		// A failure here is only logged, so the failed notifications are still
                  		// marked and the context is still committed.
                  		EventHistory.markAllDelivered(l_context, l_notification);
           			} catch (InternalException l_ie) {
						Log.error("Deliverer:114", "Failed to mark notifications delivered");
           			}
           		}
	       		// mark any failed Notifications
    	   		if (l_failed.size() > 0)
           		{
	           		Notification[] l_notification = l_failed.toArray(new Notification[0]);
    	       		try {
						Log.trace("Deliverer:118", "Marking " + l_notification.length + " notifications failed");
						for (int i=0; i<l_failed.size(); i++)
							Log.info("Deliverer:120", "Failed to notify " + l_notification[i].m_deliveryURL);
						EventHistory.markAllFailed(l_context, l_notification);
           			} catch (InternalException l_ie) {
						Log.error("Deliverer:119", "Failed to mark notifications failed");
           			}
           		}
           		// Clearing the reference after commit stops the finally block from rolling back;
           		// any exception before this point leads to a rollback and is logged by the outer
           		// catch.
           		l_context.commitContext(); l_context = null;
			} finally {
    		    if (null != l_context) l_context.rollbackContext();
	    	}
        } catch (Exception l_e) {
			Log.error("Deliverer:123", "Failed to deliver notifications", l_e);
        }
	}

	private static void deliverNonAggregated(Context p_context, NotificationVector p_failed, NotificationVector p_sent)
	{
	    Notification[] l_notification;
		try
		{
	    	try
    		{
				// Each fetch is tagged with a new value from the xy_deliverer sequence.
				int l_deliverer = SequenceGenerator.getNextval("xy_deliverer");
                l_notification = EventHistory.getSortedNotifications(p_context, l_deliverer, AggregationType.NO_AGGREGATION);
                // Clearing the parameter only affects this method's local copy; it makes the
                // finally block skip the rollback after a successful fetch.
                p_context.commitContext(); p_context = null;
			} finally {
    		    if (null != p_context) p_context.rollbackContext();
	    	}
        } catch (Exception l_e) {
			// If the fetch fails, nothing is added to either vector, so the caller marks nothing
			// for this type.
			Log.error("Deliverer:165", "Unable to get sorted notifications");
            return;
        }
        URL l_deliveryURL;
        DeliveryMethod l_action;
        l_deliveryURL = null;
        l_action = null;
        // Each notification is delivered on its own
        for (int i=0; i<l_notification.length; i++)
        {
       	    l_deliveryURL = l_notification[i].m_deliveryURL;
    	    try
            {
            	// A URL that no registered delivery method accepts makes newDeliveryMethod throw,
            	// which is caught below and counts that notification as failed; the remaining
            	// notifications in the array are still tried.
            	l_action = DeliveryMethod.newDeliveryMethod(l_deliveryURL);
	           	l_action.add(l_notification[i]);
        		l_action.performDelivery();
                p_sent.add(l_notification[i]);
            } catch (Exception l_e) {
				Log.trace("Deliverer:144", "Unable to deliver" + l_e);
                p_failed.add(l_notification[i]);
            }
        }
	}

	private static void deliverAggregatedPerResource(Context p_context, NotificationVector p_failed, NotificationVector p_sent)
	{
			deliverAggregated(p_context, p_failed, p_sent, AggregationType.PER_RESOURCE_AGGREGATION);
	}

	private static void deliverAggregatedMultiResource(Context p_context, NotificationVector p_failed, NotificationVector p_sent)
	{
			deliverAggregated(p_context, p_failed, p_sent, AggregationType.MULTI_RESOURCE_AGGREGATION);
	}

	/**
	 * Reads the aggregation keys for the type and delivers each key's group separately; a null or
	 * empty key array, or a failed read, means nothing is delivered.
	 */
	private static void deliverAggregated(Context p_context, NotificationVector p_failed, NotificationVector p_sent, int p_aggregationType)
	{
        AggregationKey[] l_key = null;
		try
		{
			try {
				l_key = EventHistory.getKeys(p_context, p_aggregationType);
	    	} finally {
    		    // The key read is never committed: the context is rolled back here whether getKeys
    		    // succeeds or throws, before the per-key deliveries reuse it.
    		    if (null != p_context) p_context.rollbackContext();
	    	}
        } catch (Exception l_e) {
			Log.error("Deliverer:212", "Unable to get sorted notification keys");
            return;
        }
		if (l_key == null || l_key.length == 0)
			return;
		for (int k=0; k<l_key.length; k++)
			deliverAggregated(p_context, p_failed, p_sent, l_key[k]);
	}

	private static void deliverAggregated(Context p_context, NotificationVector p_failed, NotificationVector p_sent, AggregationKey p_key)
	{
		URL l_deliveryURL = p_key.m_deliveryURL;
		Notification[] l_notification = null;
        DeliveryMethod l_action;
        try {
	        // The delivery method is resolved before fetching, so a key whose URL matches no
	        // method is skipped entirely and its notifications are marked neither sent nor failed.
	        l_action = DeliveryMethod.newDeliveryMethod(l_deliveryURL);
        } catch (Exception l_e) {
			Log.error("Deliverer:218", "Unable to get delivery method for " + l_deliveryURL);
			return ;
       	}
		try
		{
	    	try
    		{
				int l_deliverer = SequenceGenerator.getNextval("xy_deliverer");
                l_notification = EventHistory.getSortedNotifications(p_context, l_deliverer, p_key);
                p_context.commitContext(); p_context = null;
			} finally {
    		    if (null != p_context) p_context.rollbackContext();
	    	}
        } catch (Exception l_e) {
			Log.error("Deliverer:233", "Unable to get sorted notifications", l_e);
            return;
        }
		if (l_notification == null || l_notification.length == 0)
			return;
		// The whole group goes into one DeliveryMethod and one performDelivery call, so it
		// succeeds or fails as a unit; for example, a key with three notifications puts all three
		// into p_failed if performDelivery throws.
		l_action.addAll(l_notification);
        try
		{
    		l_action.performDelivery();
            p_sent.addAll(Arrays.asList(l_notification));
        } catch (Exception l_e) {
			Log.trace("Deliverer:200", "Unable to deliver" + l_e);
    		p_failed.addAll(Arrays.asList(l_notification));
		}
	}

    /**
     * Constructor.
     */
	private Deliverer()
    {
    	// Private so only the static instance is built.
    	super("Deliverer");
    }
}
