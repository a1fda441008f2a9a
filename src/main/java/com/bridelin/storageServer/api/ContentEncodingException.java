package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Thrown when an attempt to use content encoding fails
 * when encoding or decoding a content stream.
 *
 */
public class ContentEncodingException extends ContextException
{
	/**
	 * Create a ContentEncodingException using the given error
	 * string and the given Context.
	 *
	 * @param p_error error string
	 * @param p_context context to use in generating the context exception
	 */
	public ContentEncodingException(String p_error, Context p_context)
	{
		// There is only one constructor, so both an error string and a context are always
		// required.
		super(p_error, p_context);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/ContentEncodingException.java,v 42.1 2004/09/14 21:04:38 mbrown Exp $");
}
