/*
 * Abstract base for one subscription: which principal watches which file system entry for which
 * event type, how it is delivered, its group and when it expires. Subclasses set all fields
 * through initSubscription from their constructors, because the no-argument constructor leaves
 * them at defaults. Subclasses also supply the aggregation code and the rule for when a
 * notification falls due. toString serves logging and clone makes shallow copies.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;

/**
 * This class represents a notification subscription for a <subscriptionGroup>, a <resource>,
 * a <subscriberid>, an <eventType>, a <deliveryType>, an <aggregationType>, an <expirationDate> and an
 * <notificationDate> representing the next date the subscriber will be notified.
 */

public abstract class SubscriptionItem implements Cloneable {

  /**
   * A fixed code set by each subclass; toString renders it with AggregationType.toString.
   */
  public abstract int getAggregationType();

  public String toString() {
    String l_eventType = EventType.toString(m_eventType);

    String l_deliveryType = DeliveryType.toString(m_deliveryType);

    String l_aggregationType = AggregationType.toString(getAggregationType());

    String l_subscriberName = m_subscriberPrincipalID;

    // Any failure in the lookup, including a null returned by findUser, leaves the raw principal
    // ID as the name, so an unknown subscriber does not make toString throw.
    try {
      Principal l_subscriber = PrincipalManager.findUser(m_subscriberPrincipalID);
      l_subscriberName = l_subscriber.getTranslatedDisplayName(null);
    }
    catch (Exception l_e) {} // Toss it

    // m_resource must be non-null here, because getName() is called outside the try and a null
    // resource throws.
    String l_s =
        "subscriptionID = " + m_subscriptionID +
        "; subscriptionGroup = " + m_subscriptionGroup +
        "; subscriber = " + l_subscriberName +
        "; resource = " + m_resource.getName() +
        "; eventType = " + l_eventType +
        "; deliveryType = " + l_deliveryType +
        "; aggregationType = " + l_aggregationType +
        "; expirationDate = " + m_expirationDate;

    return l_s;
  } //toString

  public String getSubscriberPrincipalID() {
    return m_subscriberPrincipalID;
  } //getSubscriberPrincipalID

  public FileSystemEntry getResource() {
    return m_resource;
  } //getResource

  public Timestamp getExpirationDate() {
    return m_expirationDate;
  } //getExpirationDate

  public int getEventType() {
    return m_eventType;
  } //getEventType

  public int getSubscriptionGroup() {
    return m_subscriptionGroup;
  } //getSubscriptionGroup

  /**
   * Computes when a subscriber should be told about an event at p_eventTime;
   * PerResourceSubscriptionItem adds the configured minimum delay.
   */
  protected abstract Timestamp getNotificationDate(UserBase p_subscriber, Timestamp p_eventTime);

  /**
   * Each subclass constructor must call this; it is the only method shown that sets these fields.
   */
  protected void initSubscription (SubscriptionID p_subscriptionID,
                                   int p_subscriptionGroup,
                                   String p_subscriberPrincipalID,
                                   FileSystemEntry p_resource,
                                   int p_eventType,
                                   int p_deliveryType,
                                   Timestamp p_expirationDate) {
    m_subscriptionID = p_subscriptionID;
    m_subscriptionGroup = p_subscriptionGroup;
    m_subscriberPrincipalID = p_subscriberPrincipalID;
    m_resource = p_resource;
    m_eventType = p_eventType;
    m_deliveryType = p_deliveryType;
    m_expirationDate = p_expirationDate;
  } //initSubscription

  protected Object clone() {
    Object l_clone = null;

    try {
      // Object.clone copies fields shallowly, so the clone shares the resource, SubscriptionID and
      // expiration Timestamp objects. Because this class implements Cloneable, the catch is not
      // reached and null is not returned.
      l_clone = super.clone();
    }
    catch (CloneNotSupportedException l_cnse) {
      XSSLog.log(XSSLog.ERROR, "SubscriptionItem:143", l_cnse.toString());
    }

    return l_clone;
  } //clone

  ////////////////
  // Protected methods
  //

  protected SubscriptionItem() {
  }

  ////////////////
  // Public constants
  //

  public static final Timestamp DOES_NOT_EXPIRE = null;

  ////////////////
  // Protected variables
  //

  protected FileSystemEntry m_resource;
  protected int m_eventType;
  protected int m_subscriptionGroup;
  protected String m_subscriberPrincipalID;
  protected int m_deliveryType;
  protected SubscriptionID m_subscriptionID;
  /**
   * Null, the value of DOES_NOT_EXPIRE, means the subscription has no expiry.
   */
  protected Timestamp m_expirationDate;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionItem.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
} //SubscriptionItem
