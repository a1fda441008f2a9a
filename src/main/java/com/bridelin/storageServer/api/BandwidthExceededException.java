package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Thrown when a user has exceeded their bandwidth quota.
 */
public class BandwidthExceededException extends ContextException
{
	/**
	* Construct a BandwidthExceededException
	*/
	public BandwidthExceededException(Context p_context)
	{
		// The context is passed through unchanged to ContextException.
		super(p_context);
	}

	/**
	* Construct a BandwidthExceededException
	*/
	public BandwidthExceededException(String p_s, Context p_context)
	{
		// p_s becomes the exception message, and the context is passed along with it.
		super(p_s, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/BandwidthExceededException.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
