/*
 * Caches subscription lists in two levels. A FreshCache keyed by virtual server name and path
 * holds a CacheEntry, whose HashMap maps each event type to a SubscriptionItem array. put fills
 * one event type's slot, get reads it, and flush drops either one path's entry or everything. All
 * methods are static and synchronized on the class, which also guards the unsynchronized inner
 * HashMap.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.FreshCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import java.util.HashMap;

/**
 * Maintains a cache of previously fetched subscriptions.
 *
 */

public class SubscriptionItemCache {
  public static synchronized void flush() {
    m_cache.flush();
  } //flush

  protected static synchronized SubscriptionItem[] get(VirtualServer p_virtualServer,
                                                       String p_fullPath,
                                                       int p_eventType) {

    SubscriptionItem[] l_subscription = null;
    String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);

    CacheEntry l_cacheEntry = (CacheEntry) m_cache.get(l_cacheKey);

    if (l_cacheEntry != null) {
      l_subscription = (SubscriptionItem[]) l_cacheEntry.m_subscriptionItems.get(new Integer(p_eventType));
    }

    // Null comes back for a missing path, for a missing event type and when null was stored, so
    // callers cannot tell these cases apart.
    return l_subscription;
  } //get

  protected static synchronized void flush(VirtualServer p_virtualServer, String p_fullPath) {
    String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);

    // Drops the cached arrays for every event type of this path at once.
    m_cache.remove(l_cacheKey);
  } //flush

  protected static synchronized SubscriptionItem[] put(VirtualServer p_virtualServer,
                                                       String p_fullPath,
                                                       int p_eventType,
                                                       SubscriptionItem[] p_subscriptionItems) {

    SubscriptionItem[] l_replaces = null;
    Integer l_hashKey = new Integer(p_eventType);
    String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);

    CacheEntry l_cacheEntry = (CacheEntry) m_cache.get(l_cacheKey);

    // The first put for a path creates its entry; later puts reuse the entry and return the array
    // they overwrite, or null.
    if (l_cacheEntry == null) {
      l_cacheEntry = new CacheEntry();
      m_cache.put(l_cacheKey, l_cacheEntry);
    }
    else {
      l_replaces = (SubscriptionItem[]) l_cacheEntry.m_subscriptionItems.get(l_hashKey);
    }

    l_cacheEntry.m_subscriptionItems.put(l_hashKey, p_subscriptionItems);

    return l_replaces;
  } //put

  private static class CacheEntry {
    HashMap m_subscriptionItems;

    CacheEntry() {
      m_subscriptionItems = new HashMap();
    } //<init>

  } //CacheEntry

  private static String getCacheKey(VirtualServer p_virtualServer, String p_fullPath) {
    // Example: server name vs1 and path /a/b give the key vs1///a/b.
    String l_key = p_virtualServer.getName() + "//" + p_fullPath;
    return l_key;
  } //getCacheKey

  ////////////////
  // Private variables
  //
  private static FreshCache m_cache = new FreshCache(2 * 60 * 1000L);

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/SubscriptionItemCache.java,v 42.0 2003/12/05 01:58:31 devuser Exp $");
} //SubscriptionItemCache
