package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

/**
 *
 * This abstract class represents the unique key (or identifier) used to aggregate many events against separate resources together
 *
 * This class should never have instances. It is only extended as a means of encapsulating the data and logic required for each
 * different type of aggregation in just one place.
 *
 * Each extended class is specific to a particular AggregationType
 *
 */

public abstract class AggregationKey
{
/**
 * Must be implemented by subclasses
 */
protected abstract int aggregationType();

// implementation

public String toString()
        {
        // A null principal or URL prints as "null". The type comes from the subclass, so it must
        // not depend on subclass fields still unset.
        return new StringBuffer().append("subscriberPrincipalID = ").append(m_subscriberPrincipalID).append("; ").
                                append("deliveryURL = ").append(m_deliveryURL).append("; ").
                                append("virtualServer = ").append(m_virtualServer).append("; ").
                                append("aggregationType = ").append(aggregationType()).
                                toString();
        }

/**
 * Stores the values as given, with no null checks. Subclasses call this and supply the type
 * through aggregationType().
 */
protected AggregationKey(String p_subscriberPrincipalID, URL p_deliveryURL, int p_virtualServer)
{
    m_subscriberPrincipalID = p_subscriberPrincipalID;
    m_deliveryURL = p_deliveryURL;
    m_virtualServer = p_virtualServer;

}

/**
 * Data members
 */
protected String m_subscriberPrincipalID;
protected URL m_deliveryURL;
protected int m_virtualServer;

private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/AggregationKey.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
