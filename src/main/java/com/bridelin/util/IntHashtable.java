/*
 * Makes the IntHashMap lookups and updates mutually exclusive by synchronizing each one on the
 * instance before delegating to the superclass. size, isEmpty, keys and elements are inherited
 * unchanged.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

public class IntHashtable extends IntHashMap
	{
	public IntHashtable(int p_initialCapacity, float p_loadFactor)
		{
		super(p_initialCapacity, p_loadFactor);
		}

	public IntHashtable(int p_initialCapacity)
		{
		super(p_initialCapacity);
		}

	/**
	 * Calls the superclass constructor implicitly, giving capacity 11 and load factor 0.75.
	 */
	public IntHashtable()
		{
		}

	public boolean containsValue(Object p_value)
		{
		synchronized(this)
			{
			return super.containsValue(p_value);
			}
		}

	public boolean containsKey(int p_key)
		{
		synchronized(this)
			{
			return super.containsKey(p_key);
			}
		}

	public Object get(int p_key)
		{
		synchronized(this)
			{
			return super.get(p_key);
			}
		}

	public Object put(int p_key, Object p_value)
		{
		synchronized(this)
			{
			return super.put(p_key, p_value);
			}
		}

	public Object remove(int p_key)
		{
		synchronized(this)
			{
			return super.remove(p_key);
			}
		}

	public void clear()
		{
		synchronized(this)
			{
			super.clear();
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/IntHashtable.java,v 42.0 2003/12/05 01:58:36 devuser Exp $");
	}
