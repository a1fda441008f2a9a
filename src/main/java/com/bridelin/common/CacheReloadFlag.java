/*
 * Tracks one cache's reload-needed mark inside a CacheReloadFlagSet and keeps the set's count of
 * pending reloads in step with that mark. setReloadIsNeeded marks the cache, and reloadIfNeeded
 * clears the mark and reloads the cache. Both change the flag and the count while locked on the
 * owning set.
 */
package com.bridelin.common;

/**
    \see CacheReloadFlagSet

*/

public class CacheReloadFlag
{
    private CacheReloadFlagSet m_flagSet;
    private ReloadableCache m_cache;

    public String toString()
    {
        return new StringBuffer().append(m_cache).append("=").append(m_reload).toString();
    }


    protected CacheReloadFlag(CacheReloadFlagSet p_flagSet, ReloadableCache p_cache)
    {
        m_flagSet = p_flagSet;
        m_cache = p_cache;
    }
        
    
    protected ReloadableCache getReloadableCache()
    {
        return m_cache;
    }


    /**
        @return Has the cache associated with this reload flag been marked as needs
           reload and not been reloaded?
    */

    protected boolean isReloadNeeded()
    {
        return m_reload;
    }


    protected void reloadIfNeeded()
    {
        if (m_reload)
        {
            // The unlocked read of the volatile flag skips locking when nothing is pending. The
            // second check under the lock lets only one racing caller clear the flag and decrement
            // the count.
            synchronized(m_flagSet)
            {
                if (m_reload)
                {
                    m_reload = false;
                    m_flagSet.decrReloadNeededCount();
                    // The reload runs while the set's lock is held, so marking or reloading any
                    // other flag of the same set waits for it.
                    m_cache.reload();
                }
            }
        }
    }


    protected void setReloadIsNeeded()
    {
        synchronized(m_flagSet)
        {
            // Only a change from false to true is counted, so marking the same cache twice adds
            // one, not two.
            if (!m_reload)
            {
                m_reload = true;
                m_flagSet.incrReloadNeededCount();
            }
        }
    }


    private volatile boolean m_reload = false;
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/CacheReloadFlag.java,v 42.1 2004/02/19 18:30:52 asmith Exp $");
}
