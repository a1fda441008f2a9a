package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

/**
 * This is a generic security-related exception.
 */
public class WFSSecurityException extends com.bridelin.common.api.BridelinException
	{

	/**
	 * Constructor for WFSSecurityException
	 *
	 * @param p_msg message string describing the error
	 */
	public WFSSecurityException(String p_msg)
			{
    		super(p_msg);
		}

	/**
	 * Constructor for WFSSecurityException
	 *
	 * @param p_msg message string describing the error
	 * @param p_e underlying exception cause
	 */
	public WFSSecurityException(String p_msg, Exception p_e)
			{
    		// The cause is not passed to the superclass; it is kept in m_exception, and a null
    		// cause leaves it unset.
    		super(p_msg);

			if(p_e != null) {
				if (p_e instanceof BridelinException) {
					// A BridelinException cause hands its logged flag to this wrapper.
					this.setLogged(((BridelinException) p_e).getLogged());
				}

				try{
					p_e.getStackTrace();
				}catch(Exception l_e){
					// A failure while reading the cause's trace is logged at info level only and
					// never stops construction.
					if (XSSLog.m_bInfo)
					{
						XSSLog.logException(XSSLog.INFO,
								   "InternalException:81",
								   "Could not fill stack trace for exception "+p_e.getClass(),
								   p_e);
					}
				}

				m_exception = p_e;
			}
		}

	//---------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------

	/** RCS Version String */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/WFSSecurityException.java,v 42.0 2003/12/05 01:58:24 devuser2 Exp $");
}
