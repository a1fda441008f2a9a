/*
 * Common base for the subscription-added and subscription-deleted listeners, which supply the
 * event class and the event type. Every event it receives is treated as a SubscriptionEvent. The
 * changed SubscriptionItem taken from it sets the event type in the details and is passed to
 * SubscriptionManager.forgeSubscriptionSubscription to get the subscriptions to notify.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Class that listens to SubscriptionEvents.  This class is not a
 * real listener and isn't registered as one.  It gets registered
 * as a listener with the derived classes.
 *
 */

public abstract class SubscriptionEventListener extends ListenerBase {

  ////////////////
  // Protected methods
  //

  protected SubscriptionEventListener(Class p_class){
    super(p_class);
  } //Constructor

  protected void configureEventDetails(Context p_context,
                                       FileSystemEvent p_event,
                                       EventDetails p_details) {
    // The cast throws ClassCastException for any event that is not a SubscriptionEvent.
    SubscriptionEvent l_event = (SubscriptionEvent) p_event;

    SubscriptionItem l_changedSubscription = l_event.getSubscriptionItem();

    // Records the changed subscription's own event type in stored string form, not the added or
    // deleted type of this event.
    p_details.setEventType(EventType.dbFromEnum(l_changedSubscription.m_eventType));
  } //configureEventDetails

  protected SubscriptionItem[] getSubscriptionItems(Context p_context,
                                                    FileSystemEvent p_event,
                                                    int p_eventType,
                                                    EventDetails p_details) {
    SubscriptionEvent l_event = (SubscriptionEvent) p_event;

    SubscriptionItem l_changedSubscription = l_event.getSubscriptionItem();

    // p_eventType is passed on unchanged; p_details is not used here.
    return SubscriptionManager.forgeSubscriptionSubscription(p_context, l_changedSubscription, p_eventType);
  } //getSubscriptionItems

  public void processEvent(Context p_context, FileSystemEvent p_event) {
    SubscriptionEvent l_event = (SubscriptionEvent) p_event;

    // The guard skips building the item's text when tracing is off, since
    // SubscriptionItem.toString looks up the subscriber principal.
    if(Log.isTraceEnabled()) {
      Log.trace("SubscriptionEventListener:397", getLoggingName() + ": " + l_event.getSubscriptionItem().toString());
    }
    super.processEvent(p_context, p_event);
  } //processEvent

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
} //SubscriptionEventListener
