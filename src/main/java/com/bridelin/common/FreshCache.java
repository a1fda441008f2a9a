package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * <p>A class that implements a map with expiration on lookup.<p>
 * <br>Stale entries are purged whenever the cache is accessed.
 */
public class FreshCache
{

	/**
	 * Constructor.
	 *
	 * @param p_timeoutMillis	timeout value for lifetime of cached objects
	 */

	public FreshCache(long p_timeoutMillis)
	{
		// The map and list must exist before any other call.
		flush();
		m_timeoutMillis = p_timeoutMillis;
	}
	 
	/**
	 * @param key key whose presence in the cache is to be tested.
	 * @return boolean, true if there is a non-stale mapping for the specified
	 * value of key with a key equal to the specified
	 * 		   key; false otherwise.
	 *
	 */
	synchronized public boolean containsKey(Object key)
	{
		purgeStaleEntries();
		return m_map.containsKey(key);
	}

	/**
	 * Clears the cache.
	 */
	synchronized public void flush()
	{
		m_map = new HashMap();
		m_list = new LinkedList();
	}

	/**
	 * @return Object associated with key, or null if there is a
	 * 	stale mapping for the specified value of key in the cache.
	 */
	 
	synchronized public Object get(Object key)
	{
		purgeStaleEntries();
		Object l_result = null;
  		// The purge runs before the null check, so a null key still clears stale entries before it
  		// throws.
  		if (key == null) {
  			throw new NullPointerException("FreshCache:85");
  		}

		FreshCacheEntry l_entry = (FreshCacheEntry) m_map.get(key);
		if (l_entry != null)
		{
			l_result = l_entry.m_value;
			m_cacheHits++;
		}
		else
		{
			m_cacheMisses++;
		}
		return l_result;
	}
	
	/**
	 * @param key
	 * @param value
	 * @return non-stale value for the given key before updating the cache. Returns <code>null</code> if there is
	 * 	a stale mapping for the given key.
	 */
	synchronized public Object put(Object key, Object value)
	{ 
		purgeStaleEntries();
		Object l_previousValue = null;
  		// Put purges first, so an entry that has expired is never reused and its old value is
  		// not returned.
  		if (key == null) {
  			throw new NullPointerException("FreshCache:97");
  		}
		FreshCacheEntry l_entry = (FreshCacheEntry) m_map.get(key);
		if (l_entry == null) {
			l_entry = new FreshCacheEntry();
			l_entry.m_key = key;
			l_entry.m_value = value;
			m_map.put(key, l_entry);
			m_list.add(l_entry);  
		} else {
			l_previousValue = l_entry.m_value;
			l_entry.m_value = value;
			// keep the list ordered by expiration time
			m_list.remove(l_entry);
			m_list.add(l_entry);
		}
 		l_entry.m_expirationTime = System.currentTimeMillis() + m_timeoutMillis;
		return l_previousValue;
	}
	 
	/**
	 * @param key key for which mapping should be removed.
	 * @return previous value associated with the  key, or null if there was no mapping for the key.
	 * 		   null return can also indicate that the map previously associated null with the specified key.
	 */
	synchronized public Object remove(Object key)
	{
		purgeStaleEntries();
		// The entry is removed from both structures so that they always hold the same entries.
		FreshCacheEntry l_entry = (FreshCacheEntry) m_map.remove(key);
		if (l_entry != null)
			m_list.remove(l_entry);
		return l_entry == null ? null : l_entry.m_value;
	}

	/**
	 * @return Size after culling any stale entries
	 */

	synchronized public int size()
	{
		purgeStaleEntries();
		return m_map.size();
	}

	/**
	 * Invalidation cache statistics
	 */
	public class Stats
	{
		/**
		 * Time in millis an entry has to live before it is considered stale
		 */
		public long m_timeoutMillis;
		/**
		 * Number of cache hits the cache has had 
		 */
		public long m_cacheHits;
		/**
		 * Number of cache misses the cache has had 
		 */
		public long m_cacheMisses;
		/**
		 * Number of stale cache entries purged before returning values
		 */
		public long m_entriesReaped;
	}

	/**
	 * Get runtime stats of this cache
	 */
	synchronized public Stats getStats()
	{
		// Returns a copy; later cache activity does not change it.
		Stats l_stats = new Stats();
		l_stats.m_timeoutMillis = m_timeoutMillis;
		l_stats.m_cacheHits = m_cacheHits;
		l_stats.m_cacheMisses = m_cacheMisses;
		l_stats.m_entriesReaped = m_entriesReaped;
		return l_stats;
	}

	/// PRIVATE METHODS ////////////////////////////////////////////////

	/*
	 * Prune ordered linked list based on expiration time of each
	 * entry.  We know that if entry (i) is stale, entry (j),
	 * j > i is stale because the expiration times are generated
	 * with an increasing guage of time (>= guaranteed by millis)
	 */
	private void purgeStaleEntries()
	{
		long l_now = System.currentTimeMillis();
		while (!m_list.isEmpty()) 
		{
			FreshCacheEntry l_entry = (FreshCacheEntry)m_list.get(0);
			// The comparison is strict, so an entry that expires exactly now is purged.
			if (l_entry.m_expirationTime > l_now) 
			{
				break;
			}
			m_list.remove(0);
			m_map.remove(l_entry.m_key);
			m_entriesReaped++;
		}
	}

	/**
	 * Each entry keeps its own key so the purge can remove it from the map.
	 */
	private static class FreshCacheEntry {
		public Object m_key;
		public Object m_value;
		public long m_expirationTime;
	}


	/// VARIABLES ///////////////////////////////////////////////////

	private long			m_timeoutMillis = 0;
	private HashMap			m_map = null;
	private LinkedList 		m_list = null;
	private long			m_cacheHits = 0;
	private long			m_cacheMisses = 0;
	private long			m_entriesReaped = 0;
	
/// CONSTANTS ///////////////////////////////////////////////////
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/FreshCache.java,v 42.0 2003/12/05 01:58:13 devuser2 Exp $");
}
