package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when the requesting user does not have
 * adequate write permissions on the assigned file system entry.
 */
public class EntryWriteException extends EntryPermissionDeniedException implements PreconditionException
{
	public EntryWriteException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
	}

	/**
	 * Reported as HTTP 403 Forbidden.
	 */
	public int getStatusCode()
	{
		return 403;
	}

	/**
	 * Outside a servlet context this yields an empty string rather than a need-privileges element.
	 */
	public String getPrecondition()
	{
		// 1 is the write privilege
		return getEntryPrecondition(1);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryWriteException.java,v 42.1 2004/09/22 20:00:23 rwhite Exp $");
}
