/*
 * Parameter holding a non-negative long, stored as decimal text in ParameterImpl and converted on
 * each read and write.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public class LongParameter extends ParameterImpl {
	public LongParameter(int p_index, String p_name, long p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, Long.toString(p_defaultValue), p_isGlobal);
	}

	public long getLongValue()
	{
		// Parses the stored text on every call; text that is not a long throws
		// NumberFormatException.
		return Long.parseLong(getValue());
	}

	public void setLongValue(long p_value, Context p_context) throws NumberFormatException, BridelinException
	{
		super.setParameterValue(Long.toString(p_value), p_context);
	}

	protected String checkValid(String p_value)
	{
		try
		{
			// Returns null when the value is valid and an error key otherwise: "42" and "0" pass,
			// while "-5" and "abc" both return LONG_MUST_BE_POSITIVE_FORMAT.
			long l_newValue = Long.parseLong(p_value);
			if(l_newValue < 0)
				return "LONG_MUST_BE_POSITIVE_FORMAT";
			return null;
		}
		catch(NumberFormatException l_nfe)
		{
			return "LONG_MUST_BE_POSITIVE_FORMAT";
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/LongParameter.java,v 42.0 2003/12/05 01:58:26 devuser2 Exp $");
}
