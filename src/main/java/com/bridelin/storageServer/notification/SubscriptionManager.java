/*
 * Stores, finds, moves and deletes notification subscriptions that are kept as rows in each
 * document store's database. Every database step gets a JDBC connection from the caller's context
 * for the docstore of the entry involved, then gets a SubscriptionManagerSql object from that
 * connection to run the query. When a subscription is created it is saved first and its group is
 * then counted, and deleting one works the same way, so a SubscriptionAddedEvent or
 * SubscriptionDeletedEvent is queued only when a group gains its first member or loses its last
 * one. Read paths turn result rows back into NonAggregated, PerResource or MultiResource
 * subscription items, chosen by the stored aggregation type. Saves and file-based deletions flush
 * SubscriptionItemCache for the affected entry.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.notification.sql.SubscriptionManagerSql;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

/**
 * Holds only static members; the private constructor near the end stops instances from being made,
 * so callers use the class name directly.
 */
public class SubscriptionManager {

    ////
    //// CONSTANTS
    ////

    /**
     * In findSubscriptions(), indicates that only the file is used to select
     * subscriptions.
     */
    private static final int FIND_SUBSCRIPTIONS_USE_FILE = 0;

    /**
     * In findSubscriptions(), indicates that the file and the subscriber are used
     * to select subscriptions.
     */
    private static final int FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER = 1;

    /**
     * In findSubscriptions(), indicates that the file and the event type are used
     * to select subscriptions.
     */
    private static final int FIND_SUBSCRIPTIONS_USE_FILE_EVENT = 2;

    /**
     * In findSubscriptions(), indicates that the file, the subscriber and the event
     * type are used to select subscriptions.
     */
    private static final int FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT = 3;


    ////
    //// API
    ////

    /**
     * Each time a user establishes one or more multi-resource subscriptions, that
     * subscription activity gets its own subscription group.  Each subscription
     * is assigned the same subscription group as all the other subscriptions added
     * at the same time.
     *
     * Returns a new multi-resource subscription group.
     *
     * (When a subscription group no longer includes any subscriptions, we fire a
     * SubscriptionDeletedEvent.)
     */
    public static int newSubscriptionGroup() throws InternalException {
         // Just go get a sequence number from the subscription group sequence.
        return SequenceGenerator.getNextval("xyf_subscription_groups");
    }

    /**
     * @param p_subscriptionGroup - appropriate subscription group, created via a
     * call to newSubscriptionGroup().
     */
    public static PerResourceSubscriptionItem createPerResourceSubscriptionItem(
        int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource,
        int p_eventType, int p_deliveryType, Timestamp p_expirationDate)
        throws InternalException {

        // Builds the item in memory only; nothing reaches the database until
        // saveSubscriptionAndCreateEvent runs, and that step uses the resource's own context
        // rather than one passed in by the caller.
        PerResourceSubscriptionItem l_subscription =
            new PerResourceSubscriptionItem(
                p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate);
        // Saving before counting means the group count includes this new row, so a count of
        // exactly 1 marks the group's first subscription and triggers the added event.
        saveSubscriptionAndCreateEvent(p_resource.getContext(), l_subscription);
        return l_subscription;
    }

    /**
     * Returns the value to use for the given subscriber's multi-resource delivery
     * frequency.
     *
     * For the moment, we always return 1.
     */
    public static int getMultiResourceReportFrequency(Principal p_subscriber) throws InternalException {
        // The subscriber argument is not consulted, so every subscriber gets the DAILY constant
        // regardless of who they are.
        return MultiResourceSubscriptionItem.DAILY;
    }

    /**
     * Returns the value to use for the given subscriber's multi-resource delivery
     * time offset (expressed in millis), taken from the notification report offset
     * parameter.
     */
    public static int getMultiResourceReportTimeOffsetMillis(Principal p_subscriber) throws InternalException {
        int l_offset = Parameters.getNotificationReportOffsetSeconds();
        // For example, a parameter of 3600 seconds becomes 3,600,000 ms; the int product stays in
        // range only for offsets up to 2,147,483 seconds.
        l_offset *= 1000;  // seconds into millis
        return l_offset;
    }

    /**
     * @param p_subscriptionGroup - appropriate subscription group, created via a
     * call to newSubscriptionGroup().
     */
    public static MultiResourceSubscriptionItem createMultiResourceSubscriptionItem(
        int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource,
        int p_eventType, int p_deliveryType, Timestamp p_expirationDate)
        throws InternalException {

        // The subscriber is looked up only to feed the frequency and offset helpers below; a
        // BridelinException from the lookup is rethrown as InternalException.
        UserBase l_subscriber = null;
        try {
            l_subscriber = PrincipalManager.findUser(p_subscriberPrincipalID);
        } catch (BridelinException l_xe) {
            throw new InternalException("SubscriptionManager:"+110, l_xe);
        }

        // Frequency and offset are computed at creation and passed to the constructor, but save()
        // never writes them, so instantiateSubscription recomputes them from the same helpers when
        // the row is read back.
        int l_reportFrequency = getMultiResourceReportFrequency(l_subscriber);
        int l_reportTimeOffsetMillis = getMultiResourceReportTimeOffsetMillis(l_subscriber);
        MultiResourceSubscriptionItem l_subscription =
            new MultiResourceSubscriptionItem(
                p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType,
                p_deliveryType, p_expirationDate, l_reportFrequency, l_reportTimeOffsetMillis);
        saveSubscriptionAndCreateEvent(p_resource.getContext(), l_subscription);
        return l_subscription;
    }

    /**
     * Retrieves all subscriptions for the given subscriber, on all doc stores.
     */
    public static SubscriptionItem[] findSubscriptions(Context p_context, Principal p_subscriber)
        throws InternalException {
        // Every docstore is searched because a subscriber may hold subscriptions in any of them.
        String[] l_docStore = null;
        try { l_docStore = DocumentStore.getAllDocumentStoreNames(p_context); }
        catch (BridelinException l_xe) {
            throw new InternalException("SubscriptionManager:"+183, l_xe);
        }
        // With no docstores the method returns an empty array before asking the subscriber for a
        // principal ID.
        if (l_docStore.length == 0) { return new SubscriptionItem[0]; }

        String l_principalID = null;
        try { l_principalID = p_subscriber.getPrincipalID(); }
        catch (BridelinException l_xe) {
            throw new InternalException("SubscriptionManager:"+187, l_xe);
        }

        // Collects items from all stores; the result lists them in docstore order, and within each
        // store in the order the rows come back.
        Vector l_subscription = new Vector();
        for (int i=0; i<l_docStore.length; i++) {
            JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore[i]);
            SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
            // Internal principal IDs are specific to each docstore, so the ID is resolved again
            // inside the loop using that store's connection.
            int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_docStore[i], l_principalID, l_dbcon);

            JDBCResultSet l_rset = null;
            SubscriptionItem[] l_s = null;
            try {
                l_rset = l_sql.findAllForSubscriber(l_dbcon, l_internalPrincipalID);
                l_s = instantiateSubscriptions(l_rset, l_docStore[i], p_context);
            } finally {
                if (l_rset != null) { l_rset.close(); }
                l_rset = null;
            }

            l_subscription.addAll(Arrays.asList(l_s));
        }

        return (SubscriptionItem[]) l_subscription.toArray(new SubscriptionItem[0]);
    }

    public static SubscriptionItem[] findSubscriptions(Context p_context, FileSystemEntry p_entry)
        throws InternalException {
        // File-only mode ignores both the subscriber and the event type, so null and 0 are passed
        // as placeholders.
        return findSubscriptions(
            p_context, p_entry, FIND_SUBSCRIPTIONS_USE_FILE, null, 0);
    }

    /**
     * Errors are logged rather than thrown, so the result can be null when getting the connection
     * or running the query fails.
     */
    public static SubscriptionItem[] findExpiredSubscriptions(Context p_context, String p_docStoreName) {
        SubscriptionItem[] l_s = null;
        JDBCConnection l_dbcon = null;
        SubscriptionManagerSql l_sql = null;
        JDBCResultSet l_rset = null;

        try {
            try {
                l_dbcon = getJDBCConnection(p_context, p_docStoreName);
                l_sql = getSubscriptionManagerSql(l_dbcon);

                try {
                    l_rset = l_sql.findAllExpired(l_dbcon);
                    l_s = instantiateSubscriptions(l_rset, p_docStoreName, p_context);
                } finally {
                    if (l_rset != null) { l_rset.close(); }
                    l_rset = null;
                }

                // Commits the caller's context on success; setting the reference to null
                // afterwards tells the finally block not to roll back.
                p_context.commitContext();
                p_context = null;
            } finally {
                // Reached with a non-null context only when something before the commit threw, and
                // in that case the context is rolled back.
                if (p_context != null) { p_context.rollbackContext(); }
            }
        } catch (Exception l_e) {
            Log.error("SubscriptionManager:"+378,
                "Failed to find expired subscriptions on "+p_docStoreName, l_e);
        }

        return l_s;
    }

    /**
     * Remove all subscriptions on p_from and re-install them on p_to.
     */
    public static void moveSubscriptions(FileSystemEntry p_from, FileSystemEntry p_to)
        throws InternalException {

        // Both entries must be DirectoryEntry instances, because their docstore name and file ID
        // drive the database access; any other type raises ClassCastException.
        DirectoryEntry l_from = (DirectoryEntry) p_from;
        DirectoryEntry l_to = (DirectoryEntry) p_to;

        Context l_fromContext = l_from.getContext();
        Context l_toContext = l_to.getContext();

        // Reads the source's subscriptions before anything is deleted; when there are none the
        // method returns early, with no trace and no delete.
        SubscriptionItem[] l_subscription = findSubscriptions(l_fromContext, p_from);
        if (l_subscription == null || l_subscription.length <= 0) { return; }

        Log.trace("SubscriptionManager:"+208,
            "Moving subscriptions from "+l_from.getName()+" to "+l_to.getName());

        // This delete flushes the source entry's cache but queues no SubscriptionDeletedEvent, and
        // save() queues no added event, so a move emits no subscription events.
        deleteAllSubscriptionsFor(l_fromContext, p_from);

        for (int i=0; i<l_subscription.length; i++) {
            // The clone carries the original subscription ID, group, subscriber, event type and
            // delivery settings into the insert; only the resource is replaced before saving under
            // the target's context.
            SubscriptionItem l_clone = (SubscriptionItem) l_subscription[i].clone();
            l_clone.m_resource = p_to;
            save(l_toContext, l_clone);
        }
    }

    /**
     * Deletes all subscriptions for the given principal on every docstore.
     */
    public static void deleteAllSubscriptionsFor(Context p_context, String p_principalID)
        throws InternalException {
        String[] l_docStore = null;
        try { l_docStore = DocumentStore.getAllDocumentStoreNames(p_context); }
        catch (BridelinException l_xe) {
            throw new InternalException("SubscriptionManager:"+251, l_xe);
        }

        // Each docstore is handled on its own: a failure is logged and the loop goes on, so
        // deletion can end up partial. This path flushes no cache and fires no events.
        for (int i=0; i<l_docStore.length; i++) {
            try {
                JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore[i]);
                SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
                int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(
                    l_docStore[i], p_principalID, l_dbcon);
                l_sql.deleteAllForSubscriber(l_dbcon, l_internalPrincipalID);
            } catch (Exception l_e) {
                Log.error("SubscriptionManager:"+272,
                    "Failed to delete subscriptions");
            }
        }
    }

    /**
     * Deletes all subscriptions for the given file.
     */
    public static void deleteAllSubscriptionsFor(Context p_context, FileSystemEntry p_entry)
        throws InternalException {

        DirectoryEntry l_dentry = (DirectoryEntry) p_entry;
        String l_docStore = l_dentry.getDocstoreName();
        JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
        SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
        // Removes rows by the entry's file ID in that entry's own docstore only.
        l_sql.deleteAllForFile(l_dbcon, l_dentry.getID());

        // The cache is keyed by virtual server and entry name, so it is flushed with those two
        // values after the rows go.
        SubscriptionItemCache.flush(p_entry.getVirtualServer(), p_entry.getName());
    }

    public static void deleteSubscription(
        Context p_context, SubscriptionItem p_subscription) throws InternalException {

        Log.trace("SubscriptionManager:"+278,
            "Deleting "+p_subscription);

        DirectoryEntry l_entry = (DirectoryEntry) p_subscription.m_resource;
        String l_docStore = l_entry.getDocstoreName();
        JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
        SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
        // Deletes the single row whose key is the subscription ID's sequence number.
        l_sql.delete(l_dbcon, p_subscription.m_subscriptionID.getSequenceNumber());

        SubscriptionItemCache.flush(l_entry.getVirtualServer(), l_entry.getName());

        // We do this check *after* deleting the subscription, so that
        // getNumberInSubscriptionGroup() returns a proper result for this group.
        int l_count = -1;
        // If counting fails, the count stays -1, so no deleted event is fired.
        try { l_count = getNumberInSubscriptionGroup(p_context, p_subscription); }
        catch (Exception l_e) {
            Log.error("SubscriptionManager:"+270,
                "Unable to get subscription group count");
        }

        // A count of 0 means this was the group's last subscription, so the whole group is
        // reported as deleted; a failure to queue the event is only logged.
        if (l_count == 0) {
            try {
                FileSystemEvent l_event = new SubscriptionDeletedEvent(
                    p_subscription.m_resource, p_subscription);
                ((ContextImpl) p_context).addEvent(l_event, true);
            } catch (Exception l_e) {
                Log.error("SubscriptionManager:"+274,
                    "Unable to add event");
            }
        }
    }


    ////
    //// SERVICES
    ////

    /**
     * Finds all subscriptions for the given event type on the given file.
     */
    protected static SubscriptionItem[] find(Context p_context, FileSystemEntry p_entry, int p_eventType)
        throws InternalException {
        // Filters on file and event type only, leaving the subscriber unrestricted.
        return findSubscriptions(p_context, p_entry, FIND_SUBSCRIPTIONS_USE_FILE_EVENT, null, p_eventType);
    }

    /**
     * Forges a new subscription subscription based on the specified subscription.  The
     * specified event type will be used in the subscription to create (new
     * NonAggregatedSubscriptionItem(0, p_sourceSubscription.m_subscriberPrincipalID,
     * p_sourceSubscription.m_resource, p_eventType, p_sourceSubscription.m_deliveryType,
     * p_sourceSubscription.m_expirationDate)).
     *
     * @return never null.  Returns a zero-length array if none could be formed.
     */
    protected static SubscriptionItem[] forgeSubscriptionSubscription(
        Context p_context, SubscriptionItem p_sourceSubscription, int p_eventType) {

        SubscriptionItem[] l_subscription = null;
        try {
            l_subscription = new SubscriptionItem[1];
            // The leading 0 sits in the subscription-group position used by the create methods.
            // The forged item is never saved here; if construction fails, an empty array is
            // returned instead of an exception.
            l_subscription[0] = new NonAggregatedSubscriptionItem(
                0, p_sourceSubscription.m_subscriberPrincipalID, p_sourceSubscription.m_resource,
                p_eventType, p_sourceSubscription.m_deliveryType, p_sourceSubscription.m_expirationDate);
        } catch (InternalException l_ie) {
            Log.error("SubscriptionManager:"+374,
                "Failed to forge subscription");
            l_subscription = new SubscriptionItem[0];
        }
        return l_subscription;
    }


    ////
    //// HELPERS
    ////

    private static SubscriptionItem[] instantiateSubscriptions(
        JDBCResultSet p_rset, String p_docStore, Context p_context) {

        // The inner catch skips a row that cannot be built; the outer catch covers a failure of
        // next() itself and keeps the items gathered so far. The returned array is never null.
        Vector l_subscription = new Vector();
        try {
            while (p_rset.next()) {
                try {
                    SubscriptionItem l_s = instantiateSubscription(p_rset, p_docStore, p_context);
                    l_subscription.add(l_s);
                } catch (InternalException l_ie) {
                    Log.error("SubscriptionManager:"+341,
                        "Unable to instantiate a subscription");
                }
            }
        } catch (InternalException l_ie) {
            Log.error("SubscriptionManager:"+334,
                "Unable to instantiate subscriptions");
        }

        return (SubscriptionItem[]) l_subscription.toArray(new SubscriptionItem[0]);
    }

    private static SubscriptionItem instantiateSubscription(
        JDBCResultSet p_rset, String p_docStore, Context p_context) throws InternalException {

        new SubscriptionManagerSql.SubscriptionSqlSelection();
        // Each selection constant reads one column of the current row; all eight are read before
        // any lookup so the row is fully consumed first.
        int l_subscriptionID = SubscriptionManagerSql.SubscriptionSqlSelection.SUBSCRIPTION_ID.get(p_rset);
        int l_subscriptionGroup = SubscriptionManagerSql.SubscriptionSqlSelection.SUBSCRIPTION_GROUP.get(p_rset);
        int l_internalPrincipalID = SubscriptionManagerSql.SubscriptionSqlSelection.SUBSCRIBER.get(p_rset);
        int l_fileID = SubscriptionManagerSql.SubscriptionSqlSelection.FILE_ID.get(p_rset);
        String l_eventType = SubscriptionManagerSql.SubscriptionSqlSelection.EVENT_TYPE.get(p_rset);
        String l_deliveryType = SubscriptionManagerSql.SubscriptionSqlSelection.DELIVERY_TYPE.get(p_rset);
        String l_aggregationType = SubscriptionManagerSql.SubscriptionSqlSelection.AGGREGATION_TYPE.get(p_rset);
        Timestamp l_expirationDate = SubscriptionManagerSql.SubscriptionSqlSelection.EXPIRATION_DATE.get(p_rset);

        // Converts the docstore's internal principal number back into the external principal ID
        // that the items store.
        String l_principalID = PrincipalIDCache.getPrincipalID(p_docStore, l_internalPrincipalID, p_context);

        Principal l_subscriber = null;
        // The user is looked up for every row, even though only the multi-resource branch uses it,
        // so a row whose user cannot be found fails and is skipped.
        try { l_subscriber = PrincipalManager.findUser(l_principalID); }
        catch (BridelinException l_xe) {
            throw new InternalException("SubscriptionManager:"+365, l_xe);
        }

        FileSystemEntry l_resource = null;
        // Resolves the file ID in this docstore through the context. A missing file makes the row
        // an orphan: it is logged and thrown, and instantiateSubscriptions then skips it.
        try { l_resource = DirectoryEntry.find(p_docStore, l_fileID, (ContextImpl) p_context); }
        catch (StorageServerException l_sse) {
            throw new InternalException("SubscriptionManager:"+380, l_sse);
        }
        if (l_resource == null) {
            Log.error("SubscriptionManager:"+382,
                "Orphaned subscription");
            throw new InternalException("SubscriptionManager:"+382);
        }

        // Converts the stored strings back to the int enums the item constructors expect.
        int l_eventTypeEnum = EventType.enumFromDB(l_eventType);
        int l_deliveryTypeEnum = DeliveryType.enumFromDB(l_deliveryType);
        int l_aggregationTypeEnum = AggregationType.enumFromDB(l_aggregationType);
        SubscriptionID l_id = new SubscriptionID(l_subscriptionID);

        // Build the subscription subclass matching the stored aggregation type.
        SubscriptionItem l_s = null;
        // Picks the subclass from the stored aggregation type; for any value outside the three
        // cases, null is returned.
        switch (l_aggregationTypeEnum) {
        case AggregationType.NO_AGGREGATION :
            l_s = new NonAggregatedSubscriptionItem(
                l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum, l_deliveryTypeEnum, l_expirationDate);
            break;
        case AggregationType.PER_RESOURCE_AGGREGATION :
            l_s = new PerResourceSubscriptionItem(
                l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum, l_deliveryTypeEnum, l_expirationDate);
            break;
        case AggregationType.MULTI_RESOURCE_AGGREGATION :
            // Frequency and offset are not stored in the row, so they come from the current
            // parameters each time a multi-resource row is read.
            int l_reportFrequency = getMultiResourceReportFrequency(l_subscriber);
            int l_reportTimeOffsetMillis = getMultiResourceReportTimeOffsetMillis(l_subscriber);
            l_s = new MultiResourceSubscriptionItem(
                l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum,
                l_deliveryTypeEnum, l_expirationDate, l_reportFrequency, l_reportTimeOffsetMillis);
            break;
        default :
        }

        return l_s;
    }

    private static SubscriptionItem[] findSubscriptions(Context p_context, FileSystemEntry p_entry,
        int p_parametersToUse, Principal p_subscriber, int p_eventType) throws InternalException {

        DirectoryEntry l_dentry = (DirectoryEntry) p_entry;
        // The entry's hasSubscriptions flag lets the method skip the database entirely, returning
        // an empty array instead of null.
        if (l_dentry.hasSubscriptions() == false) {
            return new SubscriptionItem[0];
        }

        String l_docStore = l_dentry.getDocstoreName();
        JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
        SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);

        int l_internalPrincipalID = -1;
        // Modes 1 and 3 filter by subscriber, so p_subscriber must be non-null for them; its
        // principal ID is mapped to this docstore's internal number.
        if (p_parametersToUse == 1 || p_parametersToUse == 3) {
            try {
                String l_principalID = p_subscriber.getPrincipalID();
                l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(
                    l_docStore, l_principalID, l_dbcon);
            } catch (BridelinException l_xe) {
                throw new InternalException("SubscriptionManager:"+516, l_xe);
            }
        }

        String l_eventType = null;
        // Modes 2 and 3 filter by event type, which is converted to its database string.
        if (p_parametersToUse == 2 || p_parametersToUse == 3) {
            l_eventType = EventType.dbFromEnum(p_eventType);
        }

        JDBCResultSet l_rset = null;
        SubscriptionItem[] l_s = null;
        try {
            // findForFile takes a pair of flag and value for subscriber and for event; for
            // example, mode 2 passes false, 0 to leave the subscriber open and true plus the event
            // string to filter on the event.
            switch (p_parametersToUse) {
            case FIND_SUBSCRIPTIONS_USE_FILE :
                l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), false, 0, false, null);
                break;
            case FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER :
                l_rset = l_sql.findForFile(
                    l_dbcon, l_dentry.getID(), true, l_internalPrincipalID, false, null);
                break;
            case FIND_SUBSCRIPTIONS_USE_FILE_EVENT :
                l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), false, 0, true, l_eventType);
                break;
            case FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT :
                l_rset = l_sql.findForFile(
                    l_dbcon, l_dentry.getID(), true, l_internalPrincipalID, true, l_eventType);
                break;
            default :
                // Any other mode throws before a query runs; the finally block then sees a null
                // result set and does nothing.
                throw new IllegalArgumentException("SubscriptionManager:"+523);
            }

            l_s = instantiateSubscriptions(l_rset, l_docStore, p_context);
        } finally {
            if (l_rset != null) { l_rset.close(); }
            l_rset = null;
        }

        return l_s;
    }

    private static void saveSubscriptionAndCreateEvent(Context p_context, SubscriptionItem p_subscription)
        throws InternalException {

        // The insert must come first so that the count below includes the new subscription.
        save(p_context, p_subscription);

        int l_count = -1;
        try { l_count = getNumberInSubscriptionGroup(p_context, p_subscription); }
        catch (Exception l_e) {
            Log.error("SubscriptionManager:"+590,
            "Unable to get subscription group count");
        }

        // Exactly 1 marks the group's first subscription, so the added event fires once per group
        // rather than once per item; the -1 left by a failed count suppresses it.
        if (l_count == 1) {
            try {
                FileSystemEvent l_event = new SubscriptionAddedEvent(
                    p_subscription.m_resource, p_subscription);
                ((ContextImpl) p_context).addEvent(l_event, true);
            } catch (Exception l_e) {
                Log.error("SubscriptionManager:"+593,
                    "Unable to add event");
            }
        }
    }

    private static void save(Context p_context, SubscriptionItem p_subscription) throws InternalException {
        // Turns the item's int enums into the database strings that instantiateSubscription later
        // decodes with enumFromDB.
        String l_eventType = EventType.dbFromEnum(p_subscription.m_eventType);
        String l_deliveryType = DeliveryType.dbFromEnum(p_subscription.m_deliveryType);
        String l_aggregationType = AggregationType.dbFromEnum(p_subscription.getAggregationType());

        DirectoryEntry l_entry = (DirectoryEntry) p_subscription.m_resource;
        String l_docStore = l_entry.getDocstoreName();
        JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);

        String l_principalID = p_subscription.getSubscriberPrincipalID();
        // The subscriber is stored by the internal number this docstore assigns, which is resolved
        // through the same connection.
        int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(
            l_docStore, l_principalID, l_dbcon);

        SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
        try {
            l_sql.addSubscription(
                l_dbcon, p_subscription.m_subscriptionID.getSequenceNumber(),
                p_subscription.m_subscriptionGroup, l_internalPrincipalID,
                l_entry.getID(), l_eventType, l_deliveryType, l_aggregationType,
                p_subscription.m_expirationDate);
        } catch (InternalException l_ie) {
            // The failure is logged with the subscription's text and then rethrown, so the cache
            // flush below is skipped.
            Log.error("SubscriptionManager:"+277,
                "Failed to add subscription: "+p_subscription);
            throw l_ie;
        }

        // Flushes the cached items for this entry so that later reads see the new row.
        SubscriptionItemCache.flush(l_entry.getVirtualServer(), l_entry.getName());
    }

    private static int getNumberInSubscriptionGroup(
        Context p_context, SubscriptionItem p_subscription) throws InternalException {
        // The subscription's resource supplies the docstore for the db connection.
        DirectoryEntry l_dentry = (DirectoryEntry)p_subscription.m_resource;
        // The count is taken only in the docstore of this subscription's resource.
        String l_docStore = l_dentry.getDocstoreName();
        JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
        SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
        int l_subscriptionGroup = p_subscription.m_subscriptionGroup;
        return l_sql.getNumberInSubscriptionGroup(l_dbcon, l_subscriptionGroup);
    }

    private static JDBCConnection getJDBCConnection(Context p_context, String p_docStore)
        throws InternalException {
        JDBCConnection l_dbcon = null;
        // The context must be a ContextImpl, which supplies one connection per docstore name; a
        // StorageServerException is rethrown as InternalException.
        try { l_dbcon = ((ContextImpl) p_context).getDBConnection(p_docStore); }
        catch (StorageServerException l_sse) {
            throw new InternalException("SubscriptionManager:"+436, l_sse);
        }
        return l_dbcon;
    }

    private static SubscriptionManagerSql getSubscriptionManagerSql(JDBCConnection l_dbcon)
        throws InternalException {
        // Asks the connection for the SQL helper registered under this class's name, so the
        // queries come from whatever implementation that connection provides.
        return (SubscriptionManagerSql) l_dbcon.sqlClassLookup(
            "com.bridelin.storageServer.notification.SubscriptionManager");
    }

    private SubscriptionManager() {}  // prevent instantiation


    private static final String m_className = "com.bridelin.storageServer.notification.SubscriptionManager";
    /**
     * Registers this class's revision header with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionManager.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
