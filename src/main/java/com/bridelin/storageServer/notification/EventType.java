package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/**
 * The available event types.	<P>
 *
 * Values are used in the database, so don't change them once
 * shipped to a customer.	<P>
 *
 */
public abstract class EventType
{
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/EventType.java,v 42.1 2004/08/12 22:29:22 jdoe Exp $");

	/*
	 * Please ensure that the enum values and the dbEnum
	 * in the static block always refer to the correct text!
	 * The code checks the number of entries when the
	 * class is initialized, but it can't check the texts.
	 */
	public static final int COMMENTS_ADDED              =  0;
	public static final int COMMENTS_CHANGED            =  1;
	public static final int COMMENTS_DELETED            =  2;
	public static final int ENTRY_ACCESSED              =  3;
	public static final int ENTRY_ADDED                 =  4;
	public static final int ENTRY_CHANGED               =  5;
	public static final int ENTRY_COPIED                =  6;
	public static final int ENTRY_DELETED               =  7;
	public static final int ENTRY_MOVED                 =  8;
	public static final int SUBSCRIPTION_ADDED          =  9;
	public static final int SUBSCRIPTION_DELETED        = 10;
	
	/**
	 * Custom event types must be values >= 100 and <= 199
	 */
	protected static final int MINIMUM_CUSTOM_EVENT_TYPE = 100;
	protected static final int MAXIMUM_CUSTOM_EVENT_TYPE = 199;

	/** text form */
	public static String toString(int p_eventType)
	{
		try {
			return dbFromEnum(p_eventType);
		} catch (Exception l_e) {
			return "UNKNOWN-EVENT-TYPE";
		}
	}

	/**
	 * Add a custom event type.
	 *
	 * Custom types must be >= MINIMUM_CUSTOM_EVENT_TYPE and <= MAXIMUM_CUSTOM_EVENT_TYPE.
	 *
	 * @throws 	IllegalArgumentException when the event type is not in the correct range
	 */
	protected static void addEventType(int p_eventType, String p_description) throws IllegalArgumentException
	{
		// Rejects anything outside 100 to 199. For example, 150 is accepted and stored at index
		// 50.
		if (p_eventType < MINIMUM_CUSTOM_EVENT_TYPE || p_eventType > MAXIMUM_CUSTOM_EVENT_TYPE)
			throw new IllegalArgumentException("EventType:94");
		int l_index = toCustomEventTypeIndex(p_eventType);
		synchronized (m_customEventType)
		{
			// grow the list so the slot for this event type exists
			if (m_customEventType.size() <= l_index)
				m_customEventType.setSize(l_index + 1);
			m_customEventType.setElementAt(p_description, l_index);
		}
	}

	protected static String dbFromEnum(int p_eventType) throws IllegalArgumentException
    {
		// Built-in types index m_dbEnum directly. Values 11 to 99, values above 199, negative
		// values and unregistered custom slots all throw IllegalArgumentException.
		if (p_eventType >= 0 && p_eventType < m_dbEnum.length)
        	return m_dbEnum[p_eventType];
		else if (p_eventType >= MINIMUM_CUSTOM_EVENT_TYPE && p_eventType <= MAXIMUM_CUSTOM_EVENT_TYPE)
		{
			int l_index = toCustomEventTypeIndex(p_eventType);
			String l_description = l_index < m_customEventType.size() ? (String)m_customEventType.elementAt(l_index) : null;
			if (l_description != null)
				return l_description;
		}
		throw new IllegalArgumentException("EventType:112");
    }

	protected static int enumFromDB(String p_eventType) throws IllegalArgumentException
    {
	    // Built-in names are searched first, so a custom description equal to a built-in name maps
	    // to the built-in number. A null argument throws NullPointerException.
	    for (int i=0; i<m_dbEnum.length; i++)
    	    if (p_eventType.equals(m_dbEnum[i]))
        	    return i;
		synchronized (m_customEventType)
		{
			for (int i=0; i<m_customEventType.size(); i++)
				if (p_eventType.equals(m_customEventType.elementAt(i)))
					return toCustomEventType(i);
		}
		throw new IllegalArgumentException("EventType:125");
    }

	/**
     * Constructor.  Do not use (static utility class).
     */
	private EventType()
	{}

	private static int toCustomEventTypeIndex(int p_eventType)
	{
		// Maps 100 to 0 and 199 to 99. The inverse is toCustomEventType.
		return p_eventType-MINIMUM_CUSTOM_EVENT_TYPE;
	}
	private static int toCustomEventType(int p_index)
	{
		return p_index+MINIMUM_CUSTOM_EVENT_TYPE;
	}

// private
	/** these numbers index this list.  NEVER CHANGE THIS LIST. */
	private final static String[] m_dbEnum = new String[11];
	private static Vector m_customEventType = new Vector(); // of type String, elements assigned in addEventType

	/**
	 * The order of these assignments defines the stored numbers, so m_dbEnum[n] must line up with
	 * the matching constant above.
	 */
	static
	{
		int n = 0;
		m_dbEnum[n] = "ADDCOM";			n++;
		m_dbEnum[n] = "CHGCOM";			n++;
		m_dbEnum[n] = "DELCOM";			n++;
		m_dbEnum[n] = "ACCENTRY";		n++;
		m_dbEnum[n] = "ADDENTRY";		n++;
		m_dbEnum[n] = "CHGENTRY";		n++;
		m_dbEnum[n] = "CPYENTRY";		n++;
		m_dbEnum[n] = "DELENTRY";		n++;
		m_dbEnum[n] = "MOVENTRY";		n++;
		m_dbEnum[n] = "ADDSUB";			n++;
		m_dbEnum[n] = "DELSUB";			n++;
		// A count mismatch throws during class initialization, so EventType cannot be used at all.
		if (m_dbEnum.length != n)
			throw new IllegalArgumentException("EventType:153");
	}

}
