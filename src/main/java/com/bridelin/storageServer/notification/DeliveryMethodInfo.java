package com.bridelin.storageServer.notification;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An interface describing how a
 * delivery method works.  <p>
 *
 * The DeliveryMethod abstract class is a utility for
 * all the delivery mechanisms as a library.	<P>
 *
 * A delivery mechanism uses this interface to describe
 * its methods of processing.	<p>
 *
 */
public interface DeliveryMethodInfo
{
    /**
     * Returns the DB Delivery Type for this delivery method.
     *
     * @return 	the text name of this delivery method.
     */
	public String getDBDeliveryType();

	/**
	 * Creates a copy of this DeliveryMethod.
	 */
	public DeliveryMethod newDeliveryMethod();

	/**
	 * Returns the delivery type of this delivery method.
	 *
     * @return  the delivery type of this delivery method
	 */
	public int deliveryType();

	/**
	 * Is this the delivery method that should be used to process
	 * this URL?
	 *
	 * Returns true if this is the correct delivery method to
	 * process the specified URL, false if not.
	 */
	public boolean isMethodFor(URL p_deliveryURL);

	/**
	 * Gets a URL pointing to the best known way to contact this user
	 * with this delivery method.
	 *
     * @return  a URL pointing to the best known way (according to this delivery method)
     *          to contact this user
     * @throws  MalformedURLException for an internal problem
     * @throws  BridelinException for a transient exception (such as a database connection)
	 */
	public URL newDeliveryURL(Principal p_subscriber) throws MalformedURLException, BridelinException;

	/**
	 * Is this a push delivery method?
     *
     */
	public boolean isPushDeliveryMethod();
}
