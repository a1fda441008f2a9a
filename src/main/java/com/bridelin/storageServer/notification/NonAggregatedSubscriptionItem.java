package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * <p>Title: NonAggregatedSubscriptionItem</p>
 * <p>Description: This class handles any/all subscriptions where no notifications from
 * multiple events can possibly be aggregated into a single notification.
 */
public class NonAggregatedSubscriptionItem extends SubscriptionItem {

    /** @Return the aggregation type (per resource vs per folder etc.). */
    public int getAggregationType() {
        // This class always reports aggregation type 0, unlike the 2 reported by
        // MultiResourceSubscriptionItem.
        return 0;
    }


    /**
     * Constructor
     * @param p_subscriptionGroup     The subscriptionGroup for this resource.
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @throws InternalException
     */
    protected NonAggregatedSubscriptionItem(int p_subscriptionGroup, String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                            Timestamp p_expirationDate) throws InternalException {
        // Allocates a new SubscriptionID, which can throw the declared InternalException before
        // initSubscription runs. Both constructors then funnel into the same private initializer.
        initNonAggregatedSubscriptionItem(new SubscriptionID(), p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate);
    }


    /**
     * Constructor
     * @param p_subscriptionID        The subscriptionID for this resource.
     * @param p_subscriptionGroup     The subscriptionGroup for this resource.
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @throws InternalException
     */
    protected NonAggregatedSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                            Timestamp p_expirationDate) throws InternalException {
        // Uses the given ID as is rather than allocating one, so no sequence value is consumed on
        // this path.
        initNonAggregatedSubscriptionItem(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate);
    }


    /**
     * Given the time at which the triggering event took place, when should the notification be delivered?
     * In the case of non-aggregated subscriptions, this is always "now".
     * @param p_eventTime The time at which the event (that triggered this possible notification) occurred.
     * @return The date at which the notification should be sent. This is always p_eventTime.
     */
    protected Timestamp getNotificationDate(UserBase p_subscriber, Timestamp p_eventTime) {
        // With non-aggregation, the notification may be delivered as soon as the event occurred
        return p_eventTime;
    }


    /**
     * Initializes a new NonAggregatedSubscriptionItem. This method should only be called by class constructors.
     * @param p_subscriptionID        The subscriptionID for this resource.
     * @param p_subscriptionGroup     The subscriptionGroup for this resource.
     * @param p_subscriberPrincipalID The userID of the subscriber to be notified by this subscription.
     * @param p_resource              The resource to which this subscription applies. If the resource is a folder,
     *                                then all descendants to which the subscriber has read access will be included
     *                                in the aggregated notification. In addition, if the resource is a folder, then
     *                                the direct child resource to which a given NotificationEvent applies is also
     *                                listed.
     * @param p_eventType             The type of event for which the user has subscribed (FileSystemEntry Added,
     *                                Updated, Deleted, Accessed).
     * @param p_deliveryType          How to deliver the notification to the subscriber.
     * @param p_expirationDate        After this date, the subscription expires.
     * @throws InternalException
     */
    private void initNonAggregatedSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource, int p_eventType, int p_deliveryType,
                                            Timestamp p_expirationDate) throws InternalException {
        // This class has no fields of its own, so initialization is only the base initSubscription
        // call. Unlike the multi-resource subclass, there is no frequency or offset to validate.
        initSubscription(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate);
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NonAggregatedSubscriptionItem.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
