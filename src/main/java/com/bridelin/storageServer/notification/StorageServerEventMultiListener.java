/*
 * Adds a fixed array of listeners to StorageServerEventBrokerImpl as asynchronous listeners, and
 * removes them again, as one named group. A single m_registered flag, guarded by the instance
 * lock, makes a second register call, or an unregister call without a prior registration, only
 * log. Registration is all or nothing: if any add throws, the whole group is removed and the
 * exception is rethrown.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;

/**
 * Abstract class that registers and unregisters a named group of
 * asynchronous storage server event listeners.
 * @see com.bridelin.fileSystem.events.StorageServerEventListener
 * 
 */

public abstract class StorageServerEventMultiListener {
  public synchronized void registerListeners() {
    if (m_registered) {
      Log.error("StorageServerEventMultiListener:10", m_name + " listeners already registered");
    }
    else {
      Log.trace("StorageServerEventMultiListener:5", "Registering " + m_name + " listeners");
      // The flag is set before the loop so that, if an add fails, unregisterListeners sees it as
      // true and runs its removal loop over every listener, including ones not yet added.
      m_registered = true;
      for (int i = 0; i < m_listeners.length; i++) {
        try {
          StorageServerEventBrokerImpl.addAsyncListener(m_listeners[i]);
        }
        catch (RuntimeException l_re) {
          Log.error("StorageServerEventMultiListener:7", "Failed to register " + m_name + " listeners");
          // The group is removed before rethrowing, so the caller gets the original
          // RuntimeException and the group ends up marked unregistered.
          unregisterListeners();
          throw (l_re);
        }
      }
    }
  } //registerListeners

  public synchronized void unregisterListeners() {
    if (m_registered) {
      Log.trace("StorageServerEventMultiListener:15", "Unregistering " + m_name + " listeners");
      // The flag is cleared first. A RuntimeException from any single remove is only logged and
      // the loop goes on to the next listener.
      m_registered = false;
      for (int i = 0; i < m_listeners.length; i++) {
        try {
          StorageServerEventBrokerImpl.removeAsyncListener(m_listeners[i]);
        }
        catch (RuntimeException l_re) {
          Log.error("StorageServerEventMultiListener:7", "Failed to unregister " + m_name + " listeners");
        }
      }
    }
    else {
      Log.info("StorageServerEventMultiListener:20", m_name + " listeners not registered");
    }
  } //unregisterListeners

  protected StorageServerEventMultiListener(String p_name, StorageServerEventListener[] p_listeners) {
    m_name = p_name;
    // The array is kept by reference, so later changes the caller makes to it change which
    // listeners are added or removed.
    m_listeners = p_listeners;
  }

  ////////////////
  // Private methods
  //
  private StorageServerEventMultiListener() {}

  private boolean m_registered = false;
  private StorageServerEventListener[] m_listeners;
  private String m_name;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/StorageServerEventMultiListener.java,v 42.1 2004/04/10 00:45:26 devuser Exp $");
} //StorageServerEventMultiListener
