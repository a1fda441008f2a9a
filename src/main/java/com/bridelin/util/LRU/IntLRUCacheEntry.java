package com.bridelin.util.LRU;

import com.bridelin.common.api.ClassVersionCache;

/**
 *  An integer based LRUCacheEntry
 *
 *
 */
public class IntLRUCacheEntry {

	protected Object m_o;  // the object for this cache entry
	protected int m_key;	// the key
	/**
	 * m_next points toward the least recent end (m_last) and m_prev toward m_first; both are
	 * rewritten by the cache holding the entry.
	 */
	protected IntLRUCacheEntry m_next;	// next in list
	protected IntLRUCacheEntry m_prev; // previous in list

	/**
	 *  The key for this cache entry.
	 */
	public int getKey() {
		return m_key;
	}

	/**
	 *  The object for this cache entry.
	 */
	public Object getObject() {
		return m_o;
	}


	final static private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LRU/IntLRUCacheEntry.java,v 42.0 2003/12/05 01:58:37 devuser Exp $");

}
