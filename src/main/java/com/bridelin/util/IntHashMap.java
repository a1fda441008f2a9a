/*
 * A hash table that maps primitive int keys to Object values, with entries chained in buckets.
 * Every lookup, insert and removal picks a bucket with (key & 0x7FFFFFFF) % table length and walks
 * that chain. put grows the table through rehash once the count reaches the threshold. m_modCount
 * counts structural changes; each enumeration records it when created and its nextElement throws
 * if the map has changed since. The methods here take no lock.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IntHashMap 
	{
	/**
	 * Rejects a negative capacity and a load factor that is zero, negative or NaN. A capacity of 0
	 * becomes 1, so the modulo in every lookup never divides by zero.
	 */
	public IntHashMap(int p_initialCapacity, float p_loadFactor)
		{
		if (p_initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Initial Capacity: "+p_initialCapacity);
		if (p_loadFactor <= 0 || Float.isNaN(p_loadFactor))
			throw new IllegalArgumentException("Illegal Load factor: "+p_loadFactor);

		if (p_initialCapacity==0)
			p_initialCapacity = 1;
		m_loadFactor = p_loadFactor;
		m_table = new Entry[p_initialCapacity];
		// The threshold is truncated: 11 * 0.75 = 8.25 gives 8. With capacity 1 it becomes 0, so
		// the first put grows the table to 3.
		m_threshold = (int)(p_initialCapacity * p_loadFactor);
		}
	
	public IntHashMap(int p_initialCapacity)
		{
		this(p_initialCapacity, 0.75f);
		}

	public IntHashMap()
		{
		this(11, 0.75f);
		}

	public int size()
		{
		return m_count;
		}

	public boolean isEmpty()
		{
		return m_count == 0;
		}

	/**
	 * Scans every bucket and chain, so the cost grows with capacity as well as size. A null value
	 * is matched with == because equals cannot be called on null.
	 */
	public boolean containsValue(Object p_value)
		{
		Entry[] l_tab = m_table;

		if (p_value == null)
			{
			for (int i = l_tab.length ; i-- > 0 ;)
				{
				for (Entry e = l_tab[i] ; e != null ; e = e.m_next)
					if (e.m_value == null)
						return true;
				}
			}
		else
			{
			for (int i = l_tab.length ; i-- > 0 ;)
				{
				for (Entry e = l_tab[i] ; e != null ; e = e.m_next)
					if (p_value.equals(e.m_value))
						return true;
				}
			}
		return false;
		}

	public boolean containsKey(int p_key)
		{
		Entry[] l_tab = m_table;
		// Masking the sign bit keeps the remainder non-negative. Key -5 becomes 2147483643, and
		// 2147483643 % 11 = 8.
		int l_index = (p_key&0x7FFFFFFF)%l_tab.length;

		for (Entry e = l_tab[l_index] ; e != null ; e = e.m_next)
			{
			if (e.m_key == p_key)
				return true;
			}
		return false;
		}

	public Object get(int p_key)
		{
		Entry[] l_tab = m_table;
		int l_index = (p_key&0x7FFFFFFF)%l_tab.length;

		for (Entry e = l_tab[l_index] ; e!=null ; e = e.m_next)
			{
			if (p_key == e.m_key)
			 	return e.m_value;
			}
		return null;
		}

	/**
	 * For an existing key the value is replaced in place, the old value is returned and m_modCount
	 * is left alone. A new key returns null, which cannot be told apart from an old value of null.
	 */
	public Object put(int p_key, Object p_value)
		{
		Entry[] l_tab = m_table;
		int l_hash = 0;
		int l_index = 0;

		l_index = (p_key&0x7FFFFFFF) % l_tab.length;

		for (Entry e = l_tab[l_index] ; e!=null ; e = e.m_next)
			{
			if (p_key == e.m_key)
				{
				Object l_old = e.m_value;
				e.m_value = p_value;
				return l_old;
				}
			}

		m_modCount++;
		// The check runs before inserting. With the defaults, the ninth distinct key (count 8,
		// threshold 8) grows the table, and the index must then be recomputed against the new
		// length.
		if (m_count >= m_threshold)
			{
			rehash();

			l_tab = m_table;
			l_index = (p_key&0x7FFFFFFF) % l_tab.length;
			}

		// New entries are pushed onto the head of the bucket's chain.
		Entry e = new Entry(p_key, p_value, l_tab[l_index]);
		l_tab[l_index] = e;
		m_count++;
		return null;
		}

	public Object remove(int p_key)
		{
		Entry[] l_tab = m_table;
		int l_index = (p_key&0x7FFFFFFF)%l_tab.length;

		// l_prev trails e so that a middle or tail entry can be unlinked; when there is no
		// predecessor, the bucket slot itself is moved past the entry.
		for (Entry e = l_tab[l_index], l_prev = null ; e != null ; l_prev=e, e = e.m_next)
			{
			if (p_key == e.m_key)
				{
				m_modCount++;
				if (l_prev != null)
					l_prev.m_next = e.m_next;
				else
					l_tab[l_index] = e.m_next;

				m_count--;
				Object l_oldValue = e.m_value;
				// The detached entry stops referencing the value.
				e.m_value = null;
				return l_oldValue;
				}
			}
		return null;
		}

	public void clear()
		{
		// Empties every slot but keeps the current capacity and threshold.
		Entry[] l_tab = m_table;
		m_modCount++;
		for (int l_index = l_tab.length; --l_index >= 0; )
			l_tab[l_index] = null;
		m_count = 0;
		}

	public Enumeration elements()
		{
		return new HashValueEnumeration();
		}

	/**
	 * Walks the buckets from the highest index down, and each chain from head to tail. entry and
	 * index hold the position between calls.
	 */
	private class HashValueEnumeration implements Enumeration
		{
		Entry[] table = m_table;
		int index = table.length;
		Entry entry = null;
		Entry lastReturned = null;
		private int expectedModCount = m_modCount;
	
		HashValueEnumeration()
			{
			}
	
		/**
		 * Advances to the next non-empty bucket and stores that position, so nextElement resumes
		 * from it. Returns false whenever the map is empty.
		 */
		public boolean hasMoreElements()
			{
			if (m_count == 0)
				return false;

			Entry e = entry; 
			int i = index; 
			Entry[] t = table;
			/* Use locals for faster loop iteration */
			while (e == null && i > 0)
				e = t[--i];
			entry = e;
			index = i;
			return e != null;
			}

		public Object nextElement()
			{
			// Compares against the count captured at creation. Adding a key, removing, clearing or
			// rehashing since then throws; replacing an existing key's value does not.
			if (m_modCount != expectedModCount)
				throw new ConcurrentModificationException();

			if (m_count == 0)
				throw new NoSuchElementException();

			Entry et = entry; 
			int i = index; 
			Entry[] t = table;

			/* Use locals for faster loop iteration */
			while (et == null && i > 0)
				et = t[--i];
	
			entry = et; 
			index = i;

			if (et != null)
				{
				Entry e = lastReturned = entry; 
				entry = e.m_next; 
				return e.m_value; 
				}

			throw new NoSuchElementException();
			}
		}

	public IntEnumeration keys()
		{
		return new HashKeyEnumeration();
		}

	/**
	 * Uses the same traversal as the value enumeration but yields the int keys.
	 */
	private class HashKeyEnumeration implements IntEnumeration
		{
		Entry[] table = m_table;
		int index = table.length;
		Entry entry = null;
		Entry lastReturned = null;
		private int expectedModCount = m_modCount;
	
		HashKeyEnumeration()
			{
			}
	
		public boolean hasMoreElements()
			{
			if (m_count == 0)
				return false;

			Entry e = entry;
			int i = index; 
			Entry[] t = table;

			/* Use locals for faster loop iteration */
			while (e == null && i > 0)
				e = t[--i];
			entry = e;
			index = i;
			return e != null;
			}
	
		public int nextElement()
			{
			if (m_modCount != expectedModCount)
				throw new ConcurrentModificationException();

			if (m_count == 0)
				throw new NoSuchElementException();	
			Entry et = entry; 
			int i = index; 
			Entry[] t = table;
			/* Use locals for faster loop iteration */
			while (et == null && i > 0)
				et = t[--i];
	
			entry = et; 
			index = i;
			if (et != null)
				{
				Entry e = lastReturned = entry;
				entry = e.m_next;
				return e.m_key;
				}

			throw new NoSuchElementException();
			}
		}

	private static class Entry implements Cloneable
		{
		int m_key;
		Object m_value;
		Entry m_next;

		Entry(int p_key, Object p_value, Entry p_next)
			{
			m_key = p_key;
			m_value = p_value;
			m_next = p_next;
			}

		protected Object clone()
			{
			// Copies the whole chain recursively; the values themselves are shared.
			return new Entry(m_key, m_value, (m_next==null ? null : (Entry)m_next.clone()));
			}

		public int getKey()
			{
			return m_key;
			}

		public Object getValue()
			{
			return m_value;
			}

		public Object setValue(Object p_value)
			{
			Object l_oldValue = m_value;
			m_value = p_value;
			return l_oldValue;
			}

		public boolean equals(Object p_o)
			{
			if (!(p_o instanceof Entry))
				return false;
			Entry l_e = (Entry)p_o;

			// Matches when the keys are equal and the values are both null or equal. hashCode
			// returns the key, which is consistent with this.
			return m_key == l_e.getKey() && (m_value==null ? l_e.getValue()==null : m_value.equals(l_e.getValue()));
			}

		public int hashCode()
			{
			return m_key;
			}

		public String toString()
			{
			return m_key+"="+m_value;
			}
		}

	/**
	 * Bucket array, never of length 0. Slot i holds the chain of keys whose masked value mod
	 * length is i.
	 */
	private Entry[] m_table;
	private int m_count;
	/**
	 * The count at which the next new key triggers rehash.
	 */
	private int m_threshold;
	private float m_loadFactor;
	private int m_modCount = 0;

	private void rehash()
		{
		int l_oldCapacity = m_table.length;
		Entry[] l_oldMap = m_table;

		// Capacity grows to 2n+1: 11 becomes 23, and the new threshold is (int)(23 * 0.75) = 17.
		int l_newCapacity = l_oldCapacity * 2 + 1;
		Entry[] l_newMap = new Entry[l_newCapacity];

		m_modCount++;
		m_threshold = (int)(l_newCapacity * m_loadFactor);
		// The table is swapped before relinking. The existing entries are moved, not copied, and
		// their order within a bucket can reverse.
		m_table = l_newMap;

		for (int l_i = l_oldCapacity ; l_i-- > 0 ;)
			{
			for (Entry l_old = l_oldMap[l_i] ; l_old != null ; )
				{
				Entry e = l_old;
				l_old = l_old.m_next;

				int l_index = (e.m_key&0x7FFFFFFF) % l_newCapacity;
				e.m_next = l_newMap[l_index];
				l_newMap[l_index] = e;
				}
			}
		}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/IntHashMap.java,v 42.0 2003/12/05 01:58:36 devuser Exp $");
	}
