/*
 * Keeps three size-bounded LRU caches in one lazily created shared instance: principals keyed by
 * principal ID, directory-service users keyed by session ID, and group digest strings keyed by
 * principal ID. Callers obtain the instance through getLdapCaches, then look up, add or remove
 * entries. Every instance method is synchronized on that instance, so the caches are used by one
 * thread at a time. Each cache is built by its private getter on first use. Add and remove
 * failures of the caught exception types are logged rather than rethrown. reload drops the
 * instance and also resets DomainImpl and LdapServerUtil.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.XSSLog;

/**
 * Singleton holding the caches needed for LDAP.
 */
public class LdapCaches {    

    /**
     * Class-level synchronization means concurrent first callers still end up sharing a single
     * instance.
     */
    public static synchronized LdapCaches getLdapCaches() {
        if(m_instance == null)
            m_instance = new LdapCaches();

        return m_instance;
    }

    public synchronized Principal getPrincipalFromCache(String p_principalID) {
        Principal l_principal = null;

        // The key is a new String copy of the ID, so a null ID throws NullPointerException here.
        Object l_key = new String(p_principalID);
        l_principal = (Principal)getPrincipalCache().find(l_key);

        return l_principal;
    }

    /**
     * Any BridelinException from getPrincipalID() or the add is logged and swallowed, so a failed
     * add leaves the principal uncached without reaching the caller.
     */
    public synchronized void addPrincipalToCache(Principal p_principal) {
        try {
            Object l_key = new String(p_principal.getPrincipalID());

            getPrincipalCache().add(l_key, p_principal); 
        } catch(BridelinException p_xe) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:77", p_xe);
        }
    }

    public synchronized void removePrincipalFromCache(String p_principalID) {
        try {
            // Unlike the add and get paths, removal passes the ID itself as the key rather than a
            // new String copy.
            getPrincipalCache().remove(p_principalID);
        } catch(BridelinException p_xe) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:89", p_xe);
        }
    }

    public synchronized DirectoryServiceUser getUserFromSessionCache(String p_sessionID) {
        // The cast assumes only DirectoryServiceUser values are ever stored under session IDs,
        // which addUserToSessionCache enforces.
        DirectoryServiceUser l_user = (DirectoryServiceUser)getSessionCache().find(p_sessionID);        

        return l_user;
    }

    public synchronized void addUserToSessionCache(String p_sessionID, DirectoryServiceUser p_user) {
        try {
            getSessionCache().add(p_sessionID, p_user);
        } catch (InternalException p_ie) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:102", p_ie);
        }
    }

    public synchronized void removeUserFromSessionCache(String p_sessionID) {
        try {
            getSessionCache().remove(p_sessionID);
        } catch (InternalException p_ie) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:113", p_ie);
        }
    }

    public synchronized String getGroupDigestFromCache(String p_principalID) {
        String l_groupDigestFromCache = (String)getGroupDigestCache().find(p_principalID);        

        return l_groupDigestFromCache;
    }

    public synchronized void addGroupDigestToCache(String p_principalID, String p_groupDigest) {
        try {
            getGroupDigestCache().add(p_principalID, p_groupDigest);    
        } catch(InternalException p_ie) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:132", p_ie);
        }
    }

    public synchronized void removeGroupDigestFromCache(String p_principalID) {
        try {
            getGroupDigestCache().remove(p_principalID);
        } catch(InternalException p_ie) {
            XSSLog.logException(XSSLog.BRIDELIN_USER_INFO, "LdapCaches:143", p_ie);
        }
    }

    /**
     * Reload all the LDAP data.
     */
    public static void reload() {
        // After this, the next getLdapCaches call builds a fresh instance whose caches start
        // empty; references already held still point to the old caches.
        m_instance = null;
        DomainImpl.reload();
        LdapServerUtil.reload();
    }

    protected LdapCaches() {
    }

    /**
     * The capacity is read once, when the cache is created, so the size fields only matter before
     * the first call.
     */
    private LRUCache getPrincipalCache() {
        if(m_principalCache == null) 
            m_principalCache = new LRUCache(m_principalCacheSize);

        return m_principalCache;
    }

    private LRUCache getSessionCache() {
        if(m_sessionCache == null)
            m_sessionCache = new LRUCache(m_sessionCacheSize);

        return m_sessionCache;
    }

    private LRUCache getGroupDigestCache() {
        if(m_groupDigestCacheForValidSessions == null)
            m_groupDigestCacheForValidSessions = new LRUCache(m_groupDigestCacheSize);

        return m_groupDigestCacheForValidSessions;
    }

    private static LdapCaches m_instance = null;

    /**
     * Maximum number of principals held, for example 150 entries, before the LRU cache evicts.
     */
    private int m_principalCacheSize = 150;
    private LRUCache m_principalCache = null;

    private LRUCache m_sessionCache = null;

    /**
     * Capacity of the session-to-user cache, 500 entries.
     */
    private int m_sessionCacheSize = 500;

    private LRUCache m_groupDigestCacheForValidSessions = null;

    /**
     * Capacity of the principal-to-group-digest cache, 200 entries.
     */
    private int m_groupDigestCacheSize = 200;

    /**
     * Registers this class's header string with ClassVersionCache each time an instance is
     * created.
     */
    private final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/LdapCaches.java,v 42.2 2004/05/03 18:13:41 jdoe Exp $");
}
