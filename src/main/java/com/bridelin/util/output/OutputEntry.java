package com.bridelin.util.output;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Date;

/**
 * Container for output messages - used only internally at this point. Really a struct.
 * 
 */
public class OutputEntry
{

	/**
	 * Message-only entry. Type and location stay null, which tells XSSLogger to write just the
	 * timestamp and message.
	 */
	protected OutputEntry(Date p_date, Object p_object)
	{
		m_date = p_date;
		m_object = p_object;
		m_strType = null;
		m_strLoc = null;

	}

	/**
	 * Full entry. XSSLogger writes type and location as tab-separated columns before the message.
	 */
	protected OutputEntry(Date p_date, String p_strType, String p_strLoc, Object p_object)
	{
		m_date = p_date;
		m_object = p_object;
		m_strType = p_strType;
		m_strLoc = p_strLoc;
	}

	/**
	 * Date stamp
	 */
	protected Date m_date;

	/**
	 * Message text or String array of message parts
	 */
	protected Object m_object;

	/**
	 * Type of error message
	 */
	protected String m_strType;

	/**
	 * Location of error message generation
	 */
	protected String m_strLoc;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/output/OutputEntry.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
