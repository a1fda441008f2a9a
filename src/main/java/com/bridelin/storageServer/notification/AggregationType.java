/*
 * Maps the three aggregation constants to the short strings stored in the database and back, using
 * one static array indexed by each constant's value. dbFromEnum and enumFromDB throw
 * IllegalArgumentException for values they do not know, while toString turns that failure into a
 * fixed placeholder. The private constructor means the class is used only through its static
 * members.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**
 *
 * This abstract class represents the notion of an AggregationType
 *
 * Uses an int for in-memory operations, and generates a string for the DB
 *
 */

public abstract class AggregationType
    {
    //////////////////////////////////////////////////////////////////////////////
    //  Public members

    public static final int NO_AGGREGATION = 0;
    public static final int PER_RESOURCE_AGGREGATION = 1;
    public static final int MULTI_RESOURCE_AGGREGATION = 2;

    /**
     * Never throws: any value outside 0..2, such as 3 or -1, yields "UNKNOWN-AGGREGATION-TYPE".
     */
    public static String    toString(int p_aggregationType)
        {
        try
            {
            return dbFromEnum(p_aggregationType);
            }
        catch (Exception i_e)
            {
            return "UNKNOWN-AGGREGATION-TYPE";
            }
        }

    //////////////////////////////////////////////////////////////////////////////
    //  Protected members

    protected static String dbFromEnum(int p_aggregationType)
        {
        if (p_aggregationType >= 0 && p_aggregationType < m_dbEnum.length)
            {
            return m_dbEnum[p_aggregationType];
            }

        throw new IllegalArgumentException("AggregationType:58");
        }

    /**
     * Searches the array for an exact, case-sensitive match and returns its index, so "PER" gives
     * 1 and "per" throws. A null argument throws NullPointerException from equals.
     */
    protected static int enumFromDB(String p_aggregationType)
        {
        for (int i=0; i < m_dbEnum.length; i++)
            {
            if (p_aggregationType.equals(m_dbEnum[i]))
                {
                return i;
                }
            }

        throw new IllegalArgumentException("AggregationType:67");
        }

    //////////////////////////////////////////////////////////////////////////////
    //  Private everything else

    private AggregationType()
        {
        }

    private static final String[] m_dbEnum = new String[3];
    /**
     * Fills each slot by its constant and counts the fills. If the array length and the count
     * differ, class initialization fails, so a new constant needs both a larger array and its own
     * assignment line here.
     */
    static
        {
        int i=0;
        m_dbEnum[AggregationType.NO_AGGREGATION               ] = "NONE"; i++;
        m_dbEnum[AggregationType.PER_RESOURCE_AGGREGATION     ] = "PER" ; i++;
        m_dbEnum[AggregationType.MULTI_RESOURCE_AGGREGATION   ] = "MULT"; i++;

        if (m_dbEnum.length != i) throw new IllegalArgumentException("AggregationType:83");
        }

    //////////////////////////////////////////////////////////////////////////////
    //  Meta Data

    /**
     * @design:meta
     * -----
     *     Build version
     *
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/AggregationType.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");
    }
