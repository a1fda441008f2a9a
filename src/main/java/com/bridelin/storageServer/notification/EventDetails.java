package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Details about the content of an event.
 *
 */
public class EventDetails
{
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/EventDetails.java,v 42.1 2004/08/12 22:29:22 jdoe Exp $");

	/**
	 * Prints all four slots; slots never set print as "null".
	 */
	public String toString() {
		return
			"m_details[0] = " + m_details[0] + "; " +
			"m_details[1] = " + m_details[1] + "; " +
			"m_details[2] = " + m_details[2] + "; " +
			"m_details[3] = " + m_details[3] + "";
	}

	// Protected Methods
	protected EventDetails()
	{}

	/**
     * Returns the text of the m_details element.
     *
     */
	protected String get(int p_index)
	{
		// Valid indexes are 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
		return m_details[p_index];
	}

	/** returns the text at the specified index */
	protected String elementAt(int p_index)
	{
		return m_details[p_index];
	}

	/** sets the text at the specified index */
	protected void setElementAt(String p_detail, int p_index)
	{
		m_details[p_index] = p_detail;
	}
	/** returns the number of elements */
	protected int size()
	{
		// Always 4.
		return m_details.length;
	}

	/** the comment */
	protected String getComment()
	{
		// Comment and destination share slot 0, so setting one overwrites the other.
		return m_details[0];
	}

	/** the comment */
	protected void setComment(String p_comment)
	{
		m_details[0] = p_comment;
	}

	/** the destination */
	protected String getDestination()
	{
		return m_details[0];
	}

	/** the destination */
	protected void setDestination(String p_destination)
	{
		m_details[0] = p_destination;
	}

	/** the event type */
	protected String getEventType()
	{
		// Slot 1 holds event type, size or version, and only one of them at a time.
		return m_details[1];
	}

	/** the event type */
	protected void setEventType(String p_eventType)
	{
		m_details[1] = p_eventType;
	}

	/** the size of a thing */
	protected long getSize()
	{
	    // Throws NumberFormatException if slot 1 is null or not a decimal long.
	    return Long.parseLong(m_details[1]);
	}

	/** the size of a thing */
	protected void setSize(long p_version)
	{
		m_details[1] = Long.toString(p_version);
	}
	/** the size of a thing */
	protected void setSize(String p_version)
	{
		m_details[1] = p_version;
	}

	/** the new-version number */
	protected int getVersion()
	{
		// Throws NumberFormatException if slot 1 is null or not a decimal int, for example after
		// setSize stored a value above the int range.
		return Integer.parseInt(m_details[1]);
	}

	/** the new-version number */
	protected void setVersion(int p_version)
	{
		m_details[1] = Integer.toString(p_version);
	}
	/** the new-version number */
	protected void setVersion(String p_version)
	{
		m_details[1] = p_version;
	}

// private
	private String[] m_details = new String[4];
}
