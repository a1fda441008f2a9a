/*
 * Static factory that picks the context implementation by argument list: servlet request and
 * response give a BridelinServletContextImpl, which authenticates in its constructor; adding input
 * and output prefixes gives an HTTPContextImpl; and a ready user gives a plain ContextImpl. The
 * private constructor keeps the class from being instantiated.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.BridelinServletContextImpl;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextFactory {

	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/ContextFactory.java,v 42.0 2003/12/05 01:58:24 mdoe Exp $");

	/**
	 * Authentication and session errors raised while constructing the context reach the caller as
	 * exceptions from this call.
	 */
	public static BridelinServletContext create(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop) throws BridelinException
		{
			return new BridelinServletContextImpl(p_req, p_res, p_prop);
		}

	public static HTTPContext create(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop, String p_servletInPrefix, String p_servletOutPrefix) throws BridelinException
		{ return new HTTPContextImpl(p_req, p_res, p_prop, p_servletInPrefix, p_servletOutPrefix); }

	public static Context create(UserBase p_user, Properties p_prop) throws BridelinException
		{
		return new ContextImpl(p_user, p_prop);
		}

	private ContextFactory() {}
	}
