/*
 * Restricts the root-view parameter to the words auth, none or all, in any case. checkValid maps
 * the text through getCode and rejects anything that does not equal one of the three
 * ROOT_VIEW_STATE codes. getIntValue returns the same code for the current value.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

public class RootViewParameter extends ParameterImpl {

        protected String checkValid(String p_value){
	        // Matching ignores case, so "AUTH" is accepted, while "everyone" maps to -1 and gets
	        // MUST_BE_NONE_ALL_AUTH.
	        int l_tempValue = getCode(p_value);
	        if ( l_tempValue != Parameters.ROOT_VIEW_STATE_AUTHENTICATED && l_tempValue != Parameters.ROOT_VIEW_STATE_EVERY_ONE && l_tempValue != Parameters.ROOT_VIEW_STATE_NO_ONE ){
		        return "MUST_BE_NONE_ALL_AUTH";
	        }
	        return null;
        }

	// auth -> 2, none -> 0, all -> 1, anything else -> -1
	private int getCode(String p_value){
		if ( p_value.equalsIgnoreCase("auth") ){
			return Parameters.ROOT_VIEW_STATE_AUTHENTICATED;
		} else if ( p_value.equalsIgnoreCase("none") ){
			return Parameters.ROOT_VIEW_STATE_NO_ONE;
		} else if ( p_value.equalsIgnoreCase("all") ){
			return Parameters.ROOT_VIEW_STATE_EVERY_ONE;
		}
		return -1;
	}

        public RootViewParameter(String p_name, String p_defaultValue, boolean p_isGlobal){
	        // The index is always ROOT_VIEW_STATE, so validation for this parameter goes through
	        // the override above and not through ParameterImpl's index checks.
	        super(Parameters.ROOT_VIEW_STATE,  p_name,  p_defaultValue, p_isGlobal);
        }

        public int getIntValue() {
		return getCode(this.getValue());
	}
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/RootViewParameter.java,v 42.0 2003/12/05 01:58:26 bkorver Exp $");
}
