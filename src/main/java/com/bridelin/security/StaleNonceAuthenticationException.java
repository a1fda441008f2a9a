package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.util.XSSLog;

/**
 * Thrown when a user attempts to login to the Bridelin Web File System,
 * and the authenticator used was a nonce that has expired
 *
 */
public class StaleNonceAuthenticationException extends AuthenticationException {

	/** 
	 * Constructor. 
	 */
	public StaleNonceAuthenticationException(String p_msg) {
		super(p_msg);
	}

	/** 
	 * Constructor. 
	 * @param p_exception The exception that caused this one to be thrown
	 */
	public StaleNonceAuthenticationException(String p_msg, Exception p_exception) 
	{
		// With a null cause, only the message is set.
		super(p_msg);
   		if (p_exception != null) 
   		{
			if (p_exception instanceof BridelinException) {
				BridelinException l_xe = (BridelinException)p_exception;
            	// Carries over the cause's logged flag.
            	setLogged(l_xe.getLogged());
         	}

	        try {
	        	// getStackTrace reads the cause's recorded stack without altering it. If
	        	// that fails, it is logged only when info logging is on.
	        	p_exception.getStackTrace();        	
			}
			catch (Exception l_e) {
             if (XSSLog.m_bInfo) XSSLog.logException(XSSLog.INFO, "InternalException:81", 
			 	"Could not fill stack trace for exception " + p_exception.getClass(), p_exception);
	       	}
			m_exception = p_exception;
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass ("$Header: /usr/cvs/wfs42/com/bridelin/security/StaleNonceAuthenticationException.java,v 42.0 2003/12/05 01:58:24 devuser1 Exp $");
}
