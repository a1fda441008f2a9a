/*
 * Keeps the time zones of the time zone table in a static map by code, loaded on first use and
 * cleared by reload. findTimezoneImpl looks in that map and, for a code the table lacks but the
 * JVM knows, builds a zone that the map does not keep. Each instance holds a java.util.TimeZone,
 * chosen in the constructor from the built-in flag and the daylight saving flag.
 * createTimezoneImpl writes a row through the caller's context and then calls CacheMaster.
 */
package com.bridelin.common;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.sql.TimezoneSql;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The time zones of XY_TIMEZONES, cached by code. A zone marked as built into Java uses the
 * JVM's rules; the others are built from their stored offset and daylight saving rules.
 */
public class TimezoneImpl extends Timezone
{
    /**
     * Key by which the connection looks up the TimezoneSql helper; the string is used as it
     * stands.
     */
    private static final String m_className = "com.bridelin.common.api.Timezone";

    /**
     * Code -> TimezoneImpl; guarded by the class lock in getCache and reload; null until loaded.
     */
    private static HashMap s_cache = null;

    /**
     * Returns the time zone of the given code, null if there is none.
     */
    public static Timezone findTimezoneImpl(String p_code) throws InternalException
    {
        if (p_code == null)
            return null;
        Timezone l_tz = (Timezone) getCache().get(p_code);
        if (l_tz == null && Arrays.asList(TimeZone.getAvailableIDs()).contains(p_code))
        {
            // a zone of the JVM that the table does not list
            TimeZone l_java = TimeZone.getTimeZone(p_code);
            // The zone gets the running JVM's version and zero rule fields, and it is not added to
            // the cache, so each call builds a new instance.
            l_tz = new TimezoneImpl(p_code, l_java.getRawOffset(), true, System.getProperty("java.version"),
                                    l_java.useDaylightTime(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return l_tz;
    }

    public static Timezone createTimezoneImpl(String p_code, int p_rawOffset, boolean p_javaBuiltIn, String p_javaVersion,
                                              boolean p_dst, int p_startMonth, int p_startDay, int p_startDayWeek, int p_startTime,
                                              int p_endMonth, int p_endDay, int p_endDayWeek, int p_endTime, Context p_context)
        throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        TimezoneSql l_sql = (TimezoneSql) l_dbcon.sqlClassLookup(m_className);
        // The row records the current GMT time and the principal ID of the context's user, and it
        // is written in the caller's transaction.
        l_sql.create(l_dbcon, p_code, ServletUtil.getGMT(), p_context.getContextUser().getPrincipalID(), p_javaBuiltIn,
                     p_javaVersion, p_rawOffset, p_dst, p_startMonth, p_startDay, p_startDayWeek, p_startTime,
                     p_endMonth, p_endDay, p_endDayWeek, p_endTime);
        CacheMaster.setReloadTimezones(p_context);
        // The returned instance is not put in the cache; lookups see it only after the cache is
        // reloaded.
        return new TimezoneImpl(p_code, p_rawOffset, p_javaBuiltIn, p_javaVersion, p_dst, p_startMonth, p_startDay,
                                p_startDayWeek, p_startTime, p_endMonth, p_endDay, p_endDayWeek, p_endTime);
    }

    /**
     * The cached time zones by code, loaded on first use.
     */
    public static synchronized HashMap getCache()
    {
        if (s_cache == null)
        {
            try
            {
                // Loading runs under the class lock, so concurrent first callers wait for one
                // load.
                s_cache = load();
            }
            catch (InternalException l_ie)
            {
                com.bridelin.util.XSSLog.logException(com.bridelin.util.XSSLog.ERROR, "TimezoneImpl:10", "Cannot load the time zones", l_ie);
                // The empty map is returned without being stored, so s_cache stays null and the
                // next call tries to load again.
                return new HashMap();
            }
        }
        return s_cache;
    }

    public static int getNumLoadedTimezones()
    {
        // On a failed load this counts the empty map and gives 0.
        return getCache().size();
    }

    public static synchronized void reload()
    {
        // The next getCache reads the table again; instances already handed out are unchanged.
        s_cache = null;
    }

    private static HashMap load() throws InternalException
    {
        HashMap l_cache = new HashMap();
        JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
        try
        {
            TimezoneSql l_sql = (TimezoneSql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSet l_rset = l_sql.loadTimezones(l_dbcon);
            try
            {
                while (l_rset.next())
                {
                    // Columns: 1 code, 2 raw offset, 3 built-in flag, 4 daylight saving flag, 5 to
                    // 8 start rule, 9 to 12 end rule, 13 Java version. A flag counts as true only
                    // for "Y", so null or any other value gives false.
                    TimezoneImpl l_tz = new TimezoneImpl(l_rset.getString(1), l_rset.getInt(2), "Y".equals(l_rset.getString(3)),
                                                         l_rset.getString(13), "Y".equals(l_rset.getString(4)),
                                                         l_rset.getInt(5), l_rset.getInt(6), l_rset.getInt(7), l_rset.getInt(8),
                                                         l_rset.getInt(9), l_rset.getInt(10), l_rset.getInt(11), l_rset.getInt(12));
                    // The key is the code from column 1, the same key findTimezoneImpl looks up.
                    l_cache.put(l_tz.getName(), l_tz);
                }
            }
            finally
            {
                l_rset.close();
            }
            // Ends the read transaction before the connection goes back to the pool.
            l_dbcon.commit();
        }
        catch (SQLException l_se)
        {
            throw new InternalException("TimezoneImpl:20", l_se);
        }
        finally
        {
            JDBCConnectionPool.returnConnection(l_dbcon);
        }
        return l_cache;
    }

    private TimezoneImpl(String p_name, int p_rawOffset, boolean p_javaBuiltIn, String p_javaVersion, boolean p_dst,
                         int p_startMonth, int p_startDay, int p_startDayWeek, int p_startTime,
                         int p_endMonth, int p_endDay, int p_endDayWeek, int p_endTime)
    {
        m_name = p_name;
        m_javaBuiltIn = p_javaBuiltIn;
        m_javaVersion = p_javaVersion;
        // a zone built into Java has its offset and daylight saving from the JVM's rules
        m_rawOffset = p_javaBuiltIn ? TimeZone.getTimeZone(p_name).getRawOffset() : p_rawOffset;
        m_dst = p_javaBuiltIn ? TimeZone.getTimeZone(p_name).useDaylightTime() : p_dst;
        m_startMonth = p_startMonth;
        m_startDay = p_startDay;
        m_startDayOfWeek = p_startDayWeek;
        m_startTime = p_startTime;
        m_endMonth = p_endMonth;
        m_endDay = p_endDay;
        m_endDayOfWeek = p_endDayWeek;
        m_endTime = p_endTime;
        // Three cases: a built-in code uses the JVM zone; otherwise daylight saving uses the
        // stored start and end rules; otherwise the zone is a fixed offset, for example 3600000 ms
        // for one hour ahead of GMT. The stored rule fields are still kept for a built-in code.
        if (m_javaBuiltIn)
            m_javaTimeZone = TimeZone.getTimeZone(p_name);
        else if (m_dst)
            m_javaTimeZone = new SimpleTimeZone(p_rawOffset, p_name, p_startMonth, p_startDay, p_startDayWeek, p_startTime,
                                                p_endMonth, p_endDay, p_endDayWeek, p_endTime);
        else
            m_javaTimeZone = new SimpleTimeZone(p_rawOffset, p_name);
    }

    public String getName() { return m_name; }
    /**
     * For a built-in code this is the JVM's raw offset, not the stored one.
     */
    public int getOffset() { return m_rawOffset; }
    public boolean isJavaBuiltInCode() { return m_javaBuiltIn; }
    public String getJavaVersion() { return m_javaVersion; }
    public boolean isDaylightSavings() { return m_dst; }
    public int getStartMonth() { return m_startMonth; }
    public int getStartDay() { return m_startDay; }
    public int getStartDayOfWeek() { return m_startDayOfWeek; }
    public int getStartTime() { return m_startTime; }
    public int getEndMonth() { return m_endMonth; }
    public int getEndDay() { return m_endDay; }
    public int getEndDayOfWeek() { return m_endDayOfWeek; }
    public int getEndTime() { return m_endTime; }
    /**
     * Callers get a clone, so changing it does not alter the zone shared through the cache.
     */
    public TimeZone getJavaTimeZone() { return (TimeZone) m_javaTimeZone.clone(); }

    private final String m_name;
    private final int m_rawOffset;
    private final boolean m_javaBuiltIn;
    private final String m_javaVersion;
    private final boolean m_dst;
    private final int m_startMonth, m_startDay, m_startDayOfWeek, m_startTime;
    private final int m_endMonth, m_endDay, m_endDayOfWeek, m_endTime;
    private final TimeZone m_javaTimeZone;
}
