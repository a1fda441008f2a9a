package com.bridelin.util.LRU;

import com.bridelin.common.api.ClassVersionCache;

/**
 *  An LRUCacheEntry.
 *  
 *  
 */
public class LRUCacheEntry {

	protected Object m_o;  // the object for this cache entry
	/**
	 * The key is used as a HashMap key, so its equals and hashCode must not change while the entry
	 * is cached.
	 */
	protected Object m_key;	// the key
	protected LRUCacheEntry m_next;	// next in list
	protected LRUCacheEntry m_prev; // previous in list

	/**
	 *  The key for this cache entry.
	 */
	public Object getKey() {
		return m_key;
	}

	/**
	 *  The object for this cache entry.
	 */
	public Object getObject() {
		return m_o;
	}


	final static private String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/LRU/LRUCacheEntry.java,v 42.0 2003/12/05 01:58:37 devuser Exp $");

}
