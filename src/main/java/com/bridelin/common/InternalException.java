package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

/**
 *
 * Use this exception when some event happens indicating that there is a bug or
 * logical error otherwise hidden by our code.
 * 
 */

public class InternalException extends BridelinException
{

	public InternalException()
	{
		super();
	}

	/**
	 * Use this constructor to make a how/what/why/who message.
	 * Put how, what, why and who information in the message.
	 */
	public InternalException(String p_s)
	{
		super(p_s);
	}

	/**
	 * Use this constructor to make a how/what/why/who message
	 * that wraps the exception which caused it.
	 */
	public InternalException(String p_s, Exception p_e)
	{
		super(p_s);
		// A null cause is accepted; in that case no wrapped exception is kept.
		if (p_e != null) {
			// The logged flag is copied from a wrapped BridelinException.
			if (p_e instanceof BridelinException) 
				setLogged(((BridelinException)p_e).getLogged());
			// The stack trace is materialized only for checked causes. getStackTrace keeps the
			// cause's original trace, and any failure is only logged.
			if (!(p_e instanceof java.lang.RuntimeException)) {
				try {
					p_e.getStackTrace(); // this thing is costly
				} catch (Exception l_e) {
					if (XSSLog.m_bInfo)
						XSSLog.logException(XSSLog.INFO, "InternalException:81", "Could not fill stack trace for exception "+p_e.getClass(), p_e);
				} 
			}
			this.m_exception = p_e;
		}
	}

	/// CONSTANTS ///////////////////////////////////////////////

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/InternalException.java,v 42.0 2003/12/05 01:58:13 devuser2 Exp $");
};
