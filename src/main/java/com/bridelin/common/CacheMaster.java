package com.bridelin.common;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.util.Properties;

public class CacheMaster
{
    /**
     * Only the exact value "Y" marks a reload. Missing or other values, including "y", are
     * ignored.
     */
    private final static String YES = "Y";
    
    /**
       Reloads a local cache only if that cache is marked as a local cache
       and someone locally set the flag to reload.
       <p>
       If local caches are brought up to date using reloadLocal, it may not be easy to estimate
       the order in which caches are reloaded within a single property set.  This may produce
       inconsistent results in certain situations.


       @throws InternalException Internal Error Occurred.
    */

    public synchronized static void reloadLocal(Properties p_reloadProps) throws InternalException
    {
        // This builds a new flag set from the properties, not the context's set. Reloading clears
        // flags only in this temporary set.
        CacheReloadFlagSet l_cacheReloadFlagSet = getFromReloadProperties(p_reloadProps);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            // Caches not marked as locally reloaded are skipped, even when their property is "Y".
            if (l_cacheReloadFlag.getReloadableCache().isLocallyReloaded())
            {
                l_cacheReloadFlag.reloadIfNeeded();
            }
        }
    }

    /**
        Reloads (if needed) caches associated with the current context.
        @throws InternalException Internal Error Occurred.
    */

    public synchronized static void reload(Context p_context) throws InternalException
    {
        // Uses the context's own flag set, so each reload clears that context's flag and lowers
        // its count.
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.reloadIfNeeded();
        }
    }
    
    /**
       Reloads caches named in p_reloadProps
       
       @throws InternalException Internal Error Occurred.
     */

    public synchronized static void reload(Properties p_reloadProps) throws InternalException
    {
        // Like reloadLocal, but every cache named "Y" is reloaded whether or not it is locally
        // reloaded.
        CacheReloadFlagSet l_cacheReloadFlagSet = getFromReloadProperties(p_reloadProps);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.reloadIfNeeded();
        }
    }


    /**
        Reloads a cache disregarding whether the cache needs to be reloaded.
    */

    public static void forceReload(ReloadableCache p_cache)
    {
        // Not synchronized and touches no flag. A flag already raised for this cache stays raised,
        // so reload may run the cache again.
        p_cache.reload();
    }


    /**
        Reload all caches disregarding whether the caches need to be reloaded.
    */

    public synchronized static void forceReloadAll() throws InternalException
    {
        ReloadableCache l_reloadableCaches[] = ReloadableCache.getReloadableCaches();
        for(int i=0; i<l_reloadableCaches.length; i++)
        {
            forceReload(l_reloadableCaches[i]);
        }
    }


    /**
        Constructs a Properties object that fully represents the current <i>reload needed</i> status of all
        the caches associated with the current context.
    */

    public static Properties getReloadProperties(Context p_context)
    {
        Properties l_return = new Properties();
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            // Only raised flags are written, as "Y". Lowered flags are left out, which
            // getFromReloadProperties reads as no reload, so the round trip keeps the same flags.
            if (l_cacheReloadFlag.isReloadNeeded())
            {
                String l_propertyName = l_cacheReloadFlag.getReloadableCache().getPropertyName();
                l_return.setProperty(l_propertyName, YES);
            }
        }
        return l_return;
    }

    /**
        Sets the flags for all caches associated with the given context.
    */

    public static void setReloadParams(Context p_context)
    {
        // Only raises flags. The caches are reloaded later by reload(Context) or
        // reload(Properties).
        setAll(p_context);
    }


    /**
        Sets the flag indiating that the VirtualServer cache should be reloaded.
    */

    public static void setReloadVirtualServer(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.VSERVER);
    }


    /**
        Sets the flag indiating that the ConnectionPool cache should be reloaded.
    */

    public static void setReloadConnectionPool(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.CONNECTIONPOOL);
    }


    /**
        Sets the flag indiating that the Revisions cache should be reloaded.
    */

    public static void setReloadRevisions(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.REVISIONS);
    }

    /**
        Sets the flag indiating that the ExternalStorageLocations cache should be reloaded
    */

    public static void setReloadExternalStorageLocations(Context p_context){
    	setReloadIsNeeded(p_context,ReloadableCache.EXTSTORAGELOCATIONS);
    }

    /**
        Sets the flag indiating that the Timezones cache should be reloaded.
    */

    public static void setReloadTimezones(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.TIMEZONES);
    }


    /**
        Sets the flag indiating that the TopLevelDirs cache should be reloaded.
    */

    public static void setReloadTopLevelDirs(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.TOPLEVELDIRS);
    }


    /**
        Sets the flag indiating that the Xssconf cache should be reloaded.
    */

    public static void setReloadXSSLog(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.XSSLOG);
    }


    /**
        Sets the flag indiating that the EncodingUtil cache should be reloaded.
    */

    public static void setReloadEncodingUtil(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.ENCODINGUTIL);
    }


    /**
        Sets the flag indiating that the LDAP cache should be reloaded.
    */

    public static void setReloadLdapCaches(Context p_context)
    {
        setReloadIsNeeded(p_context,ReloadableCache.LDAPCACHES);
    }

    /**
        Sets the flag indiating that the PropertyDefinition cache should be reloaded.
     */
    public static void setReloadPropertyDefinitionCache(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.PROPDEF);
    }

    /**
     * All members are static; no instances.
     */
    private CacheMaster()
    {
    }


    private static void setAll(Context p_context)
    {
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.setReloadIsNeeded();
        }
    }


    /**
     * The flag is looked up by the cache's property name. A cache missing from the set gives a
     * null flag and a NullPointerException.
     */
    private static void setReloadIsNeeded(Context p_context, ReloadableCache p_cache)
    {
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlagSet.getCacheReloadFlag(p_cache);
        l_cacheReloadFlag.setReloadIsNeeded();
    }


    private static CacheReloadFlagSet getFromReloadProperties(Properties p_reloadProps)
    {
        CacheReloadFlagSet l_cacheReloadFlagSet = new CacheReloadFlagSet();
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for(int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            ReloadableCache l_reloadableCache = l_cacheReloadFlag.getReloadableCache();
            String l_propertyName = l_reloadableCache.getPropertyName();
            String l_property = p_reloadProps.getProperty(l_propertyName);
            // A missing property counts as no reload.
            if (l_property != null && l_property.equals(YES))
            {
                l_cacheReloadFlag.setReloadIsNeeded();
            }
        }
        return l_cacheReloadFlagSet;
    }


    private static CacheReloadFlagSet getCacheReloadFlagSet(Context p_context)
    {
        // The context must be a ContextImpl, otherwise a ClassCastException is thrown.
        return ((ContextImpl)p_context).getCacheReloadFlagSet();
    }
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/CacheMaster.java,v 42.1 2004/09/14 00:21:25 jdoe Exp $");
}
