/*
 * Describes a stored subscription of a principal to a file system entry: which kind of event it
 * watches, how notifications are delivered, when it expires, and how it is deleted.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

public interface Subscription
{
   /**
    * Same Timestamp object as SubscriptionItem's marker for subscriptions that never expire.
    */
   public static final Timestamp DOES_NOT_EXPIRE = SubscriptionItem.DOES_NOT_EXPIRE;

   public static final int RESOURCE_NOTIFICATION_TYPE = 1;
	public static final int REPORT_NOTIFICATION_TYPE = 2;

   public static final int RESOURCE_CHANGED_SUBSCRIPTION_TYPE = 1;
   public static final int RESOURCE_COMMENT_CHANGED_SUBSCRIPTION_TYPE = 2;
   public static final int RESOURCE_READ_SUBSCRIPTION_TYPE = 3;

   
   public Timestamp getExpirationDate();

   public int getID();

   public int getNotificationType();

   public FileSystemEntry getResource();

   public String getSubscriberPrincipalID();

   public int getSubscriptionType();

   public void delete() throws BridelinException;
}
