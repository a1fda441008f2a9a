/*
 * Handles SubscriptionDeletedEvent. It passes that event class to SubscriptionEventListener and
 * reports every such event as EventType.SUBSCRIPTION_DELETED.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * @see com.bridelin.storageServer.api.FileSystemEvent
 * 
 */

public class SubscriptionDeletedEventListener extends SubscriptionEventListener {
  /**
   * Constructor
   */

  protected SubscriptionDeletedEventListener() {
    // The Class object is looked up by name once and then reused from the static field. A missing
    // class surfaces as NoClassDefFoundError.
    super(subscriptionDeletedEventClass != null ? subscriptionDeletedEventClass : (subscriptionDeletedEventClass = classForName("com.bridelin.storageServer.notification.SubscriptionDeletedEvent")));
  } //constuctor

  protected int getEventType(FileSystemEvent p_event) {
    // Fixed for every event; the argument is not inspected.
    return EventType.SUBSCRIPTION_DELETED;
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionDeletedEventListener.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
  static Class subscriptionDeletedEventClass;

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
} //SubscriptionDeletedEventListener
