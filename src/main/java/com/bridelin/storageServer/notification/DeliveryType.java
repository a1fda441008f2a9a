/*
 * Maps numeric delivery types to and from their database strings by delegating to the delivery
 * methods registered in DeliveryMethod. An unregistered value makes those lookups throw
 * IllegalArgumentException, which toString turns into a fixed placeholder text.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**
 * The available delivery types.	<P>
 *
 */
public abstract class DeliveryType
{
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/DeliveryType.java,v 42.1 2004/08/12 22:29:22 jdoe Exp $");

	public static final int EMAIL_DELIVERY = 0;

	/** text form */
	public static String toString(int p_deliveryType)
	{
		// Any exception from the lookup is caught, so toString never throws for an unknown type.
		try {
			return dbFromEnum(p_deliveryType);
		} catch (Exception l_e) {
			return "UNKNOWN-DELIVERY-TYPE";
		}
	}

	protected static String dbFromEnum(int p_deliveryType)
	{
	    return DeliveryMethod.getDBDeliveryType(p_deliveryType);
	}

    protected static int enumFromDB(String p_deliveryType)
    {
	    return DeliveryMethod.getDeliveryType(p_deliveryType);
    }

	/**
     * Constructor.  Do not use (static utility class).
     */
	private DeliveryType()
    {
    }
}
