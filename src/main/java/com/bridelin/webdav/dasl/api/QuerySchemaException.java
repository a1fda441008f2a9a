package com.bridelin.webdav.dasl.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Exception to indicate there was a problem with the resource.
 */
public class QuerySchemaException extends ContextException
{
	/**
	 * Constructor 
	 * @param p_virtualServer VirtualServer the resource is in
	 * @param p_href Full href for resource that had the problem
	 * @param p_context Current Context
	 */
	public QuerySchemaException(VirtualServer p_virtualServer, String p_href, Context p_context)
	{
		// No message reaches the superclass. The problem resource is identified only by the href
		// and virtual server kept here.
		super(p_context);
		m_href = p_href;
		m_virtualServer = p_virtualServer;
	}
	
	/**
	 * Returns the full href of the resource that had the problem.
	 * @return String href.
	 */
	public String getHref()
	{
		return m_href;
	}

	/**
	 * Returns the <code>VirtualServer</code> to which this exception applies.
	 * @return the virtualServer the resource is in.
	 */
	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	/**
	 * Both are stored as given, without checks, and may be null.
	 */
	private String m_href;
	private VirtualServer m_virtualServer;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/api/QuerySchemaException.java,v 42.0 2003/12/05 01:58:38 bjones Exp $");
}
