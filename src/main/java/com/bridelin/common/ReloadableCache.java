/*
 * Keeps a static registry of caches, each tied to a class whose public no-argument reload method
 * is looked up by reflection at construction and invoked on demand. The public constants are built
 * during class initialization in declaration order. Each constructor call appends itself to a list
 * and rebuilds the array that getReloadableCaches returns, so after initialization the array holds
 * the eleven constants in order. Every constant carries a name, used as its string form, and a
 * flag reported by isLocallyReloaded.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Registry of caches which are reloaded by invoking the public static
 * reload() method of their class.
 */
public class ReloadableCache
{

    public static final boolean LOCALLY_RELOADED = true;

    public static final boolean NOT_LOCALLY_RELOADED = false;

    /**
     * Each constant loads its target class through classForName on first use and stores it in the
     * matching static Class field; a missing class becomes NoClassDefFoundError and aborts
     * initialization of ReloadableCache.
     */
    public static final ReloadableCache PARAMS =
        new ReloadableCache(ReloadableCache.paramMasterClass == null ? (ReloadableCache.paramMasterClass =
            classForName("com.bridelin.common.ParameterMaster")) : ReloadableCache.paramMasterClass,
                     LOCALLY_RELOADED,
                     "reloadParams");

    public static final ReloadableCache VSERVER =
        new ReloadableCache(ReloadableCache.virtualServerClass == null ? (ReloadableCache.virtualServerClass =
            classForName("com.bridelin.common.VirtualServerImpl")) : ReloadableCache.virtualServerClass,
                     LOCALLY_RELOADED,
                     "reloadVirtualServer");

    public static final ReloadableCache CONNECTIONPOOL =
        new ReloadableCache(ReloadableCache.connectionPoolClass == null ? (ReloadableCache.connectionPoolClass =
            classForName("com.bridelin.common.dbConnect.JDBCConnectionPool")) : ReloadableCache.connectionPoolClass,
                     LOCALLY_RELOADED,
                     "reloadConnectionPool");

    public static final ReloadableCache REVISIONS =
        new ReloadableCache(ReloadableCache.binaryObjectCacheClass == null ? (ReloadableCache.binaryObjectCacheClass =
            classForName("com.bridelin.fileSystem.BinaryObjectCache")) : ReloadableCache.binaryObjectCacheClass,
                     NOT_LOCALLY_RELOADED,
                     "reloadRevisions");

    public static final ReloadableCache EXTSTORAGELOCATIONS =
        new ReloadableCache(ReloadableCache.externalStorageLocationClass == null ? (ReloadableCache.externalStorageLocationClass =
            classForName("com.bridelin.common.ExternalStorageLocationImpl")) : ReloadableCache.externalStorageLocationClass,
                     LOCALLY_RELOADED,
                     "reloadExternalStorageLocations");

    public static final ReloadableCache TIMEZONES =
        new ReloadableCache(ReloadableCache.timezoneClass == null ? (ReloadableCache.timezoneClass =
            classForName("com.bridelin.common.TimezoneImpl")) : ReloadableCache.timezoneClass,
                     LOCALLY_RELOADED,
                     "reloadTimezones");

    public static final ReloadableCache TOPLEVELDIRS =
        new ReloadableCache(ReloadableCache.topLevelDirectoryClass == null ? (ReloadableCache.topLevelDirectoryClass =
            classForName("com.bridelin.fileSystem.TopLevelDirectory")) : ReloadableCache.topLevelDirectoryClass,
                     NOT_LOCALLY_RELOADED,
                     "reloadTopLevelDirs");

    /**
     * NOOP_RELOAD's reload is empty, so reloading this entry has no effect.
     */
    public static final ReloadableCache XSSLOG =
        new ReloadableCache(ReloadableCache.noopReloadClass == null ? (ReloadableCache.noopReloadClass =
            classForName("com.bridelin.common.ReloadableCache$NOOP_RELOAD")) : ReloadableCache.noopReloadClass,
                     NOT_LOCALLY_RELOADED,
                     "reloadXSSLog");

    public static final ReloadableCache ENCODINGUTIL =
        new ReloadableCache(ReloadableCache.encodingUtilClass == null ? (ReloadableCache.encodingUtilClass =
            classForName("com.bridelin.util.EncodingUtil")) : ReloadableCache.encodingUtilClass,
                     LOCALLY_RELOADED,
                     "reloadEncodingUtil");

    public static final ReloadableCache LDAPCACHES =
        new ReloadableCache(ReloadableCache.ldapCachesClass == null ? (ReloadableCache.ldapCachesClass =
            classForName("com.bridelin.storageServer.directoryService.LdapCaches")) : ReloadableCache.ldapCachesClass,
                     LOCALLY_RELOADED,
                     "reloadLdapCaches");

    public static final ReloadableCache PROPDEF =
        new ReloadableCache(ReloadableCache.deadPropertyDefinitionCacheClass == null ? (ReloadableCache.deadPropertyDefinitionCacheClass =
            classForName("com.bridelin.fileSystem.properties.DeadPropertyDefinitionCache")) : ReloadableCache.deadPropertyDefinitionCacheClass,
                              LOCALLY_RELOADED,
                              "reloadPropDefCaches");

    public String toString()
    {
        return getPropertyName();
    }

    protected String getPropertyName()
    {
        return m_propertyName;
    }

    protected static ReloadableCache[] getReloadableCaches()
    {
        return m_reloadableCaches;
    }

    protected boolean isLocallyReloaded()
    {
        return m_locallyReloaded;
    }

    /**
     * Invokes the stored method with a null target, as for a static method; access failures and
     * exceptions thrown by reload are both rethrown as IllegalStateException carrying only the
     * wrapped exception's toString text.
     */
    protected void reload()
    {
        try
        {
            m_reloadMethod.invoke(null);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e.toString());
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private ReloadableCache(Class p_class, boolean p_locallyReloaded, String p_propertyName)
    {
        m_class          = p_class;
        m_locallyReloaded = p_locallyReloaded;
        m_propertyName   = p_propertyName;

        try
        {
            // getDeclaredMethod finds only a no-parameter reload declared by that class itself,
            // not an inherited one; a non-public method is treated as missing, so both cases give
            // the same IllegalStateException.
            m_reloadMethod = p_class.getDeclaredMethod("reload");
            if (!Modifier.isPublic(m_reloadMethod.getModifiers()))
            {
                throw new NoSuchMethodException();
            }
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException("class " + p_class.getName() +
                                            " requires a public 'reload' method");
        }

        // These statics have no initializers and are declared after the constants, so they are
        // still null when the first constant is built; creating them here is what makes
        // registration work, and giving them initializers would reset them after the constants
        // have registered.
        if (m_reloadableCacheList == null)
        {
            m_reloadableCacheList = new Vector();
        }

        if (m_reloadableCaches == null)
        {
            m_reloadableCaches = new ReloadableCache[0];
        }

        m_reloadableCacheList.add(this);
        // toArray receives the previous array, one slot too short, so a new array of the current
        // size is allocated each time; arrays already handed out by getReloadableCaches are not
        // updated.
        m_reloadableCaches = (ReloadableCache[])
                             m_reloadableCacheList.toArray(m_reloadableCaches);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which a
     * static field initializer is allowed to throw; Class.forName here also initializes the loaded
     * class.
     */
    static Class classForName(String p_className)
    {
        Class result = null;
        try
        {
            result = Class.forName(p_className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }

    /**
     * Gives XSSLOG a class with a public reload that does nothing.
     */
    private static class NOOP_RELOAD
    {
        public static void reload()
        {}
    }

    private Class m_class;
    private boolean m_locallyReloaded;
    private String m_propertyName;
    private Method m_reloadMethod;
    private static ReloadableCache[] m_reloadableCaches;
    private static Vector m_reloadableCacheList;
    private static final String RCSVersion = ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs42/com/bridelin/common/ReloadableCache.java,v 42.3 2004/09/14 00:21:25 bjones Exp $");

    /**
     * Caches of loaded classes used by the constant initializers; having no initializers of their
     * own, they keep the values assigned above rather than being reset to null.
     */
    static Class paramMasterClass;
    static Class virtualServerClass;
    static Class connectionPoolClass;
    static Class binaryObjectCacheClass;
    static Class externalStorageLocationClass;
    static Class timezoneClass;
    static Class topLevelDirectoryClass;
    static Class noopReloadClass;
    static Class encodingUtilClass;
    static Class ldapCachesClass;
    static Class deadPropertyDefinitionCacheClass;
}
