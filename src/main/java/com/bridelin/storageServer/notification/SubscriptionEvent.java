/*
 * An asynchronous file system entry event that also carries the SubscriptionItem that changed; the
 * added and deleted subclasses add nothing else. SubscriptionEventListener reads the item back
 * through getSubscriptionItem to fill in event details and to find which subscriptions to notify.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemAsynchronousEntryEventImpl;
import com.bridelin.storageServer.api.FileSystemAsynchronousEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Event superclass pertaining to subscriptions.
 *
 */

public class SubscriptionEvent extends FileSystemAsynchronousEntryEventImpl
  implements FileSystemAsynchronousEntryEvent {

  protected SubscriptionEvent(FileSystemEntry p_source, SubscriptionItem p_subscriptionItem) {
    super(p_source);
    // The item is stored as given. A null item is accepted here, but the listener's later calls on
    // it would then throw NullPointerException.
    m_subscriptionItem = p_subscriptionItem;
  } //Constructor

  protected SubscriptionItem getSubscriptionItem() {
    return m_subscriptionItem;
  } //getSubscriptionItem

  ////////////////
  // Private variables
  //

  private SubscriptionItem m_subscriptionItem;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionEvent.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
} //SubscriptionEvent
