/*
 * Base exception for install-model failures: each public constructor sets the BridelinException
 * message and, when a cause is given, stores it in the inherited m_exception field.
 */
package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

public class InstallModelException extends BridelinException
{
	/**
	 * p_location is not stored; only p_message reaches the superclass.
	 */
	public InstallModelException(String p_location, String p_message)
	{
		super(p_message);
	}

	public InstallModelException(String p_location, String p_message, Exception p_exception)
	{
		// Delegates to the two-argument form, then records the cause.
		this(p_location, p_message);

		m_exception = p_exception;
	}

	public InstallModelException(String p_location, Exception p_exception)
	{
		// the location doubles as the message here
		super(p_location);

		m_exception = p_exception;
	}

	/**
	 * Private, so no other class can create one without arguments.
	 */
	private InstallModelException()
	{
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/installer/InstallModelException.java,v 1.4 2004/07/02 00:27:14 rroe Exp $");
}
