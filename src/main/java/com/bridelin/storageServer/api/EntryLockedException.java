package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when the requesting user does not have
 * adequate lock permissions on the assigned file system entry.
 */
public class EntryLockedException extends EntryPermissionDeniedException
{
	/**
	 * Only sets up the entry details shared with other permission denials. It adds no status code
	 * or precondition.
	 */
	public EntryLockedException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryLockedException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
