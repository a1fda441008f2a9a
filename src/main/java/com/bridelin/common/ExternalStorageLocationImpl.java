/*
 * Keeps the external directories where binary objects are stored, each with a Windows path and a
 * path for other systems, and caches them by ID in a static map. getCache loads the whole table
 * into that map on first use, and reload clears it so that the next call reads the table again.
 * create and the setters write through the caller's context connection and then call CacheMaster.
 * All access to s_cache is under the class lock, which getCache and reload take as static
 * synchronized methods.
 */
package com.bridelin.common;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.sql.ExternalStorageLocationImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A directory outside the database where binary objects are kept (XY_STORAGE_LOCATIONS), with
 * one path for Windows servers and one for the others. The locations are cached by ID.
 */
public class ExternalStorageLocationImpl extends ExternalStorageLocation
{
    /**
     * Key by which the connection looks up the SQL helper for this class; create, getCache and
     * store all use it.
     */
    private static final String m_className = "com.bridelin.common.ExternalStorageLocationImpl";

    /** ID -> ExternalStorageLocationImpl; null until loaded */
    private static HashMap s_cache = null;

    /**
     * Creates a location and stores it (in the context's transaction).
     */
    public static ExternalStorageLocation create(String p_windowsStorageLocation, String p_unixStorageLocation, Context p_context)
        throws BridelinException
    {
        // SequenceGenerator takes the value on its own connection and commits it there, so the
        // number stays used even if the insert below is rolled back.
        int l_id = SequenceGenerator.getNextval("xy_storage_locations");
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        ExternalStorageLocationImplSql l_sql = (ExternalStorageLocationImplSql) l_dbcon.sqlClassLookup(m_className);
        // The insert runs on the context's base connection, so it commits or rolls back with the
        // caller's transaction.
        l_sql.create(l_dbcon, l_id, p_windowsStorageLocation, p_unixStorageLocation);
        ExternalStorageLocationImpl l_location = new ExternalStorageLocationImpl(l_id, p_windowsStorageLocation, p_unixStorageLocation);
        // The same lock as getCache and reload; if the cache is not loaded yet there is nothing to
        // add, since the next load reads the table.
        synchronized (ExternalStorageLocationImpl.class)
        {
            if (s_cache != null)
                s_cache.put(Integer.valueOf(l_id), l_location);
        }
        CacheMaster.setReloadExternalStorageLocations(p_context);
        return l_location;
    }

    /**
     * All external locations, by ID.
     */
    public static ExternalStorageLocation[] getAllExternalStorageLocations(Context p_context) throws BridelinException
    {
        // The values are copied under the lock so that the sort works on a snapshot that a
        // concurrent reload cannot change.
        List l_list;
        synchronized (ExternalStorageLocationImpl.class)
        {
            l_list = new ArrayList(getCache().values());
        }
        // Ascending by ID: locations with IDs 7, 2 and 5 come back as 2, 5, 7.
        Collections.sort(l_list, new Comparator() {
            public int compare(Object p_a, Object p_b)
            {
                return Integer.compare(((ExternalStorageLocationImpl) p_a).getID(), ((ExternalStorageLocationImpl) p_b).getID());
            }
        });
        return (ExternalStorageLocation[]) l_list.toArray(new ExternalStorageLocation[l_list.size()]);
    }

    /**
     * The location of the given ID, null if there is none.
     */
    public static ExternalStorageLocationImpl findExternalStorageLocation(int p_id) throws InternalException
    {
        // HashMap.get gives null for an unknown ID, which is the "none" result.
        return (ExternalStorageLocationImpl) getCache().get(Integer.valueOf(p_id));
    }

    /**
     * Instances already handed out keep their values; only later lookups see the reloaded rows.
     */
    public static synchronized void reload()
    {
        s_cache = null;
    }

    /**
     * The new map is filled locally and assigned only after the read succeeds, so a failed load
     * leaves s_cache null and the next call tries again. Columns 1, 2 and 3 are the ID, the
     * Windows path and the other path.
     */
    private static synchronized HashMap getCache() throws InternalException
    {
        if (s_cache == null)
        {
            HashMap l_cache = new HashMap();
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            try
            {
                ExternalStorageLocationImplSql l_sql = (ExternalStorageLocationImplSql) l_dbcon.sqlClassLookup(m_className);
                JDBCResultSet l_rset = l_sql.loadStorageLocations(l_dbcon);
                try
                {
                    while (l_rset.next())
                    {
                        ExternalStorageLocationImpl l_loc = new ExternalStorageLocationImpl(l_rset.getInt(1), l_rset.getString(2), l_rset.getString(3));
                        l_cache.put(Integer.valueOf(l_loc.getID()), l_loc);
                    }
                }
                finally
                {
                    // Closed in a finally so that a failed read does not leave the result set
                    // open.
                    l_rset.close();
                }
                // Ends the read transaction on the borrowed connection before it goes back to the
                // pool.
                l_dbcon.commit();
            }
            catch (SQLException l_se)
            {
                throw new InternalException("ExternalStorageLocationImpl:10", l_se);
            }
            finally
            {
                // The connection goes back to the pool on success and on failure alike.
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
            s_cache = l_cache;
        }
        return s_cache;
    }

    /**
     * Private, so instances come only from create and from the cache load.
     */
    private ExternalStorageLocationImpl(int p_id, String p_windowsStorageLocation, String p_unixStorageLocation)
    {
        m_id = p_id;
        m_windowsStorageLocation = p_windowsStorageLocation;
        m_unixStorageLocation = p_unixStorageLocation;
    }

    public int getID()
    {
        return m_id;
    }

    public String getWindowsStorageLocation()
    {
        return m_windowsStorageLocation;
    }

    public void setWindowsStorageLocation(String p_windowsStorageLocation, Context p_context) throws BridelinException
    {
        // The row is written first and the field changed only afterwards, so if store throws the
        // object keeps its old path; the other path is written unchanged from its field.
        store(p_windowsStorageLocation, m_unixStorageLocation, p_context);
        m_windowsStorageLocation = p_windowsStorageLocation;
    }

    public String getUnixStorageLocation()
    {
        return m_unixStorageLocation;
    }

    public void setUnixStorageLocation(String p_unixStorageLocation, Context p_context) throws BridelinException
    {
        store(m_windowsStorageLocation, p_unixStorageLocation, p_context);
        m_unixStorageLocation = p_unixStorageLocation;
    }

    /**
     * The path for the operating system this server runs on.
     */
    public String getCurrentStorageLocation()
    {
        // A missing os.name gives "", which picks the non-Windows path; the match ignores case, so
        // "Windows 10" and "windows" both pick the Windows path.
        String l_os = System.getProperty("os.name", "").toLowerCase();
        return l_os.indexOf("windows") != -1 ? m_windowsStorageLocation : m_unixStorageLocation;
    }

    public boolean equals(Object p_obj)
    {
        // Equality and hashCode rest on the ID alone, so an instance loaded before a reload equals
        // one loaded after it.
        return p_obj instanceof ExternalStorageLocationImpl && ((ExternalStorageLocationImpl) p_obj).m_id == m_id;
    }

    public int hashCode()
    {
        return m_id;
    }

    public String toString()
    {
        return getCurrentStorageLocation();
    }

    /**
     * Updates the row in the caller's transaction, then calls CacheMaster so that the cached
     * copies can be reloaded.
     */
    private void store(String p_windows, String p_unix, Context p_context) throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        ExternalStorageLocationImplSql l_sql = (ExternalStorageLocationImplSql) l_dbcon.sqlClassLookup(m_className);
        l_sql.modify(l_dbcon, m_id, p_windows, p_unix);
        CacheMaster.setReloadExternalStorageLocations(p_context);
    }

    private final int m_id;
    private String m_windowsStorageLocation;
    private String m_unixStorageLocation;
}
