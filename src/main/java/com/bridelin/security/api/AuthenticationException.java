package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

/**
 * Thrown when the encrypted password doesn't match.
 */
public class AuthenticationException extends WFSSecurityException
	{
	
	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/AuthenticationException.java,v 42.0 2003/12/05 01:58:24 mdoe Exp $");

	public AuthenticationException(String p_msg)
		{
		super(p_msg);	
		}
		
	/**
	 * If the cause is a BridelinException, its logged flag is copied. The cause is kept in
	 * m_exception, and a null cause leaves both untouched.
	 */
	public AuthenticationException(String p_msg, Exception p_e)
		{
		super(p_msg);
		
		if (p_e!=null)
			{
			if (p_e instanceof com.bridelin.common.api.BridelinException)
				{
				BridelinException pie = (BridelinException) p_e;
				this.setLogged(pie.getLogged());
				}
				
			// Capture the stack trace
			try {
				// getStackTrace captures the cause's original trace without altering it. A failure
				// here is only logged and never rethrown.
				p_e.getStackTrace();
			} catch ( Exception l_e ) {
				if ( XSSLog.m_bInfo )
					XSSLog.logException(XSSLog.INFO, "InternalException:81", "Could not fill stack trace for exception "+p_e.getClass(), p_e);
			}	
			m_exception=p_e;		
			}
		
		}
	}
