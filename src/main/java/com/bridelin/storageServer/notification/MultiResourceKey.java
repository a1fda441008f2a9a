/*
 * An aggregation key whose only behaviour of its own is reporting aggregation type 2. The
 * subscriber principal, delivery URL and virtual server are all passed to AggregationKey.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

public class MultiResourceKey extends AggregationKey {
	protected MultiResourceKey(
		String p_subscriberPrincipalID,
		URL p_deliveryURL,
		int p_virtualServer) {
		super(p_subscriberPrincipalID, p_deliveryURL, p_virtualServer);
	}

	protected int aggregationType() {
		return 2;
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/MultiResourceKey.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
}
