/*
 * An exception for an unknown principal ID. The message is built as p_msg + " (offending id is " +
 * p_ID + ")", so "No such user" with ID "bob" reads "No such user (offending id is bob)".
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/**
* Could not find the principal with the specified ID
**/
public class InvalidIDException extends WFSSecurityException
{
	public InvalidIDException(String p_ID,String p_msg)
	{
		super(
			new StringBuffer()
				.append(p_msg)
				.append(" (offending id is ")
				.append(p_ID)
				.append(")")
			.toString()
		);
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/InvalidIDException.java,v 42.0 2003/12/05 01:58:24 author2 Exp $");

}
