/*
 * Marks, by its class alone, that a subscription was deleted; it carries the affected file system
 * entry and the SubscriptionItem through SubscriptionEvent.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

public class SubscriptionDeletedEvent extends SubscriptionEvent {

  protected SubscriptionDeletedEvent(FileSystemEntry p_source, SubscriptionItem p_subscriptionItem) {
    super(p_source, p_subscriptionItem);
  } //Constructor

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionDeletedEvent.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
} //SubscriptionDeletedEvent
