package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Thrown when an operation that requires owership rights
 * is attempted
 * on the assigned file system entry, and the requesting user does
 * not have permission to assume the rights of the owner.
 */
public class EntryOwnerException extends EntryPermissionDeniedException
{
	/**
	 * Adds no status code or precondition. It only identifies the entry where owner rights were
	 * refused.
	 */
	public EntryOwnerException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryOwnerException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
