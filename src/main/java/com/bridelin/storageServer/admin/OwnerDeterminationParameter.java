/*
 * Parameter at index OWNER_DETERMINATION_METHOD that stores PARENT or PROGRAMMATIC as text, with
 * codes 0 and 1 mapped in both directions through getCode.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

public class OwnerDeterminationParameter extends ParameterImpl
	{
		public OwnerDeterminationParameter(String p_name, String p_defaultValue, boolean p_isGlobal)
		{
			super(Parameters.OWNER_DETERMINATION_METHOD, p_name, p_defaultValue, p_isGlobal);
		}
	
		public int getIntValue()
		{
			// Text that getCode does not recognise is returned as -1.
			return getCode(getValue());
		}
	
		public void setIntValue(int p_value, Context p_context) throws NumberFormatException, BridelinException
		{
			// 0 is written as PARENT and 1 as PROGRAMMATIC; any other number is written as its
			// decimal text, so 5 becomes "5", which getCode maps to -1.
			super.setParameterValue(p_value == 0 ? "PARENT" : p_value == 1 ? "PROGRAMMATIC" : Integer.toString(p_value), p_context);
		}
	
		protected String checkValid(String p_value)
		{
			// Only codes 0 and 1 are valid; anything else returns the
			// MUST_BE_PARENT_OR_PROGRAMMATIC key.
			int l_tempValue = getCode(p_value);
	
			/* if it's neither parent nor programmatic then we have a problem */
			if( !((l_tempValue == 0) || (l_tempValue == 1) ) )
			{
				return "MUST_BE_PARENT_OR_PROGRAMMATIC";
			}
			else
			{
				return null;
			}
		}
		
		private int getCode(String p_value)
		{
			// Matching ignores case and accepts both the single-m and the double-m spelling of
			// programmatic; a null value throws NullPointerException.
			if(p_value.equalsIgnoreCase("PARENT"))
			{
				return 0;
			}
			else if(p_value.equalsIgnoreCase("PROGRAMATIC") || p_value.equalsIgnoreCase("PROGRAMMATIC"))
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}
	
	
	
		private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/OwnerDeterminationParameter.java,v 42.0 2003/12/05 01:58:26 devuser2 Exp $");
	}
