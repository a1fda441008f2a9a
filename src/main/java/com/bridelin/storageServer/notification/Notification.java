package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;
import java.sql.Timestamp;

/**
 * <p>Title: Notification</p>
 * <p>Description: A Notification represents a notification that has been sent, or will be sent,
 * or was aborted after failing to make it's delivery or otherwise went wrong.
 */
public abstract class Notification {

    /**
     * No setters exist here; subclasses and classes in this package fill these fields directly.
     */
    protected NotificationID m_notificationID;
    protected Timestamp m_eventDate;
    protected String m_subscriberPrincipalID;
    protected String m_subscriberDisplayName;
    protected String m_subscriberLanguage;
    protected int m_resourceVirtualServer;
    protected String m_resourceFullPath;
    protected int m_eventType;
    protected int m_deliveryType;
    protected URL m_deliveryURL;
    protected int m_aggregationType;
    /**
     * Holds a NotificationState constant. NotificationState.toString prints UNKNOWN-STATE for
     * anything outside 0 to 4.
     */
    protected int m_state;
    protected int m_failures;
    protected String m_userDisplayName;

    protected EventDetails m_details;


    /** @Return the string representation of this object. */
    public String toString() {
        // Null fields appear as the text "null", because string concatenation and append(Object)
        // render null that way.
        StringBuffer l_sb = new StringBuffer();
        l_sb.append("notificationID = " + m_notificationID + "; ");
	l_sb.append("eventDate = " + m_eventDate + "; ");
	l_sb.append("subscriberPrincipalID = " + m_subscriberPrincipalID + "; ");
	l_sb.append("subscriberDisplayName = " + m_subscriberDisplayName + "; ");
	l_sb.append("subscriberLanguage = " + m_subscriberLanguage + "; ");
	l_sb.append("resourceVirtualServer = " + m_resourceVirtualServer + "; ");
	l_sb.append("resourceFullPath = " + m_resourceFullPath + "; ");
        // Integer codes are turned into names by their helper classes rather than printed as raw
        // numbers.
        l_sb.append("eventType = "); l_sb.append(EventType.toString(m_eventType)); l_sb.append("; ");
        l_sb.append("deliveryType = "); l_sb.append(DeliveryType.toString(m_deliveryType)); l_sb.append("; ");
	l_sb.append("deliveryURL = " + m_deliveryURL + "; ");
        l_sb.append("aggregationType = "); l_sb.append(AggregationType.toString(m_aggregationType)); l_sb.append("; ");
        l_sb.append("state = " + NotificationState.toString(m_state) + "; ");
	l_sb.append("failures = " + m_failures + "; ");
	l_sb.append("userDisplayName = " + m_userDisplayName + "; ");
	l_sb.append("details = "); l_sb.append(m_details);
	return l_sb.toString();
    }


    /** @Return the event type (add vs update vs delete etc.). */
    public int getEventType() {
        return m_eventType;
    }


    /** @Return the subscriber for which this data applies. */
    public String getSubscriberID() {
        return m_subscriberPrincipalID;
    }


    /** Prevents this class from being instantiated outside of the package. */
    protected Notification() {
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/Notification.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
