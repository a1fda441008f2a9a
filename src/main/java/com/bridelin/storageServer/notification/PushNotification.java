/*
 * Holds one queued notification together with the time it is due and the time delivery was last
 * tried. The first constructor builds a new notification from typed values: it draws a fresh
 * NotificationID, starts in PENDING with zero failures and has no previous attempt. The second
 * rebuilds a notification from stored form. It keeps the given numeric ID, converts the
 * string-coded event, delivery, aggregation and state values with each type's enumFromDB, parses
 * the URL and refills four detail slots. toString extends the parent's text with the two
 * timestamps.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.net.MalformedURLException;

/**
 * Notification that also records its previous delivery attempt and the
 * date it is due to be sent.
 */

public class PushNotification extends Notification {

  /**
   * Appends both timestamps to the inherited text; a null previousAttempt prints as "null", as it
   * does for every newly created notification.
   */
  public String toString() {
    return
        super.toString() +
        "; previousAttempt = " + m_previousAttempt +
        "; notificationDate = " + m_notificationDate;
  } //toString

  protected PushNotification(java.sql.Timestamp p_eventDate,
                             String p_subscriberPrincipalID,
                             String p_subscriberDisplayName,
                             String p_subscriberLanguage,
                             int p_resourceVirtualServer,
                             String p_resourceFullPath,
                             int p_eventType,
                             int p_deliveryType,
                             java.net.URL p_deliveryURL,
                             int p_aggregationType,
                             String p_userDisplayName,
                             EventDetails p_details,
                             java.sql.Timestamp p_notificationDate)
    throws InternalException {

    // A new NotificationID is built here, while the stored-form constructor wraps an existing
    // number instead.
    m_notificationID = new NotificationID();
    m_eventDate = p_eventDate;
    m_subscriberPrincipalID = p_subscriberPrincipalID;
    m_subscriberDisplayName = p_subscriberDisplayName;
    m_subscriberLanguage = p_subscriberLanguage;
    m_resourceVirtualServer = p_resourceVirtualServer;
    m_resourceFullPath = p_resourceFullPath;
    m_eventType = p_eventType;
    m_deliveryType = p_deliveryType;
    m_deliveryURL = p_deliveryURL;
    m_aggregationType = p_aggregationType;
    // Every new notification starts in PENDING with a zero failure count; only the stored-form
    // constructor can set another state or count.
    m_state = NotificationState.PENDING;
    m_failures = 0;
    m_userDisplayName = p_userDisplayName;
    m_details = p_details;

    // Null marks a notification that has not yet been attempted.
    m_previousAttempt = null;

    m_notificationDate = p_notificationDate;
  } //constructor

  protected PushNotification(int p_notificationID,
                             java.sql.Timestamp p_eventDate,
                             String p_subscriberPrincipalID,
                             String p_subscriberDisplayName,
                             String p_subscriberLanguage,
                             int p_resourceVirtualServer,
                             String p_resourceFullPath,
                             String p_eventType,
                             String p_deliveryType,
                             String p_deliveryURL,
                             String p_aggregationType,
                             String p_state,
                             int p_failures,
                             String p_userDisplayName,
                             String p_detail0,
                             String p_detail1,
                             String p_detail2,
                             String p_detail3,
                             java.sql.Timestamp p_previousAttempt,
                             java.sql.Timestamp p_notificationDate)
    throws MalformedURLException {

    m_notificationID = new NotificationID(p_notificationID);
    m_eventDate = p_eventDate;
    m_subscriberPrincipalID = p_subscriberPrincipalID;
    m_subscriberDisplayName = p_subscriberDisplayName;
    m_subscriberLanguage = p_subscriberLanguage;
    m_resourceVirtualServer = p_resourceVirtualServer;
    m_resourceFullPath = p_resourceFullPath;
    // The event, delivery, aggregation and state arguments arrive as stored strings and are turned
    // back into int codes by each type's enumFromDB.
    m_eventType = EventType.enumFromDB(p_eventType);
    m_deliveryType = DeliveryType.enumFromDB(p_deliveryType);
    // A malformed stored URL throws MalformedURLException here, which the constructor declares, so
    // no partly built notification is returned.
    m_deliveryURL = new java.net.URL(p_deliveryURL);
    m_aggregationType = AggregationType.enumFromDB(p_aggregationType);
    m_state = NotificationState.enumFromDB(p_state);
    m_failures = p_failures;
    m_userDisplayName = p_userDisplayName;
    // Details are rebuilt from four separate stored values, written to slots 0 to 3 in order.
    m_details = new EventDetails();
    m_details.setElementAt(p_detail0, 0);
    m_details.setElementAt(p_detail1, 1);
    m_details.setElementAt(p_detail2, 2);
    m_details.setElementAt(p_detail3, 3);

    m_previousAttempt = p_previousAttempt;
    m_notificationDate = p_notificationDate;
  } //constructor

  /**
   * Time of the last delivery attempt, or null if none has been made.
   */
  protected java.sql.Timestamp m_previousAttempt;
  /**
   * Time at which this notification is due to be sent, as supplied by the caller.
   */
  protected java.sql.Timestamp m_notificationDate;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/PushNotification.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
} //PushNotification
