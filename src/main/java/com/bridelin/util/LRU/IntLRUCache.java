package com.bridelin.util.LRU;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.IntHashMap;

/**
 *  A simple LRU cache
 *
 *
 */
public class IntLRUCache {

	/**
	 *  Create a LRUCache, default size is unlimited
	 */
	public IntLRUCache() {
		// Integer.MAX_VALUE marks an unlimited cache; the size check in add() then in practice
		// never evicts.
		this(Integer.MAX_VALUE);
	}

	/**
	 *  Create a LRUCache
	 *  @param p_cacheSize  The maximum number of objects in the LRUCache
	 */
	public IntLRUCache(int p_cacheSize) {
		m_cacheSize = p_cacheSize;
		// The unlimited case takes the default capacity because doubling MAX_VALUE overflows int.
		// Otherwise capacity is twice the limit, e.g. a limit of 100 gives 200.
		if (p_cacheSize == Integer.MAX_VALUE) {
			m_cacheHash = new IntHashMap();
		} else {
			m_cacheHash = new IntHashMap(p_cacheSize*2);
		}
	}

	/**
	 *  Find an object in the cache, making it "most recently accessed"
	 *  @param p_key  The key to find.
	 *  @return  The object identified by p_key, or null if not found.
	 */
	public synchronized Object find(int p_key) {
		IntLRUCacheEntry l_cacheEntry = (IntLRUCacheEntry) m_cacheHash.get(p_key);
		if (l_cacheEntry == null) {
			return null;
		}
		// An entry that is not first means at least two entries, so m_prev is non-null in both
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
		return l_cacheEntry.m_o;
    }

	/**
	 *  To find out how large the cache is.
	 *  @return The number of objects in the cache.
	 */
	public int size() {
		return m_currentSize;
	}

	/**
	 *  To find out the size of the underlying hash table.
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
	 *  @return The key of the object at the front of the cache, or Integer.MIN_VALUE if the cache is empty.
	 */
	public synchronized int getFirstKey() {
		// A stored key of Integer.MIN_VALUE looks the same as an empty cache; check size() to tell
		// them apart.
		return m_first == null ? Integer.MIN_VALUE : m_first.m_key;
	}

	/**
	 *  Return the key of the object that's at the end of the cache.
	 *  @return The key of the object at the end of the cache, or Integer.MIN_VALUE if the cache is empty.
	 */
	public synchronized int getLastKey() {
		return m_last == null ? Integer.MIN_VALUE : m_last.m_key;
	}

	/**
	 *  Add an object to the cache.
	 *  @param p_key  The key value to use to identify the object in the cache.
	 *  @param p_object  The object.
	 */
	public synchronized void add(int p_key, Object p_object) throws InternalException {
		// If the object is already in the cache, find() moves it
		// to the front of the cache list and nothing is added.
		if (m_cacheHash.get(p_key) != null) {
			find(p_key);
			// When the key is already present, p_object does not replace the stored object.
			return;
		}

		IntLRUCacheEntry l_cacheEntry = new IntLRUCacheEntry();
		l_cacheEntry.m_o = p_object;
		l_cacheEntry.m_key = p_key;


		// The entry is added before discarding, so the new entry, now first, is not the one
		// evicted unless it is alone. With a limit of 0, nothing is kept.
		if (m_currentSize >= m_cacheSize) {
			// Add the entry then discard the last object.
			internalAdd(l_cacheEntry);
			discard(m_last);
		} else {
			// Less than max currently. Just add the entry.
			internalAdd(l_cacheEntry);
		}
	}

	/**
	 *  Add a cache entry to the cache.
	 *  @param p_cacheEntry  The entry to add.
	 *  @throws InternalException
	 */
	public synchronized void add(IntLRUCacheEntry p_cacheEntry) throws InternalException {
		// If the object is already in the cache, find() moves it
		// to the front of the cache list and nothing is added.
		if (m_cacheHash.get(p_cacheEntry.m_key) != null) {
			find(p_cacheEntry.m_key);
			return;
		}


		// The entry's own m_prev and m_next serve as the list links, so one entry object can sit
		// in only one cache at a time.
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
	public synchronized IntLRUCacheEntry remove(int p_key) throws InternalException {
		IntLRUCacheEntry l_cacheEntry = (IntLRUCacheEntry) m_cacheHash.get(p_key);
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
	protected void discard(IntLRUCacheEntry p_entry) throws InternalException {
		// Called only from synchronized add, so it runs under the cache lock. An override that
		// does not call super.discard leaves the entry in both list and hash, so the size stays
		// one above the limit after each add.
		internalRemove(p_entry);
	}

	private void internalAdd(IntLRUCacheEntry p_entry) {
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
	 * p_entry must currently be in this cache; its neighbours are reached through its own m_prev
	 * and m_next, not looked up.
	 */
	private void internalRemove(IntLRUCacheEntry p_entry) throws InternalException {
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
	private IntHashMap m_cacheHash;		// hash for direct access by key
	/**
	 * Invariant: m_first and m_last are both null exactly when the cache is empty; the list, the
	 * hash and m_currentSize hold the same entries.
	 */
	private IntLRUCacheEntry m_first;	// first object in the cache, most current
	private IntLRUCacheEntry m_last; 	// last object in the cache, least current


	final static private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LRU/IntLRUCache.java,v 42.0 2003/12/05 01:58:37 devuser Exp $");

}
