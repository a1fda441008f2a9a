package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when an operation that requires full permission rights
 * is attempted
 * on the assigned file system entry, and the requesting user does
 * not have adequate permission rights.
 */
public class EntryPermissionException extends EntryPermissionDeniedException implements PreconditionException
{
	public EntryPermissionException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
	}

	/**
	 * Reported as HTTP 403 Forbidden, the same as the delete and write denials.
	 */
	public int getStatusCode()
	{
		return 403;
	}

	/**
	 * Returns an empty string outside a servlet context.
	 */
	public String getPrecondition()
	{
		// 8 is the permission privilege
		return getEntryPrecondition(8);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryPermissionException.java,v 42.1 2004/09/22 20:00:23 rwhite Exp $");
}
