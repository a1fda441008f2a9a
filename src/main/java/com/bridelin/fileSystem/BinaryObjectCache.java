/*
 * Holds blob contents in memory, keyed by integer blob ID, in an LRU cache bounded by a total byte
 * budget. The single instance is built lazily. Its budget is the current server group's file cache
 * size in megabytes, converted to bytes, and it registers itself with the keep-alive thread. add
 * reserves room for a new entry by evicting unused entries from the least recently used end. find
 * hands entries back and drops any marked errored. reload discards the instance and resets
 * counters, so the next call rebuilds it from current settings.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.KeepAliveThread;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.LRU.IntLRUCache;

public class BinaryObjectCache
{
    /**
     * An errored entry is removed and its size released so a later add can recreate it, and the
     * caller sees a miss (null).
     */
    public static synchronized BinaryObjectCacheEntry find(int p_blobID) throws InternalException
    {
        BinaryObjectCache l_instance = BinaryObjectCache.getInstance();
        BinaryObjectCacheEntry l_rev = (BinaryObjectCacheEntry) l_instance.m_revisions.find(p_blobID);
        if (l_rev != null)
        {
            if (l_rev.isErrored())
            {
                l_instance.m_revisions.remove(p_blobID);
                l_instance.m_currentSize -= l_rev.getSize();
                return null;
            }
        }
        return l_rev;
    }

    public static synchronized BinaryObjectCacheEntry add(int p_blobID, long p_size) throws InternalException
    {
        BinaryObjectCache l_instance = BinaryObjectCache.getInstance();
        // Null is returned both when the ID is already cached and when there is no room, so
        // callers cannot tell these apart from the result alone.
        if (l_instance.m_revisions.find(p_blobID) != null) //Ensure we don't have the entry in Cache
        {
            return null;
        }
        if (p_size > (l_instance.m_maxSize - l_instance.m_currentSize))
        {
            l_instance.clearThisSpaceInCache(p_size);
        }
        // The comparison is strict: with a 100-byte budget and 40 used, a 60-byte entry is not
        // added.
        if (p_size < (l_instance.m_maxSize - l_instance.m_currentSize))
        {
            BinaryObjectCacheEntry l_newRev = new BinaryObjectCacheEntry(p_size);
            l_instance.m_revisions.add(p_blobID, l_newRev);
            l_instance.m_currentSize += p_size;
            return l_newRev;
        }
        return null;
    }

    public static synchronized long getCacheSize()
    {
        return BinaryObjectCache.getInstance().m_currentSize;
    }

    public static synchronized int getNumCachedFiles()
    {
        return BinaryObjectCache.getInstance().m_revisions.size();
    }

    public static synchronized int getCacheHashSize()
    {
        return BinaryObjectCache.getInstance().m_revisions.hashTableSize();
    }

    /**
     * These counters are public static fields and are read here without synchronization.
     */
    public static int getCacheHits()
    {
        return m_cacheHits;
    }

    public static int getCacheMisses()
    {
        return m_cacheMisses;
    }

    public static int getCacheFullMisses()
    {
        return m_cacheFullMisses;
    }

    /**
     * Only drops the reference; the next getInstance builds a new cache with an empty LRU and a
     * freshly read size.
     */
    public synchronized static void reload()
    {
        m_cacheHits = 0;
        m_cacheMisses = 0;
        m_cacheFullMisses = 0;
        m_singleton = null;
    }

    private BinaryObjectCache()
    {
        ServerGroup l_sg = ServerGroup.getCurrentServerGroup();
        // A configured size of 64 becomes 64 * 1024 * 1024 = 67108864 bytes after the two
        // multiplications below.
        m_maxSize = new Long(l_sg.getFileCacheSize()).longValue();
        // configured size is scaled by 1024 * 1024
        m_maxSize *= 1024;
        m_maxSize *= 1024;
        // Registers the instance with the keep-alive thread so that it holds a reference to the
        // cache.
        KeepAliveThread.getInstance().addObject("BinaryObjectCache", this); //Keep the cache alive
    }

    /**
     * Evicts from the least recently used end until the new size fits, stopping early when the
     * cache is empty or the oldest entry is in use; add then re-checks the space.
     */
    private void clearThisSpaceInCache(long p_size) throws InternalException
    {
        while (p_size + m_currentSize > m_maxSize)
        {
            BinaryObjectCacheEntry l_lastEntry = (BinaryObjectCacheEntry) m_revisions.getLastObject();
            if (l_lastEntry == null)
            {
                return; //Cache is empty
            }
            // Holding the entry's lock means setUsing and setFinished, which lock the same entry,
            // cannot run between the in-use check and the removal.
            synchronized (l_lastEntry)
            {
                if (l_lastEntry.isUsed())
                {
                    return; //Least recently used entry is in use, can't clear more space
                }
                m_revisions.remove(m_revisions.getLastKey()); //Remove least recently used file from cache
                m_currentSize -= l_lastEntry.getSize(); //Change current size accordingly
            }
        }
    }

    private long m_currentSize = 0;
    /**
     * This default is always replaced by the server group value in the constructor.
     */
    private long m_maxSize = Integer.parseInt(com.bridelin.storageServer.admin.ParameterData.getDefaultValue(com.bridelin.storageServer.api.Parameters.FILE_CACHE_SIZE));

    private IntLRUCache m_revisions = new IntLRUCache();

    public static int m_cacheHits = 0;
    public static int m_cacheMisses = 0;
    public static int m_cacheFullMisses = 0;

    /**
     * Reads the field without a lock and falls back to newInstance, which re-checks under the
     * class lock so only one instance is created.
     */
    private static BinaryObjectCache getInstance()
    {
        BinaryObjectCache l_instance = m_singleton;
        if (l_instance == null)
        {
            l_instance = BinaryObjectCache.newInstance();
        }
        return l_instance;
    }

    private synchronized static BinaryObjectCache newInstance()
    {
        if (BinaryObjectCache.m_singleton == null)
        {
            BinaryObjectCache.m_singleton = new BinaryObjectCache();
        }
        return BinaryObjectCache.m_singleton;
    }

    private static BinaryObjectCache m_singleton;
    private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/BinaryObjectCache.java,v 42.0 2003/12/05 01:58:17 devuser3 Exp $");

}
