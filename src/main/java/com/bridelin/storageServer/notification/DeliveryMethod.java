package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * An action to be performed for a notification.
 *
 */
public abstract class DeliveryMethod
{
    /**
     * Checks if a particular delivery type is a push delivery method.
     *
     */
	protected static boolean isPushDeliveryMethod(int p_deliveryType)
	{
	    // Linear search of the registered methods, where the first match wins. An unregistered
	    // type throws IllegalArgumentException.
	    for (int i=0; i<m_method.length; i++)
        	if (m_method[i].deliveryType() == p_deliveryType)
				return m_method[i].isPushDeliveryMethod();
		throw new IllegalArgumentException("DeliveryMethod.java:89");
	}
	
	/**
     * Gets a delivery method using the URL pointing to that delivery method.
     *
     */
	protected static DeliveryMethod newDeliveryMethod(URL p_deliveryURL)
	{
	    // The order of m_method matters: the first info whose isMethodFor accepts the URL is used.
	    // Each call returns a new instance from that info. No match throws
	    // IllegalArgumentException.
	    for (int i=0; i<m_method.length; i++)
        	if (m_method[i].isMethodFor(p_deliveryURL))
				return m_method[i].newDeliveryMethod();
		throw new IllegalArgumentException("DeliveryMethod.java:71");
	}
	
	/**
     * Gets a URL pointing to the best known way to contact this user
     * for the specified delivery method.
     *
     */
	protected static URL newDeliveryURL(int p_deliveryType, Principal p_subscriber) throws MalformedURLException, BridelinException
	{
	    for (int i=0; i<m_method.length; i++)
        	if (m_method[i].deliveryType() == p_deliveryType)
				return m_method[i].newDeliveryURL(p_subscriber);
		throw new IllegalArgumentException("DeliveryMethod.java:89");
	}
	
	/**
     * Adds a new delivery method to the DeliveryMethods.  It is the callers
     * responsibility to ensure the DBDeliveryType is unique in the delivery
     * method list.
     *
     * Returns the current delivery method assigned to this delivery type,
     * or null if none existed.
     *
     */
	protected static DeliveryMethodInfo addDeliveryMethod(DeliveryMethodInfo p_info)
	{
	    // A replaced entry keeps its position in the list. A new type is appended by building a
	    // new array, not by growing the old one in place.
	    DeliveryMethodInfo l_replaces = null;
	    // first look for the current method info, and replace it
	    for (int i=0; i<m_method.length; i++)
	    	if (m_method[i].deliveryType() == p_info.deliveryType())
	       	{
	       	    l_replaces = m_method[i];
				m_method[i] = p_info;
				return l_replaces;
			}
		// else add a new delivery method
		Vector l_new = new Vector(Arrays.asList(m_method));
		l_new.add(p_info);
		m_method = (DeliveryMethodInfo[])l_new.toArray(new DeliveryMethodInfo[0]);
		return null;
	}

	/**
	 * Returns the delivery type for the database delivery type string.
	 *
	 * @param p_dbDeliveryType 		The database delivery type string.
	 * @return 	The delivery type for specified database delivery type.
	 */
	protected static int getDeliveryType(String p_dbDeliveryType)
	{
	    // The comparison is exact and case sensitive. A null or unknown string matches nothing and
	    // throws IllegalArgumentException.
	    for (int i=0; i<m_method.length; i++)
            if (m_method[i].getDBDeliveryType().equals(p_dbDeliveryType))
				return m_method[i].deliveryType();
		throw new IllegalArgumentException("DeliveryMethod.java:98");
	}
	
	/**
	 * Returns the database delivery type for the delivery type.
	 *
	 * @param p_deliveryType 	The delivery type.
	 * @return 		The database delivery type for the specified delivery type.
	 */
	protected static String getDBDeliveryType(int p_deliveryType)
	{
	    for (int i=0; i<m_method.length; i++)
            if (m_method[i].deliveryType() == p_deliveryType)
				return m_method[i].getDBDeliveryType();
		throw new IllegalArgumentException("DeliveryMethod.java:105");
	}
	
	/**
	 * Adds this notification to the list of notifications that are
	 * associated with this delivery method.
	 *
	 * @param p_notification 	The notification that resulted in this notification
	 */
	protected abstract void add(Notification p_notification);

	/**
	 * Adds these notifications to the list of notifications that are
	 * associated with this delivery method.
	 *
	 * @param p_notification 	The notifications to add
	 */
	protected abstract void addAll(Notification[] p_notification);
	
	/**
	 * Causes the specified action to be performed.
	 *
	 * @throws Exception if the action failed for any reason
     */
	protected abstract void performDelivery() throws Exception;

	/**
	 * Constructor
	 */
	protected DeliveryMethod()
	{}
	
	/**
	 * All the currently supported methods of delivery.
	 */
	private static DeliveryMethodInfo[] m_method = 
	{
		ViaEmailDelivery.getDeliveryMethodInfo()
	};

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/DeliveryMethod.java,v 42.1 2004/08/12 22:29:22 jdoe Exp $");
}
