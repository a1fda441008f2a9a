/*
 * Reports that a principal search matched too many entries. It has a fixed message and a 403
 * status.
 */
package com.bridelin.security.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;

public class MatchQuotaExceededException extends WFSSecurityException implements PreconditionException
{
	public MatchQuotaExceededException()
	{
		super("Too many principals match the query.");
	}
	
	public int getStatusCode() 
	{
		return 403;
	}
	
	public String getPrecondition() 
	{
		// The precondition is always the empty number-of-matches-within-limits DAV element.
		return Xml.DavElement("number-of-matches-within-limits");
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/MatchQuotaExceededException.java,v 42.2 2004/10/13 11:53:45 author3 Exp $");

}
