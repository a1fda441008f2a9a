package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when an operation that results in the file system entry
 * being removed is attempted
 * on the assigned file system entry, and the requesting user does
 * not have permission to delete the entry.
 */
public class EntryDeleteException extends EntryPermissionDeniedException implements PreconditionException
{
	public EntryDeleteException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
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
	 * Outside a servlet context this returns an empty string instead of a need-privileges element.
	 */
	public String getPrecondition()
	{
		// 5 is the delete privilege
		return getEntryPrecondition(5);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryDeleteException.java,v 42.1 2004/09/22 20:00:23 rwhite Exp $");
}
