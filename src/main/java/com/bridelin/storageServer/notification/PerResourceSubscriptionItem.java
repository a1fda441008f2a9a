/*
 * Gives a subscription a notification time that is a fixed delay after each event, and reports
 * aggregation code 1. Both constructors go through initPerResourceSubscriptionItem, which hands
 * every value to SubscriptionItem.initSubscription. The constructors differ only in where the
 * SubscriptionID comes from: one takes an existing ID and the other draws a fresh one from a
 * sequence. getNotificationDate ignores the subscriber and shifts the event time by
 * Parameters.getNotificationMinimumDelaySeconds().
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;

import java.sql.Timestamp;

/**
 * Subscription that is notified separately for each event on its resource,
 * after the configured minimum notification delay.
 */

public class PerResourceSubscriptionItem extends SubscriptionItem {

  /**
   * Fixed aggregation code for this kind of subscription; SubscriptionItem.toString renders it
   * through AggregationType.toString.
   */
  public int getAggregationType() {
    return 1;
  } //getAggregationType

  /**
   * Rebuilds an item around an existing SubscriptionID, so no sequence value is consumed and this
   * path declares no InternalException.
   */
  protected PerResourceSubscriptionItem (SubscriptionID p_subscriptionID,
                                         int p_subscriptionGroup,
                                         String p_subscriberPrincipalID,
                                         FileSystemEntry p_resource,
                                         int p_eventType,
                                         int p_deliveryType,
                                         Timestamp p_expirationDate) {
    initPerResourceSubscriptionItem(p_subscriptionID,
                                    p_subscriptionGroup,
                                    p_subscriberPrincipalID,
                                    p_resource,
                                    p_eventType,
                                    p_deliveryType,
                                    p_expirationDate);
  } //constructor

  /**
   * Creates a new item. new SubscriptionID() draws the next sequence value, and an
   * InternalException from that draw propagates before any field is set.
   */
  protected PerResourceSubscriptionItem (int p_subscriptionGroup,
                                         String p_subscriberPrincipalID,
                                         FileSystemEntry p_resource,
                                         int p_eventType,
                                         int p_deliveryType,
                                         Timestamp p_expirationDate)
    throws InternalException {

    initPerResourceSubscriptionItem(new SubscriptionID(),
                                    p_subscriptionGroup,
                                    p_subscriberPrincipalID,
                                    p_resource,
                                    p_eventType,
                                    p_deliveryType,
                                    p_expirationDate);
  } //constructor

  /**
   * The subscriber argument is unused, so every subscriber gets the same delay. Example: an event
   * at 1000000 ms with a 30-second minimum delay gives 1000000 + 30 * 1000 = 1030000 ms.
   */
  protected java.sql.Timestamp getNotificationDate(UserBase p_subscriber, java.sql.Timestamp p_eventTime) {
    return new java.sql.Timestamp(p_eventTime.getTime() + (Parameters.getNotificationMinimumDelaySeconds() * 1000));
  } //getNotificationDate

  ////////////////
  // Private methods
  //

  private void initPerResourceSubscriptionItem (SubscriptionID p_subscriptionID,
                                                int p_subscriptionGroup,
                                                String p_subscriberPrincipalID,
                                                FileSystemEntry p_resource,
                                                int p_eventType,
                                                int p_deliveryType,
                                                java.sql.Timestamp p_expirationDate) {

    // This helper holds the one initSubscription call that both constructors share.
    initSubscription(p_subscriptionID,
                     p_subscriptionGroup,
                     p_subscriberPrincipalID,
                     p_resource,
                     p_eventType,
                     p_deliveryType,
                     p_expirationDate);
  } //initPerResourceSubscriptionItem

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/PerResourceSubscriptionItem.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
} //PerResourceSubscriptionItem
