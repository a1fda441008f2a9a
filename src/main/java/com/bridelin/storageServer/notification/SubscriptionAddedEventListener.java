/*
 * Handles SubscriptionAddedEvent. It passes that event class to SubscriptionEventListener and
 * reports every such event as EventType.SUBSCRIPTION_ADDED.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * @see com.bridelin.storageServer.api.FileSystemEvent
 * 
 */

public class SubscriptionAddedEventListener extends SubscriptionEventListener {
  /**
   * Constructor
   */

  protected SubscriptionAddedEventListener() {
    // The Class object is looked up by name once and then reused from the static field. A missing
    // class surfaces as NoClassDefFoundError.
    super(subscriptionAddedEventClass != null ? subscriptionAddedEventClass : (subscriptionAddedEventClass = classForName("com.bridelin.storageServer.notification.SubscriptionAddedEvent")));
  } //constuctor

  protected int getEventType(FileSystemEvent p_event) {
    // Fixed for every event; the argument is not inspected.
    return EventType.SUBSCRIPTION_ADDED;
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionAddedEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
  static Class subscriptionAddedEventClass;

  /* auxiliary method of cache class objects */
  static Class classForName(String p_className) {
    try {
      return Class.forName(p_className);
    }
    catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error, which the constructor can let
      // through without declaring it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  } //classForName
} //SubscriptionAddedEventListener
