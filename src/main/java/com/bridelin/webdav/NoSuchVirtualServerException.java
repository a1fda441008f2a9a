/*
 * Signals that a virtual server could not be found or resolved, as a StorageServerException
 * carrying a message and the security context.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Custom Exception thrown during Virtual Server
 * generation and resolution.
 *
 *
 */
public class NoSuchVirtualServerException extends StorageServerException
{
	public NoSuchVirtualServerException(String p_string, Context p_context)
	{
		// Message and context go unchanged to the parent constructor, and no extra state is kept.
		super(p_string,p_context);
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/NoSuchVirtualServerException.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
