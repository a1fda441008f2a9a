package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

/**
 * <p>Title: PerResourceKey</p>
 * <p>Description: A PerResourceKey object contains the data needed to select which subscription
 * Events may be included in the same notification, keyed additionally by the resource path.
 */
public class PerResourceKey extends AggregationKey {


    protected String m_resourceFullPath;


    /** @Return the string representation of this object. */
    public String toString() {
        return super.toString() + "; "
               + "resourceFullPath = " + m_resourceFullPath;
    }


    /**
     * Constructor- stores data needed to uniquely identify a particular notification group.
     * @param p_subscriberPrincipalID The ID of the subscriber.
     * @param p_deliveryURL The delivery URL.
     * @param p_virtualServer The virtual server corresponding to the resource object.
     * @param p_resourceFullPath The full path of the resource.
     */
    protected PerResourceKey(String p_subscriberPrincipalID, URL p_deliveryURL, int p_virtualServer,
                             String p_resourceFullPath) {
        // AggregationKey keeps the subscriber, delivery URL and virtual server; this class only
        // adds the path to the key.
        super(p_subscriberPrincipalID, p_deliveryURL, p_virtualServer);
        // The path is stored as given, with no null check; toString then prints "null".
        m_resourceFullPath = p_resourceFullPath;
    }


    /** @Return the aggregation type. */
    protected int aggregationType() {
        // This key always reports aggregation type 1.
        return 1;
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/PerResourceKey.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
