/*
 * Validates path-valued parameters. ParameterImpl calls checkValid before storing a value. It
 * accepts the empty string or "/". Any other value must start with a slash and must contain no
 * character that isSafeUrlChar rejects.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

/**
 * PathParameter takes input that is, or is intended to be, a path.
 */

public class PathParameter extends ParameterImpl {

    protected String checkValid(String p_value){
	// A null value throws NullPointerException here, because equals is called on it.
	if (p_value.equals("") || p_value.equals("/")) return null;
	if (!p_value.startsWith("/")) return "PARAM_MUST_BE_PATH";
	// For example, "/a b" passes the leading-slash check but stops at the space and returns
	// ILLEGAL_CHARACTERS_IN_PATH.
	for (int i=0; i<p_value.length(); i++) {
	    if( !isSafeUrlChar(p_value.charAt(i)) ) return "ILLEGAL_CHARACTERS_IN_PATH";
	}
	return null;
    }

    private boolean isSafeUrlChar(char p_char) {
	switch(p_char) {
	    case ' ':
	    case '"':
	    case '#':
	    case '&':
	    case '\'':
	    case ':':
	    case ';':
	    case '<':
	    case '=':
	    case '>':
	    case '?':
	    case '@':
	    case '[':
	    case ']':
	    case '^':
	    case '{':
	    case '|':
	    case '}':
		return false;
	    default:
		return true;
	    }
    }

    public PathParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal){
	super(p_index,  p_name,  p_defaultValue, p_isGlobal);
    }
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/PathParameter.java,v 42.0 2003/12/05 01:58:26 bkorver Exp $");
}
