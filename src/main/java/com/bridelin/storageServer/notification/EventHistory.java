/*
 * Keeps the database record of notifications raised by changes to storage-server entries, and lets
 * delivery code read and settle them. createNotifications turns one event into a stored push
 * notification per subscription, after checking that the subscriber can still read the entry and
 * building a delivery URL. getKeys returns the distinct pending groups for an aggregation type.
 * The AggregationKey form of getSortedNotifications fetches one group's pending rows, and
 * markAllDelivered or markAllFailed then record the outcome by sequence number. Most methods use
 * the caller's context connection and the SQL object it looks up for this class, leaving commit to
 * the caller, while unorphanNotifications and removeFailed open, commit or roll back their own
 * admin context.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemAsynchronousEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.notification.sql.EventHistorySql;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Vector;

/**
 <p>
    The history of all previous notifications which have been issued
    for Storage Server resources.
 **/
public class EventHistory
{

  // class methods
  // ------------------------------------------------------------------------

  /**
    Creates and records, if necessary, any notifications explicitly
    requested as a result of a change to a Storage Server resource.
   **/
  static protected void createNotifications(Context p_context,
                                            FileSystemAsynchronousEntryEvent p_event,
                                            EventDetails p_details,
                                            SubscriptionItem[] p_subscription)
  throws InternalException, BridelinException
  {
    // Each subscription is handled on its own: a failure for one is logged and the loop moves on,
    // so with three subscriptions where the second throws, the first and third are still processed
    // and the caller sees no exception.
    for (int i = 0; i < p_subscription.length; i++)
      {
        // InternalException is logged without its stack trace and every other exception with it;
        // the catch for Exception also takes runtime errors, so nothing raised while building one
        // notification reaches the caller.
        try
          { createNotification(p_context, p_event, p_details, p_subscription[i]); }
        catch (InternalException l_ie)
          { Log.error("EventHistory:79",
                      "Unable to create notification for " + p_subscription[i]); }
        catch (Exception l_e)
          { Log.error("EventHistory:80",
                      "Unable to create notification for " + p_subscription[i],
                      l_e); }
      }
  }

  /**
    Deletes all notifications whose subscriber is 'p_principalID'.
  **/
  static public void deleteAllNotificationsFor(Context p_context,
                                               String  p_principalID)
  throws InternalException
  {
    // Any failure, from getting the connection to the delete itself, is logged and swallowed, so
    // the caller cannot tell whether rows were removed; no commit happens here, the delete stays
    // part of the caller's context.
    try
      {
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        l_sql.deleteAllForSubscriber(l_dbcon, p_principalID);
      }
    catch (Exception l_e) {
      Log.error("EventHistory:84",
                "Failed to remove notifications for " + p_principalID, l_e); }
  }

  /**
    Gets all notifications which are waiting to be delivered.
    These are notifications for 'p_aggregationType'.
   **/
  static protected Notification[] getSortedNotifications(Context p_context,
                                                         int p_deliverer,
                                                         int p_aggregationType)
  throws InternalException
  {
    // Connection and SQL object are obtained before the try, so a failure there propagates before
    // any result set exists to close.
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
    String l_state = NotificationState.dbFromEnum(NotificationState.PENDING);
    String l_next =
      NotificationState.dbFromEnum(NotificationState.IN_PROGRESS);
    JDBCResultSet l_rset = null;
    Notification[] l_notification = null;
    try
      {
        // The pending state selects the rows, while the in-progress state (l_next) and the
        // deliverer number are passed alongside, the same pair the two key-based overloads hand to
        // their queries.
        l_rset = l_sql.getSortedNotifications(l_dbcon, l_aggregationType, l_state,
                                              l_next, p_deliverer);
        l_notification = instantiateNotifications(l_rset, p_context);
      }
    finally
      {
        // Closing in finally releases the result set whether or not building notifications
        // succeeded; if the query itself throws, l_rset is still null and nothing is closed, and
        // the trace below is skipped.
        if (l_rset != null) { l_rset.close(); }
        l_rset = null;
      }
    Log.trace("EventHistory:141",
              "Found " + l_notification.length +
              " notifications for aggregation "+l_aggregationType);
    return l_notification;
  }
  static protected Notification[] getSortedNotifications(Context p_context,
                                                         int p_deliverer,
                                                         AggregationKey p_key)
  throws InternalException
  {
    Notification[] l_result = null;
    // Dispatches on the key's own aggregation type and casts to the matching key class, so a key
    // whose type and class disagree ends in ClassCastException; an unknown type is logged and null
    // is returned, which callers have to check.
    switch (p_key.aggregationType())
      {
      case AggregationType.PER_RESOURCE_AGGREGATION:
        l_result = getSortedNotifications(p_context, p_deliverer,
                                          (PerResourceKey)p_key);
        break;
      case AggregationType.MULTI_RESOURCE_AGGREGATION:
        l_result = getSortedNotifications(p_context, p_deliverer,
                                          (MultiResourceKey)p_key);
        break;
      default:
        {
          Log.error("EventHistory:147", "Illegal aggregation type");
          break;
        }
      }
    return l_result;
  }

  /**
    Gets the unique aggregation keys for all notifications who are waiting
    to be delivered.  These are notifications for 'p_aggregationType'.
   **/
  static protected AggregationKey[] getKeys(Context p_context,
                                            int     p_aggregationType)
  throws InternalException
  {
    // Unlike the notification lookup, an unknown type returns null straight away, which also keeps
    // the trace below from dereferencing a null l_key.
    AggregationKey[] l_key = null;
    switch (p_aggregationType)
      {
      case AggregationType.PER_RESOURCE_AGGREGATION:
        l_key = getPerResourceKeys(p_context, p_aggregationType);
        break;
      case AggregationType.MULTI_RESOURCE_AGGREGATION:
        l_key = getMultiResourceKeys(p_context, p_aggregationType);
        break;
      default:
        {
          Log.error("EventHistory:166", "Illegal aggregation type");
          return null;
        }
      }
    Log.trace("EventHistory:182",
              "Found " + l_key.length +
              " notification keys for aggregation " +
              AggregationType.dbFromEnum(p_aggregationType));
    return l_key;
  }

  /**
    Marks all <code>p_notifications</code> as failed deliveries.
   **/
  static protected void markAllFailed(Context         p_context,
                                      Notification [] p_notifications)
  throws InternalException
  {
    Log.trace("EventHistory:199", "Marking " + p_notifications.length +
              " notifications failed");
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    // Sequence numbers are gathered in input order; for two notifications numbered 17 and 42 the
    // SQL call receives {17, 42} together with the FAILED state string.
    int[] l_notificationID = new int[p_notifications.length];
    Notification l_notification = null;
    for (int i = 0; i < p_notifications.length; i++)
      {
        l_notification = p_notifications[i];
        // The in-memory objects are changed before the database update, so they show FAILED and a
        // failure count one higher (0 becomes 1 on a first failure) even if the update below
        // throws.
        l_notification.m_state = NotificationState.FAILED;
        l_notification.m_failures++;
        l_notificationID[i] = l_notification.m_notificationID.getSequenceNumber();
      }
    l_sql.markAllFailed(l_dbcon, l_notificationID,
                        NotificationState.dbFromEnum(NotificationState.FAILED));
  }

  /**
    Marks all <code>p_notifications</code> as successful deliveries.
   **/
  static protected void markAllDelivered(Context         p_context,
                                         Notification [] p_notifications)
  throws InternalException
  {
    Log.trace("EventHistory:199",
              "Marking "+p_notifications.length+" notifications delivered");
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    int[] l_notificationID = new int[p_notifications.length];
    Notification l_notification = null;
    for (int i = 0; i < p_notifications.length; i++)
      {
        l_notification = p_notifications[i];
        // Only the state changes here; unlike markAllFailed the failure count is left as it is,
        // and no state string is passed to markAllDelivered.
        l_notification.m_state = NotificationState.DELIVERED;
        l_notificationID[i] = l_notification.m_notificationID.getSequenceNumber();
      }
    l_sql.markAllDelivered(l_dbcon, l_notificationID);
  }

  /**
    An "orphaned" notification is one whose state is 'IN_PROGRESS' and
    thus cannot be retrieved again for an additional delivery attempt.
    <p>
    This method changes the state of all notifications
    which were orphaned before 'p_orphanedIfBefore' back to the
    waiting state, so that they may be retrieved again for delivery.
   **/
  static protected void unorphanNotifications(Timestamp p_orphanedIfBefore)
  throws InternalException
  {
    // Runs in its own admin context rather than a caller's, so it needs only the cutoff time and
    // commits its own work.
    Context l_context = null;
    try
      {
        try
          {
            l_context = AdminUtil.getContextForAdmin("UnorphanNotifications");
            String l_inProgressState = NotificationState.dbFromEnum(NotificationState.IN_PROGRESS);
            String l_nextState = NotificationState.dbFromEnum(NotificationState.PENDING);
            JDBCConnection l_dbcon = getJDBCConnection(l_context);
            EventHistorySql l_sql = getEventHistorySql(l_dbcon);
            // The cutoff goes first, then the IN_PROGRESS string to match and the PENDING string
            // to set, in that order.
            l_sql.unorphanNotifications(l_dbcon, p_orphanedIfBefore,
                                        l_inProgressState, l_nextState);
            // Setting the context to null right after commit is what tells the finally block not
            // to roll back; if commitContext itself throws, the context is still set and gets
            // rolled back.
            l_context.commitContext();
            l_context = null;
          }
        finally
          {
            if (l_context != null) { l_context.rollbackContext(); }
          }
      }
    catch (Exception l_e)
      {
        // Errors are logged and not rethrown, although InternalException is declared, so callers
        // never see a failure from this method.
        Log.error("EventHistory:265", "Failed to unorphan notifications", l_e);
      }
  }

  /**
    Removes all notifications which are in the failure state.
   **/
  static public void removeFailed()
  throws InternalException
  {
    Context l_context = null;
    // The state string is computed before the try so the error message below can name it.
    String l_state = NotificationState.dbFromEnum(NotificationState.FAILED);
    try
      {
        try
          {
            // Same commit-then-null pattern as unorphanNotifications: the failed rows are removed
            // in one admin transaction, or the transaction is rolled back on any exception.
            l_context = AdminUtil.getContextForAdmin("removeFailed");
            JDBCConnection l_dbcon = getJDBCConnection(l_context);
            EventHistorySql l_sql = getEventHistorySql(l_dbcon);
            l_sql.removeState(l_dbcon, l_state);
            l_context.commitContext();
            l_context = null;
          }
        finally
          {
            if (l_context != null) { l_context.rollbackContext(); }
          }
      }
    catch (Exception l_e)
      {
        Log.error("EventHistory:255",
                  "Failed to remove notifications for state " + l_state, l_e);
      }
  }

  /**
    Not used.
   **/
  private EventHistory() { }

  /**
    Creates and saves a single, push-based Notification for an event.
   **/
  static private void createNotification(Context p_context,
                                         FileSystemAsynchronousEntryEvent p_event,
                                         EventDetails p_details,
                                         SubscriptionItem p_subscription)
  throws InternalException, BridelinException
  {
    // The event's entry name is the path recorded on the notification and, except for moves, also
    // the path checked for read access.
    String l_resourceFullPath = p_event.getFileSystemEntryName();

    String l_subscriberPrincipalID = p_subscription.m_subscriberPrincipalID;
    UserBase l_subscriber = PrincipalManager.findUser(l_subscriberPrincipalID);
    String l_subscriberDisplayName = null;

    // Any exception while reading the subscriber's language or display name, including the
    // NullPointerException a null subscriber would cause, is logged and rethrown as
    // InternalException, which createNotifications then logs before moving to the next
    // subscription.
    try
      {
        String l_language = l_subscriber.getLanguageCode();
        l_subscriberDisplayName = l_subscriber.getTranslatedDisplayName(l_language);
      }
    catch (Exception l_e) {
      Log.error("EventHistory:220", "Unable to find subscriber name for "+
                l_subscriberPrincipalID);
      throw new InternalException("EventHistory:220", l_e); }

    FileSystemEntry l_resource = p_subscription.m_resource;
    VirtualServer l_virtualServer = l_resource.getVirtualServer();
    // The cast to VirtualServerImpl yields the numeric virtual-server id stored with the
    // notification, while the VirtualServer itself is used for the entry lookup below.
    VirtualServerImpl l_virtualServerImpl = (VirtualServerImpl)l_virtualServer;
    int l_resourceVirtualServer = l_virtualServerImpl.getID();
    boolean l_entryIsReadable = false;
    try
      {
        String l_checkFileFullPath = l_resourceFullPath;
        // For a move, access is checked at the destination name from getToName, while the
        // notification still records the event's own entry name.
        if (p_event instanceof FileSystemEntryMovedEvent)
          {
            l_checkFileFullPath = ((FileSystemEntryMovedEvent) p_event).getToName();
          }
        //check if the user still has permissions to see the document, as it might have been deleted
        ContextImpl l_subscriberContext = null;
        try
          {
            // Lookup and permission test run under a context created for the subscriber, so the
            // answer reflects what that subscriber may read rather than what the event's context
            // may read.
            l_subscriberContext =
              (ContextImpl) ContextFactory.create(l_subscriber, null);
            FileSystemEntry l_subscriberResource = DirectoryEntry.find (l_virtualServer, l_checkFileFullPath, false, l_subscriberContext);
            // If the entry is found, its readability decides; if it's gone and the event is a
            // delete, the notification goes ahead; any other missing entry leaves
            // l_entryIsReadable false and only traces.
            if (l_subscriberResource != null)
              {
                l_entryIsReadable = l_subscriberContext.isEntryReadable(l_subscriberResource);
              }
            else if (p_event instanceof FileSystemEntryDeletedEvent)
              {
                /* it's a delete, so the subscriber may or may not have read permissions on it, but it's deleted so
                we won't send an error to the client.
                */
                l_entryIsReadable = true;
              }
            else
              {
                Log.trace("EventHistory:221", "Not a delete state for " + l_subscriberDisplayName+" on "+l_checkFileFullPath);
              }
          }
        finally
          {
            // The subscriber context is only read from, and it's rolled back whether or not the
            // lookup succeeded.
            if (l_subscriberContext != null)
              { l_subscriberContext.rollbackContext(); }
          }
      }
    catch (InternalException l_e)
      {
        Log.error("EventHistory:224", "Unable to find subscriber info for " + l_subscriberDisplayName + " on " + l_resourceFullPath);
        throw l_e;
      }
    // Without read access the method returns quietly, so no row is written and createNotifications
    // sees no error.
    if (!l_entryIsReadable)
      {
        Log.trace("EventHistory:228", "Subscriber " + l_subscriberDisplayName + " lacks read permission on " + l_resourceFullPath);
        return;
      }

    String l_eventUserPrincipalID = p_event.getEventUserPrincipalID();
    Principal l_user = null;
    try
      {
        // A missing event user or a BridelinException from the lookup doesn't stop the
        // notification: l_user stays null and the display name falls back to the raw principal id,
        // translated only when the user was found.
        l_user = PrincipalManager.findPrincipal(l_eventUserPrincipalID);
        if (l_user == null) {
          Log.error("EventHistory:226", "Unable to find user information"); }
      }
    catch (BridelinException l_xe) {
      Log.info("EventHistory:231", "Unable to obtain user information"); }
    String l_userDisplayName = l_eventUserPrincipalID;
    if (l_user != null) {
      String l_language = l_subscriber.getLanguageCode();
      l_userDisplayName = l_user.getTranslatedDisplayName(l_language); }
    Timestamp l_eventDate = p_event.getEventDate();
    int l_deliveryType = p_subscription.m_deliveryType;

    String l_subscriberLanguage = null;
    try
      { l_subscriberLanguage = l_subscriber.getLanguageCode(); }
    catch (Exception l_e) {
      /* the default language is used below */ }
    // The language is read again with its own catch; a null, empty or failing result falls back to
    // Parameters.getDefaultLanguage.
    if (l_subscriberLanguage == null || l_subscriberLanguage.length() == 0) {
      l_subscriberLanguage = Parameters.getDefaultLanguage(); }

    // The subscription derives the notification date from the subscriber and the event date, and
    // it is stored separately from the event date.
    Timestamp l_notificationDate = p_subscription.getNotificationDate(l_subscriber,
                                                                      l_eventDate);

    // A MalformedURLException while building the delivery URL drops this notification with an info
    // message and no exception, unlike the non-push case below.
    URL l_deliveryURL = null;
    try
      { l_deliveryURL = DeliveryMethod.newDeliveryURL(l_deliveryType,
                                                      l_subscriber); }
    catch (MalformedURLException l_murle) {
      Log.info("EventHistory:256", "Unable to construct URL for user "+
               l_subscriberDisplayName);
      return; }

    Notification l_notification = null;
    // Only push delivery methods are supported: any other delivery type throws InternalException,
    // which createNotifications catches and logs for that subscription.
    if (DeliveryMethod.isPushDeliveryMethod(l_deliveryType))
      {
        l_notification = newPushNotification(p_context, l_eventDate,
                                             l_subscriberPrincipalID,
                                             l_subscriberDisplayName,
                                             l_subscriberLanguage,
                                             l_resourceVirtualServer,
                                             l_resourceFullPath,
                                             p_subscription.m_eventType,
                                             l_deliveryType, l_deliveryURL,
                                             p_subscription.getAggregationType(),
                                             l_userDisplayName,
                                             p_details,
                                             l_notificationDate);
      }
    else
      {
        throw new InternalException("EventHistory:273");
      }
    Log.trace("EventHistory:270", "Created notification: " + l_notification);
  }

  /**
    Creates and saves a single Notification object.
   **/
  private static PushNotification newPushNotification(Context p_context,
                                                      Timestamp p_eventDate,
                                                      String p_subscriberPrincipalID,
                                                      String p_subscriberDisplayName,
                                                      String p_subscriberLanguage,
                                                      int p_resourceVirtualServer,
                                                      String p_resourceFullPath,
                                                      int p_eventType,
                                                      int p_deliveryType,
                                                      URL p_deliveryURL,
                                                      int p_aggregationType,
                                                      String p_userDisplayName,
                                                      EventDetails p_details,
                                                      Timestamp p_notificationDate)
  throws InternalException
  {
    // The constructor receives everything but an id, state and failure count; savePushNotification
    // then reads those three from the new object, so they come from the object itself.
    PushNotification l_notification =
      new PushNotification(p_eventDate, p_subscriberPrincipalID,
                             p_subscriberDisplayName, p_subscriberLanguage,
                             p_resourceVirtualServer, p_resourceFullPath,
                             p_eventType, p_deliveryType, p_deliveryURL,
                             p_aggregationType, p_userDisplayName, p_details,
                             p_notificationDate);
    // The save happens before returning, so a failed insert propagates as InternalException and
    // the caller never gets an unsaved object.
    savePushNotification(p_context, l_notification);
    return l_notification;
  }

  /**
    Saves a Notification to the database.
   **/
  static private void savePushNotification(Context p_context,
                                           PushNotification p_notification)
  throws InternalException
  {
    // The int codes are turned into their database strings before the insert, the same conversion
    // the read and update methods apply to states and aggregation types.
    String l_eventType = EventType.dbFromEnum(p_notification.m_eventType);
    String l_deliveryType = DeliveryType.dbFromEnum(p_notification.m_deliveryType);
    String l_aggregationType = AggregationType.dbFromEnum(p_notification.m_aggregationType);
    String l_state = NotificationState.dbFromEnum(p_notification.m_state);
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    try
      {
        // Four detail values, indices 0 to 3, are written; the delivery URL is stored in its
        // toString form, which the key-based queries later compare against.
        l_sql.addNotification(l_dbcon,
                              p_notification.m_notificationID.getSequenceNumber(),
                              p_notification.m_eventDate,
                              p_notification.m_subscriberPrincipalID,
                              p_notification.m_subscriberDisplayName,
                              p_notification.m_subscriberLanguage,
                              p_notification.m_resourceVirtualServer,
                              p_notification.m_resourceFullPath,
                              l_eventType, l_deliveryType,
                              p_notification.m_deliveryURL.toString(),
                              l_aggregationType, l_state,
                              p_notification.m_failures,
                              p_notification.m_userDisplayName,
                              p_notification.m_details.get(0),
                              p_notification.m_details.get(1),
                              p_notification.m_details.get(2),
                              p_notification.m_details.get(3),
                              p_notification.m_previousAttempt,
                              p_notification.m_notificationDate);
      }
    catch (InternalException l_ie) {
      // The failure is logged with the notification's string form and the original exception is
      // rethrown unchanged.
      Log.error("EventHistory:336", "Failed to add notification: " +
                p_notification);
      throw l_ie; }
  }


  /**
    Gets all unique aggregation keys for
    waiting notifications with aggregation type 'MULTI_RESOURCE'.
   **/
  static private AggregationKey[] getMultiResourceKeys(Context p_context,
                                                       int p_aggregationType)
  throws InternalException
  {
    // Reads the groups of pending multi-resource rows; the result set is closed in finally and the
    // keys come back as a MultiResourceKey array, empty when no rows match.
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
    String l_state = NotificationState.dbFromEnum(NotificationState.PENDING);
    JDBCResultSet l_rset = null;
    AggregationKey[] l_key = null;
    try
      {
        l_rset = l_sql.getMultiResourceKeys(l_dbcon, l_aggregationType, l_state);
        l_key = instantiateKeys(l_rset, p_aggregationType);
      }
    finally {
      if (l_rset != null) { l_rset.close(); } }
    return l_key;
  }

  /**
    Gets all unique aggregation keys (subscriber/resource pairs) for
    waiting notifications with aggregation type 'PER_RESOURCE'.
   **/
  static private AggregationKey[] getPerResourceKeys(Context p_context,
                                                     int p_aggregationType)
  throws InternalException
  {
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
    String l_state = NotificationState.dbFromEnum(NotificationState.PENDING);
    JDBCResultSet l_rset = null;
    AggregationKey[] l_key = null;
    try
      {
        // Same as the multi-resource lookup, but each key also carries a full path, so one
        // subscriber with pending rows on two paths yields two keys.
        l_rset = l_sql.getPerResourceKeys(l_dbcon, l_aggregationType, l_state);
        l_key = instantiateKeys(l_rset, p_aggregationType);
      }
    finally
      {
        if (l_rset != null) { l_rset.close(); }
      }
    return l_key;
  }

  /**
    Gets aggregation keys from a result set.
    <code>p_aggregationType</code> must be either
    1 (one per resource) or 2 (one for all resources).
   **/
  static private AggregationKey[] instantiateKeys(JDBCResultSet p_rset,
                                                  int p_aggregationType)
  {
    // A failing next() ends the loop and keeps the keys read so far, while a failing row only
    // drops that row; with four rows where the third has a bad URL, three keys are returned.
    Vector l_key = new Vector();
    while (true)
      {
        try
          { if (!p_rset.next()) { break; }}
        catch (InternalException l_ie) {
          Log.error("EventHistory:418", "Unable to instantiate keys");
          break; }
        try
          {
            AggregationKey l_n = instantiateKey(p_rset, p_aggregationType);
            l_key.add(l_n);
          }
        catch (InternalException l_ie) {
          Log.error("EventHistory:426", "Unable to instantiate key"); }
      }
    AggregationKey[] l_result = null;
    // The array is created with the concrete key class, so toArray fills an array of that runtime
    // type and callers can cast the result to PerResourceKey[] or MultiResourceKey[]; any other
    // type throws IllegalArgumentException after the rows have been read.
    switch (p_aggregationType)
      {
      case AggregationType.PER_RESOURCE_AGGREGATION:
        l_result = new PerResourceKey[l_key.size()];
        break;
      case AggregationType.MULTI_RESOURCE_AGGREGATION:
        l_result = new MultiResourceKey[l_key.size()];
        break;
      default: throw new IllegalArgumentException("EventHistory:439");
      }
    l_result = (AggregationKey[])l_key.toArray(l_result);
    return l_result;
  }

  /**
    Creates an AggregationKey from the current row of a result set.
   **/
  static private AggregationKey instantiateKey(JDBCResultSet p_rset,
                                               int p_aggregationType)
  throws InternalException
  {
    AggregationKey l_key = null;

    String l_subscriberPrincipalID = null;
    String l_deliveryURL = null;
    URL    l_url = null;
    int    l_virtualServer = 0;
    String l_fullPath = null;
    // Column values are read according to the aggregation type; the multi-resource branch reads no
    // path, and its key is built without one below.
    switch (p_aggregationType)
      {
      case AggregationType.PER_RESOURCE_AGGREGATION:
        {
          new EventHistorySql.PerResourceKeysSqlSelection();
          l_subscriberPrincipalID = EventHistorySql.PerResourceKeysSqlSelection.SUBSCRIBER_PRINCIPAL_ID.get(p_rset);
          l_deliveryURL        = EventHistorySql.PerResourceKeysSqlSelection.DELIVERY_URL.get(p_rset);
          l_virtualServer = EventHistorySql.PerResourceKeysSqlSelection.VIRTUAL_SERVER.get(p_rset);
          l_fullPath      = EventHistorySql.PerResourceKeysSqlSelection.FULL_PATH.get(p_rset);
          break;
        }
      case AggregationType.MULTI_RESOURCE_AGGREGATION:
        {
          new EventHistorySql.MultiResourceKeysSqlSelection();
          l_subscriberPrincipalID = EventHistorySql.PerResourceKeysSqlSelection.SUBSCRIBER_PRINCIPAL_ID.get(p_rset);
          l_deliveryURL        = EventHistorySql.PerResourceKeysSqlSelection.DELIVERY_URL.get(p_rset);
          l_virtualServer = EventHistorySql.PerResourceKeysSqlSelection.VIRTUAL_SERVER.get(p_rset);
          break;
        }
      default: throw new IllegalArgumentException("EventHistory:450");
      }
    // A stored URL that can't be parsed becomes InternalException, which instantiateKeys catches
    // so that row is skipped.
    try { l_url = new URL(l_deliveryURL); }
    catch (MalformedURLException l_murle) {
      Log.error("EventHistory:459", "Unable to construct URL " + l_deliveryURL);
      throw new InternalException("EventHistory:459"); }
    switch (p_aggregationType)
      {
      case AggregationType.PER_RESOURCE_AGGREGATION:
        l_key = new PerResourceKey(l_subscriberPrincipalID, l_url, l_virtualServer,
                                   l_fullPath);
        break;
      case AggregationType.MULTI_RESOURCE_AGGREGATION:
        l_key = new MultiResourceKey(l_subscriberPrincipalID, l_url,
                                     l_virtualServer);
        break;
      default: throw new IllegalArgumentException("EventHistory:471");
      }
    return l_key;
  }

  /**
    Gets and instantiates all waiting notifications for a given aggregation key.
   **/
  static private Notification[] getSortedNotifications(Context p_context,
                                                       int p_deliverer,
                                                       MultiResourceKey p_key)
  throws InternalException
  {
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    String l_aggregationType = AggregationType.dbFromEnum(p_key.aggregationType());
    String l_state = NotificationState.dbFromEnum(NotificationState.PENDING);
    String l_next =
      NotificationState.dbFromEnum(NotificationState.IN_PROGRESS);
    JDBCResultSet l_rset = null;
    Notification[] l_notification = null;
    try
      {
        // Narrows the pending rows to one multi-resource group by subscriber, URL string and
        // virtual server; the key's URL is turned back into a string to match the column written
        // by savePushNotification.
        l_rset = l_sql.getSortedNotifications(l_dbcon, l_aggregationType, l_state,
                                              p_key.m_subscriberPrincipalID,
                                              p_key.m_deliveryURL.toString(),
                                              p_key.m_virtualServer,
                                              l_next, p_deliverer);
        l_notification = instantiateNotifications(l_rset, p_context);
      }
    catch (InternalException l_ie) {
      // A query failure is logged and rethrown, with the finally block closing any result set
      // first.
      Log.error("EventHistory:430", "Failure getting notifications");
      throw l_ie; }
    finally
      {
        if (l_rset != null) { l_rset.close(); }
        l_rset = null;
      }
    Log.trace("EventHistory:437", "Found " + l_notification.length +
              " notifications for " + l_aggregationType);
    return l_notification;
  }

  /**
    Gets and instantiates all waiting notifications for a given aggregation key.
   **/
  static private Notification[] getSortedNotifications(Context p_context,
                                                       int p_deliverer,
                                                       PerResourceKey p_key)
  throws InternalException
  {
    JDBCConnection l_dbcon = getJDBCConnection(p_context);
    EventHistorySql l_sql = getEventHistorySql(l_dbcon);
    String l_aggregationType = AggregationType.dbFromEnum(p_key.aggregationType());
    String l_state = NotificationState.dbFromEnum(NotificationState.PENDING);
    String l_next =
      NotificationState.dbFromEnum(NotificationState.IN_PROGRESS);
    JDBCResultSet l_rset = null;
    Notification[] l_notification = null;
    try
      {
        PerResourceKey l_key = p_key;
        // Adds the resource's full path to the multi-resource filter, so only rows for that
        // subscriber, URL, virtual server and path are returned.
        l_rset = l_sql.getSortedNotifications(l_dbcon, l_aggregationType, l_state,
                                              p_key.m_subscriberPrincipalID,
                                              p_key.m_deliveryURL.toString(),
                                              p_key.m_virtualServer,
                                              l_key.m_resourceFullPath,
                                              l_next, p_deliverer);
        l_notification = instantiateNotifications(l_rset, p_context);
      }
    finally
      {
        if (l_rset != null) { l_rset.close(); }
        l_rset = null;
      }
    Log.trace("EventHistory:463",
              "Found " + l_notification.length +
              " notifications for aggregation "+l_aggregationType);
    return l_notification;
  }

  /**
    Obtains Notification objects from a result set.
   **/
  static private Notification[] instantiateNotifications(JDBCResultSet p_rset,
                                                         Context p_context)
  {
    // Same error handling as instantiateKeys: a failing next() stops reading and a row that can't
    // be turned into a notification is skipped, so the result may hold fewer entries than the
    // query matched.
    NotificationVector l_notification = new NotificationVector();
    while (true)
      {
        try
          { if (!p_rset.next()) { break; } }
        catch (InternalException l_ie) {
          Log.error("EventHistory:416", "Unable to instantiate notifications");
          break;
        }
        try
          {
            Notification l_n = instantiateNotification(p_rset, p_context);
            l_notification.add(l_n);
          }
        catch (InternalException l_ie) {
          Log.error("EventHistory:424", "Unable to instantiate notification");
        }
      }
    return l_notification.toArray(new Notification[0]); // empty array since the one passed in is thrown away because it's the wrong size
  }

  /**
    Obtains Notification object from a result set.
   **/
  private static Notification instantiateNotification(JDBCResultSet p_rset,
                                                      Context p_context)
  throws InternalException
  {
    // Each column of the current row is read into a local before the object is built; an
    // InternalException from any read propagates, and instantiateNotifications then drops the row.
    new EventHistorySql.NotificationSqlSelection();
    int       l_notificationID       = EventHistorySql.NotificationSqlSelection.NOTIFICATION_ID.get(p_rset);
    Timestamp l_eventDate            = EventHistorySql.NotificationSqlSelection.EVENT_DATE.get(p_rset);
    String    l_subscriberID         = EventHistorySql.NotificationSqlSelection.SUBSCRIBER_PRINCIPAL_ID.get(p_rset);
    String    l_subscriberName       = EventHistorySql.NotificationSqlSelection.SUBSCRIBER_DISPLAY_NAME.get(p_rset);
    String    l_subscriberLanguage   = EventHistorySql.NotificationSqlSelection.SUBSCRIBER_LANGUAGE_CODE.get(p_rset);
    int       l_virtualServer        = EventHistorySql.NotificationSqlSelection.VIRTUAL_SERVER.get(p_rset);
    String    l_resourceFullPath     = EventHistorySql.NotificationSqlSelection.FULL_PATH.get(p_rset);
    String    l_eventType            = EventHistorySql.NotificationSqlSelection.EVENT_TYPE.get(p_rset);
    String    l_deliveryType         = EventHistorySql.NotificationSqlSelection.DELIVERY_TYPE.get(p_rset);
    String    l_deliveryURL          = EventHistorySql.NotificationSqlSelection.DELIVERY_URL.get(p_rset);
    String    l_aggregationType      = EventHistorySql.NotificationSqlSelection.AGGREGATION_TYPE.get(p_rset);
    String    l_state                = EventHistorySql.NotificationSqlSelection.STATE.get(p_rset);
    int       l_failures             = EventHistorySql.NotificationSqlSelection.FAILURES.get(p_rset);
    String    l_userDisplayName      = EventHistorySql.NotificationSqlSelection.USER_DISPLAY_NAME.get(p_rset);
    String    l_detail0              = EventHistorySql.NotificationSqlSelection.DETAILS_ARG0.get(p_rset);
    String    l_detail1              = EventHistorySql.NotificationSqlSelection.DETAILS_ARG1.get(p_rset);
    String    l_detail2              = EventHistorySql.NotificationSqlSelection.DETAILS_ARG2.get(p_rset);
    String    l_detail3              = EventHistorySql.NotificationSqlSelection.DETAILS_ARG3.get(p_rset);
    Timestamp l_previousAttempt      = EventHistorySql.NotificationSqlSelection.PREVIOUS_ATTEMPT.get(p_rset);
    Timestamp l_notificationDate     = EventHistorySql.NotificationSqlSelection.NOTIFICATION_DATE.get(p_rset);
    Notification l_notification = null;
    try
      {
        // Every row becomes a PushNotification regardless of its stored delivery type, with the
        // type, aggregation and state columns passed in their database string form.
        l_notification =
          new
          PushNotification(l_notificationID, l_eventDate,
                             l_subscriberID, l_subscriberName,
                             l_subscriberLanguage, l_virtualServer,
                             l_resourceFullPath, l_eventType,
                             l_deliveryType, l_deliveryURL, l_aggregationType,
                             l_state, l_failures, l_userDisplayName,
                             l_detail0, l_detail1, l_detail2, l_detail3,
                             l_previousAttempt, l_notificationDate);
      }
    catch (MalformedURLException l_murle) {
      // A malformed stored URL is wrapped together with its cause, whereas instantiateKey throws
      // without the cause.
      Log.error("EventHistory:474",
                "Unable to create URL " + l_deliveryURL);
      throw new InternalException("EventHistory:475", l_murle); }
    return l_notification;
  }

  /**
    Connection obtained from 'p_context'.
   **/
  private static JDBCConnection getJDBCConnection(Context p_context)
  throws InternalException
  {
    try
      {
        // The cast means the context must be a ContextImpl, or a ClassCastException results; a
        // StorageServerException from the connection lookup is wrapped as InternalException.
        return ((ContextImpl)p_context).getBaseDBConnection();
      }
    catch (StorageServerException l_sse) {
      throw new InternalException("EventHistory:330", l_sse); }
  }

  /**
    SQL object tied to a particular connection.
   **/
  private static EventHistorySql getEventHistorySql(JDBCConnection l_dbcon)
  throws InternalException
  {
    // The SQL object is looked up on the connection by this class's name, so which statements run
    // depends on the connection, and the lookup result is cast to EventHistorySql.
    Object l_sql =
      l_dbcon.sqlClassLookup("com.bridelin.storageServer.notification.EventHistory");
    return (EventHistorySql)l_sql;
  }


  // fields
  // ------------------------------------------------------------------------
  // (all private static)

  /**
    The name of this class.
   **/
  private static final String m_className = "com.bridelin.storageServer.notification.EventHistory";

  /**
   * Registers the header string with ClassVersionCache once, when the class is initialized.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/EventHistory.java,v 42.6 2004/10/01 16:28:56 devuser Exp $");




}
