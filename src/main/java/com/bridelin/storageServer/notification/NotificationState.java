package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**
 * @Title NotificationState
 * @Description: This abstract base class is used to associate integer and meaningful/human-readble
 * String values with states that a Notification may take on.
 */
public abstract class NotificationState {

    /**
     * Values must stay 0 to 4 with no gaps. They index m_dbEnum, and enumFromDB returns the array
     * index as the state.
     */
    protected static final int PENDING = 0;
    protected static final int FAILED  = 1;
    protected static final int DELIVERED = 2;
    protected static final int ACKNOWLEDGED = 3;
    protected static final int IN_PROGRESS = 4;

    static public String toString(int p_state) {
        String l_state = "UNKNOWN-STATE";
        switch (p_state) {
            case PENDING : l_state = "PENDING"; break;
            case FAILED  : l_state = "FAILED"; break;
            case DELIVERED : l_state = "DELIVERED"; break;
            case ACKNOWLEDGED : l_state = "ACKNOWLEDGED"; break;
            case IN_PROGRESS : l_state = "IN_PROGRESS"; break;
        }
        return l_state;
    }

    /**
     * This helper method converts enumerated types to database values so they can be persisted.
     * @param p_state int
     * @return String
     */
    protected static String dbFromEnum(int p_state) throws IllegalArgumentException {
        // Accepts 0 to 4; any other value throws instead of reading outside the array.
        if ((p_state < PENDING) || (p_state >= m_dbEnum.length))
            throw new IllegalArgumentException("NotificationState:63");
        return m_dbEnum[p_state];
    }


    /**
     * This helper method converts db values to an enumeration. If an invalid value is found,
     * an IllegalArgumentException is thrown.
     * @param p_state String
     * @return int
     */
    protected static int enumFromDB(String p_state) throws IllegalArgumentException {
        for (int i=0; i<m_dbEnum.length; i++) {
            // A null p_state throws NullPointerException here. An unmatched code falls through to
            // the IllegalArgumentException below.
            if (p_state.equals(m_dbEnum[i])) {
                return i;
            }
        }
        throw new IllegalArgumentException("NotificationState:72"); // no match
    }


    final private static String[] m_dbEnum = new String[5];
    static {
        // These are the persisted codes. Each must stay distinct, since enumFromDB returns the
        // first match.
        m_dbEnum[PENDING] = "PEND";
        m_dbEnum[FAILED] = "FAIL";
        m_dbEnum[DELIVERED] = "SENT";
        m_dbEnum[ACKNOWLEDGED] = "ACKD";
        m_dbEnum[IN_PROGRESS] = "WIP";
        if (m_dbEnum.length != 5)
            throw new IllegalArgumentException("NotificationState:87");
    };



    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/NotificationState.java,v 42.1 2004/08/12 22:29:22 devuser Exp $");

}
