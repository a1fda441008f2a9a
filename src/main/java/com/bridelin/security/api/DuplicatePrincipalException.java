package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Signifies that a Principal operation failed because a Principal with the same id already exists.
 */
public class DuplicatePrincipalException extends WFSSecurityException
	{
	String m_principalID;
	
	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/DuplicatePrincipalException.java,v 42.0 2003/12/05 01:58:24 mdoe Exp $");

	/**
	 * @param p_principalID the principalID that is already present in the Principal table, not null
	 * @param p_msg message, not null
	 */
	public DuplicatePrincipalException(String p_principalID, String p_msg)
	    {
	    // Example: ("u1", "Create failed") gives "Create failed (duplicate principal id is u1)".
	    // The bare id is kept for getDuplicatePrincipalID.
	    super(p_msg + " (duplicate principal id is " + p_principalID + ")");
		m_principalID = p_principalID;
	    }

	public String getDuplicatePrincipalID()
		{
		return m_principalID;
		}
	}
