package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Thrown when a file system entry exists with the same name
 * under the same parent directory
 */
public class DuplicateEntryException extends ContextException
{
	/**
	 * Initialize the DuplicateEntryException using 
	 * the given Context.
	 *
	 * @param p_context context to use in generating the context exception
	 */
	public DuplicateEntryException(Context p_context)
	{
		// Used when only the context is available and there is no extra message.
		super(p_context);
	}
	
	/**
	 * Initialize the DuplicateEntryException using 
	 * the given error string and Context.
	 *
	 * @param p_s error string to include in this exception
	 * @param p_context context to use in generating the context exception
	 */
	public DuplicateEntryException(String p_s, Context p_context)
	{
		// p_s is passed up as the message text, together with the context.
		super(p_s, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/DuplicateEntryException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
