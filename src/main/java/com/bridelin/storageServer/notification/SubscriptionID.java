/*
 * Wraps the integer that identifies a subscription. The number is drawn from SequenceGenerator for
 * a new subscription or supplied when an existing one is rebuilt, and toString gives it as a plain
 * decimal number.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;

/**
 *  Represents the subscription identifier
 */

public class SubscriptionID {
  public String toString() {
    return Integer.toString(getSequenceNumber());
  } //toString

  protected SubscriptionID() throws InternalException {
    // Fails with InternalException if SequenceGenerator cannot supply a value, so no
    // SubscriptionID exists without a number.
    m_sequenceNumber = SequenceGenerator.getNextval("xyf_subscriptions");
  } //SubscriptionID

  protected SubscriptionID(int p_sequenceNumber) {
    m_sequenceNumber = p_sequenceNumber;
  } //SubscriptionID

  protected int getSequenceNumber() {
    return m_sequenceNumber;
  } //getSequenceNumber

  ////////////////
  // Private variables
  //

  private int m_sequenceNumber;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionID.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
} //SubscriptionID
