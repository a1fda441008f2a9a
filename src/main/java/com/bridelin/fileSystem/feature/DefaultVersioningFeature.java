/*
 * Turns default automatic versioning on and off by adding three synchronous listeners to the
 * storage server's event broker and later removing them. Both methods are synchronized on the
 * class and guarded by m_isRunning, so a repeated start or stop does nothing and no listener is
 * added twice. The three static fields keep the registered instances, because removal must be
 * given the same objects that were added.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;

//CLASS: DefaultVersioningFeature
//------------------------------------------------------------------------------------

 /**
 * This class registers the listeners that implement default versioning.
 */

public final class DefaultVersioningFeature
{
   static private VersioningPolicyListener m_policyListener1;
   static private DefaultVersioningInheritanceListener m_inheritanceListener;
   static private DefaultVersioningPolicyListener m_policyListener2;

   /**
    * This method enables a default configuration Automatic Versioning.
    *
    */

   synchronized static public void startRunning()
   {
      if (!m_isRunning)
      {
         // Each start builds new listener instances; the fields are null after a stop.
         m_policyListener1 = new VersioningPolicyListener();
         m_policyListener2 = new DefaultVersioningPolicyListener();
         m_inheritanceListener = new DefaultVersioningInheritanceListener();

         StorageServerEventBrokerImpl.addSyncListener(m_policyListener1);
         StorageServerEventBrokerImpl.addSyncListener(m_policyListener2);
         StorageServerEventBrokerImpl.addSyncListener(m_inheritanceListener);

         // Set only after all three adds have returned; if an add throws, this line is not reached
         // and the flag stays false.
         m_isRunning = true;
      }
   }

   /**
    * This method disables a default configuration Automatic Versioning.
    *
    */

   synchronized static public void stopRunning()
   {
      if (m_isRunning)
      {
         // Listeners are removed in the reverse of the order they were added.
         StorageServerEventBrokerImpl.removeSyncListener(m_inheritanceListener);
         StorageServerEventBrokerImpl.removeSyncListener(m_policyListener2);
         StorageServerEventBrokerImpl.removeSyncListener(m_policyListener1);

         // Clearing the fields drops the old instances, so the next startRunning registers fresh
         // ones.
         m_inheritanceListener = null;
         m_policyListener2 = null;
         m_policyListener1 = null;

         m_isRunning = false;
      }
   }

   //-------------------------------------------------------------------------------

   private DefaultVersioningFeature() { }

   /**
    * Static state shared by both methods; it is read and written only inside the synchronized
    * start and stop.
    */
   private static boolean m_isRunning = false;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/feature/DefaultVersioningFeature.java,v 1.1 2004/04/10 00:41:17 jsmith Exp $");
} // class DefaultVersioningFeature
