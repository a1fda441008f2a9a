/*
 * A security exception for password errors that carries only the caller's message.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

public class PasswordException extends WFSSecurityException
{
	/**
	 * Constructor for PasswordException.
	 */
	public PasswordException(String p_msg)
	{
		super(p_msg);
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/PasswordException.java,v 42.0 2003/12/05 01:58:24 author2 Exp $");

}
