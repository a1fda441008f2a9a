package com.bridelin.webdav.dasl.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Exception to indicate a problem with the scope in the DASL query.
 */
public class ScopeException extends ContextException
{
	/**
	 * Constructor
	 * @param p_context Current Context
	 */
	public ScopeException(Context p_context)
	{
		super(p_context);
	}

	/**
	 * Constructor 
	 * @param p_s Message
	 * @param p_context Current Context
	 */
	public ScopeException(String p_s, Context p_context)
	{
		super(p_s, p_context);
	}

	/**
	 * Constructor 
	 * @param p_s Message
	 * @param p_e Parent exception
	 * @param p_context Current Context
	 */
	public ScopeException(String p_s, Exception p_e, Context p_context)
	{
		super(p_s, p_context);
		if (p_e instanceof BridelinException)
			setLogged(((BridelinException)p_e).getLogged());
	    
		m_exception = p_e;
	}
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/api/ScopeException.java,v 42.0 2003/12/05 01:58:38 bjones Exp $"); 
}
