package com.bridelin.fileSystem.feature;

import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;

/**
 * This class registers the listeners that implement default access logging, as
 * DefaultVersioningFeature does for versioning.
 */
public final class DefaultAccessLoggingFeature
{
   private static AccessLoggingPolicyListener m_policyListener;
   private static DefaultAccessLoggingInheritanceListener m_inheritanceListener;
   private static boolean m_isRunning = false;

   /** Enables default access logging; a second call while running does nothing. */
   public static synchronized void startRunning()
   {
      if (!m_isRunning)
      {
         m_policyListener = new AccessLoggingPolicyListener();
         m_inheritanceListener = new DefaultAccessLoggingInheritanceListener();
         StorageServerEventBrokerImpl.addSyncListener(m_policyListener);
         StorageServerEventBrokerImpl.addSyncListener(m_inheritanceListener);
         m_isRunning = true;
      }
   }

   /** Disables default access logging. */
   public static synchronized void stopRunning()
   {
      if (m_isRunning)
      {
         StorageServerEventBrokerImpl.removeSyncListener(m_inheritanceListener);
         StorageServerEventBrokerImpl.removeSyncListener(m_policyListener);
         m_inheritanceListener = null;
         m_policyListener = null;
         m_isRunning = false;
      }
   }

   private DefaultAccessLoggingFeature() { }
}
