package com.bridelin.util.LRU;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;

/**
 *  A simple LRU cache.
 *  
 *   
 */
public class LRUCache {

	/**
	 *  Create a LRUCache, default size is unlimited.
	 */
	public LRUCache() {
		// Integer.MAX_VALUE marks an unlimited cache.
		this(Integer.MAX_VALUE);
	}

	/**
	 *  Create a LRUCache.
	 *  @param p_cacheSize  The maximum number of objects in the LRUCache.
	 */
	public LRUCache(int p_cacheSize) {
		m_cacheSize = p_cacheSize;
		// Doubling MAX_VALUE would overflow, so the unlimited case uses HashMap's default
		// capacity. Otherwise a limit of 100 gives capacity 200, which at the 0.75 load factor
		// holds at least 150 entries, more than the 101 reached briefly during eviction.
		if (p_cacheSize == Integer.MAX_VALUE) {
			m_cacheHash = new HashMap();
		} else {
			m_cacheHash = new HashMap(p_cacheSize*2);
		}
	}

	/**
	 *  Find an object in the cache, making it "most recently accessed".
	 *  @param p_key  The key to find.
	 *  @return  The object identified by p_key, or null if not found.
	 */
	public synchronized Object find(Object p_key) {
		// A key stored with a null object also returns null here; use findLRUCacheEntry to tell it
		// from a missing key.
		LRUCacheEntry l_cacheEntry = findLRUCacheEntry(p_key);
    	Object l_cacheEntryObject = null;
    	if (l_cacheEntry != null) {
    		l_cacheEntryObject = l_cacheEntry.getObject();
    	}
    	return l_cacheEntryObject;
    }

	/**
	 *  Find an entry in the cache, making it "most recently accessed".
	 *  @param p_key  The key to find.
	 *  @return  The cache entry identified by p_key, or null if not found.
	 */
	public synchronized LRUCacheEntry findLRUCacheEntry(Object p_key) {
		LRUCacheEntry l_cacheEntry = (LRUCacheEntry) m_cacheHash.get(p_key);
		if (l_cacheEntry != null) {
			// An entry that is not first implies two or more entries, so m_prev is non-null in the
			// branches below.
			if (l_cacheEntry != m_first) {
				// move object to first in list...
				// 3 things can happen:
				// 1.  Object is in middle of list
				// 2.  Object is at end of list
				if (l_cacheEntry == m_last) {
					// object is at end of list
					l_cacheEntry.m_prev.m_next = null;
					m_last = l_cacheEntry.m_prev;
				} else {
					// object is in middle
					l_cacheEntry.m_next.m_prev = l_cacheEntry.m_prev;
					l_cacheEntry.m_prev.m_next = l_cacheEntry.m_next;
				}
				// move it on to the front
				m_first.m_prev = l_cacheEntry;
				l_cacheEntry.m_next = m_first;
				l_cacheEntry.m_prev = null;
				m_first = l_cacheEntry;
			}
		}
		return l_cacheEntry;
    }

	/**
	 *  Find out how large the cache is.
	 *  @return The number of objects in the cache.
	 */
	public int size() {
		return m_currentSize;
	}

	/**
	 *  Find out the size of the underlying hash table.
	 *  @return The size of the underlying hash table, intended for diagnostic use.
	 */
	public int hashTableSize() {
		return m_cacheHash.size();
	}

	/**
	 *  Return the object at the front of the cache.
	 *  @return The object at the front of the cache, or null if the cache is empty.
	 */
	public synchronized Object getFirstObject() {
		return m_first == null ? null : m_first.m_o;
	}

	/**
	 *  Return the object at the back of the cache.
	 *  @return The object at the back of the cache, or null if the cache is empty.
	 */
	public synchronized Object getLastObject() {
		return m_last == null ? null : m_last.m_o;
	}

	/**
	 *  Return the key of the object that's at the front of the cache.
	 *  @return The key of the object at the front of the cache, or null if the cache is empty.
	 */
	public synchronized Object getFirstKey() {
		// Null is also returned when the front key itself is null, since HashMap accepts a null
		// key.
		return m_first == null ? null : m_first.m_key;
	}

	/**
	 *  Return the key of the object that's at the end of the cache.
	 *  @return The key of the object at the end of the cache, or null if the cache is empty.
	 */
	public synchronized Object getLastKey() {
		return m_last == null ? null : m_last.m_key;
	}

	/**
	 *  Add an object to the cache.
	 *  @param p_key  The key value to use to identify the object in the cache.
	 *  @param p_object  The object.
	 *  @return the cache entry for p_key, either the existing one or the newly added one.
	 */
	public synchronized LRUCacheEntry add(Object p_key, Object p_object) throws InternalException {
		// If the object is already in the cache, findLRUCacheEntry() moves it
		// to the front of the cache list and the existing entry is returned.
		// If the object is not in the cache, then a new entry is added.
		LRUCacheEntry l_cacheEntry = findLRUCacheEntry(p_key);
		// p_object is ignored when the key is already present; the returned entry keeps its
		// original object.
		if (l_cacheEntry == null) {
			l_cacheEntry = new LRUCacheEntry();
			l_cacheEntry.m_o = p_object;
			l_cacheEntry.m_key = p_key;

			// The new entry is linked in first so that discarding m_last evicts the oldest one.
			// With a limit of 0, the new entry itself is evicted, yet it is still returned.
			if (m_currentSize >= m_cacheSize) {
				// Add the entry then discard the last object.
				internalAdd(l_cacheEntry);
				discard(m_last);
			} else {
				// Less than max currently. Just add the entry.
				internalAdd(l_cacheEntry);
			}
		}
		return l_cacheEntry;
	}

	/**
	 *  Add a cache entry to the cache.
	 *  @param p_cacheEntry  The entry to add.
	 *  @throws InternalException
	 */
	public synchronized void add(LRUCacheEntry p_cacheEntry) throws InternalException {
		// If the object is already in the cache, findLRUCacheEntry() moves it
		// to the front of the cache list and nothing is added.
		if (findLRUCacheEntry(p_cacheEntry.m_key) != null) {
			return;
		}

		// p_cacheEntry is linked through its own m_prev and m_next, so it must not belong to
		// another cache.
		if (m_currentSize >= m_cacheSize) {
			// Add the entry then discard the last object.
			internalAdd(p_cacheEntry);
			discard(m_last);
		} else {
			// Less than max currently. Just add the entry.
			internalAdd(p_cacheEntry);
		}
	}

	/**
	 *  Removes an object from the cache.  If the object is not in the cache, then this method has no effect.
	 *  @param  p_key  The key of the object to remove.
	 *  @return  The object that was removed, if any.  Note that the caller can never be sure that the object
	 *           was ever in the cache.
	 */
	public synchronized LRUCacheEntry remove(Object p_key) throws InternalException {
		LRUCacheEntry l_cacheEntry = (LRUCacheEntry) m_cacheHash.get(p_key);
		if (l_cacheEntry == null) {
			return null;
		}
		internalRemove(l_cacheEntry);
		return l_cacheEntry;
	}

	/**
	 *  This method is called automatically by public add(), when there is not enough room for the new object.
	 *  This method can be overriden by sub-classes if it is required to do something other than completely
	 *  remove the entry from the cache when it is full.  For example, a buffered random access file cache needs
	 *  to make sure all data is flushed to disk and the file descriptor(s) are closed before completely removing
	 *  the object.  The default implementation removes the entry from the cache completely.
	 *  @param p_entry   The cache entry to discard.
	 */
	protected synchronized void discard(LRUCacheEntry p_entry) throws InternalException {
		// Runs under the cache lock when called from add(). An override that skips super.discard
		// keeps the entry, leaving size one above the limit per add.
		internalRemove(p_entry);
	}

	private void internalAdd(LRUCacheEntry p_entry) {
		if (m_first == null) {
			m_first = p_entry;
			m_last = p_entry;
		} else {
			// not first
			p_entry.m_prev = null;
			p_entry.m_next = m_first;
			m_first.m_prev = p_entry;
			m_first = p_entry;
		}
		m_cacheHash.put(p_entry.m_key, p_entry);
		m_currentSize++;
	}

	/**
	 * p_entry must currently be linked in this cache; its neighbours are found through its own
	 * links, not looked up.
	 */
	private void internalRemove(LRUCacheEntry p_entry) throws InternalException {
		if (p_entry == m_last) {
			// remove from 'last' end
			// 1
			// 2+
			if (p_entry == m_first) {
				// one only
				m_first = null;
				m_last = null;
			} else {
				// more than one
				p_entry.m_prev.m_next = null;
				m_last = p_entry.m_prev;
			}
		} else if (p_entry == m_first) {
			p_entry.m_next.m_prev = null;
			m_first = p_entry.m_next;
		} else {
			// in the middle
			p_entry.m_next.m_prev = p_entry.m_prev;
			p_entry.m_prev.m_next = p_entry.m_next;
		}

		m_cacheHash.remove(p_entry.m_key);
		m_currentSize--;
	}

	// member variables
	private int m_cacheSize;
	private int m_currentSize = 0;		// number of objects in the cache
	private HashMap m_cacheHash;		// hash for direct access by key
	/**
	 * Invariant: both ends are null only when the cache is empty; the list, m_cacheHash and
	 * m_currentSize track the same entries.
	 */
	private LRUCacheEntry m_first;	// first object in the cache, most current
	private LRUCacheEntry m_last; 	// last object in the cache, least current


	final static private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LRU/LRUCache.java,v 42.0 2003/12/05 01:58:37 devuser Exp $");

}
