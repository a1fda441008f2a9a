/*
 * A permission-denied failure for an entry that adds nothing to its superclass. It defines no
 * status code or precondition of its own.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class EntryConditionsException extends EntryPermissionDeniedException
{
	public EntryConditionsException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
	{
		super(p_virtualServer, p_entryName, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/EntryConditionsException.java,v 42.1 2004/09/22 20:00:23 rwhite Exp $");
}
