/*
 * Builds one reload flag per registered reloadable cache, keyed by the cache's property name, and
 * counts how many flags are currently marked. The flags call incrReloadNeededCount and
 * decrReloadNeededCount while synchronized on this set, so isReloadNeeded reports whether any
 * cache still waits for a reload. Callers either look a flag up by its cache or walk the whole
 * array.
 */
package com.bridelin.common;

import java.util.Hashtable;
import java.util.Vector;

/** A container class that associates each ReloadableCache object with a reload flag.
 */

public class CacheReloadFlagSet
{
    public CacheReloadFlagSet()
    {
        ReloadableCache[] l_reloadableCaches = ReloadableCache.getReloadableCaches();
        Vector l_cacheReloadFlags = new Vector();
        for(int i=0; i<l_reloadableCaches.length; i++)
        {
            ReloadableCache l_reloadableCache = l_reloadableCaches[i];
            String l_key = l_reloadableCache.getPropertyName();
            CacheReloadFlag l_cacheReloadFlag = new CacheReloadFlag(this, l_reloadableCache);
            // Two caches with the same property name would share one map entry, with the later
            // flag replacing the earlier one, while the array still holds both flags.
            m_cacheReloadFlagsMap.put(l_key, l_cacheReloadFlag);
            l_cacheReloadFlags.add(l_cacheReloadFlag);
        }
        // The array keeps the order returned by getReloadableCaches. toString and callers of
        // getCacheReloadFlags see the flags in that order.
        m_cacheReloadFlags = (CacheReloadFlag[])l_cacheReloadFlags.toArray(new CacheReloadFlag[0]);
        m_reloadCount = 0;
    }


    public boolean isReloadNeeded()
    {
        return m_reloadCount>0;
    }


    public String toString()
    {
        // Joins each flag's string with commas inside brackets: two flags x and y give "[x,y]".
        String l_string = "[";
        for(int i=0; i<m_cacheReloadFlags.length; i++)
        {
            if (i!=0)
            {
                l_string = new StringBuffer().append(l_string).append(",").toString();
            }
            l_string = new StringBuffer().append(l_string).append(m_cacheReloadFlags[i]).toString();
        }
        l_string = new StringBuffer().append(l_string).append("]").toString();
        return l_string;
    }


    protected CacheReloadFlag getCacheReloadFlag(ReloadableCache p_reloadableCache)
    {
        String l_key = p_reloadableCache.getPropertyName();
        // Returns null for a cache that was not registered when this set was built.
        return (CacheReloadFlag)m_cacheReloadFlagsMap.get(l_key);
    }


    protected CacheReloadFlag[] getCacheReloadFlags()
    {
        // Returns the internal array itself, so every caller shares the same array.
        return m_cacheReloadFlags;
    }


    /**
     * Called only by CacheReloadFlag while it holds this set's monitor. The field is volatile, but
     * -= is not atomic, so the lock keeps the count exact.
     */
    protected void decrReloadNeededCount()
    {
        m_reloadCount -= 1;
    }
    

    protected void incrReloadNeededCount()
    {
        m_reloadCount += 1;
    }


    protected void reloadIfNeeded(ReloadableCache p_reloadableCache)
    {
        CacheReloadFlag l_cacheReloadFlag = getCacheReloadFlag(p_reloadableCache);
        // For an unregistered cache, the lookup yields null and this call throws
        // NullPointerException.
        l_cacheReloadFlag.reloadIfNeeded();
    }


    private Hashtable m_cacheReloadFlagsMap = new Hashtable();
    private CacheReloadFlag[] m_cacheReloadFlags = null;
    private volatile int m_reloadCount;
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/CacheReloadFlagSet.java,v 42.1 2004/02/19 18:30:52 asmith Exp $");
}
