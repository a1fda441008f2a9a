/*
 * Turns user text into SQL LIKE patterns that use backslash as the escape character. One method
 * makes every character literal; the other turns DASL wildcards into LIKE ones and rejects stray
 * backslashes.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;

public class JDBCUtil {

	/**
	 * Example: 50%_a\ becomes 50\%\_a\\, so each of the three characters matches only itself.
	 * Empty input returns an empty string.
	 */
	public static String escapeStandardLikeString( String p_string ) {
	
		char[] l_chars = p_string.toCharArray();
		StringBuffer l_return = new StringBuffer();
		
		for (int i=0; i < l_chars.length; i++) {
			if (l_chars[i] == '%') {
				l_return.append("\\%");
			}
			else if (l_chars[i] == '_') {
				l_return.append("\\_");
			}
			else if (l_chars[i] == '\\') {
				l_return.append("\\\\");
			}
			else {
				l_return.append(l_chars[i]);
			}
		}		
		return l_return.toString();
	}

	public static String escapeDavLikeString( String p_string ) throws BadRequestException {
	
		// DASL uses ? to match any single character, which becomes _ in SQL LIKE;
		// a literal _ is escaped, and a backslash may only escape \, ? or %.
		
		char[] l_chars = p_string.toCharArray();
		StringBuffer l_return = new StringBuffer();
		
		for (int i=0; i < l_chars.length; i++) {
		
			// Example: a?b_c\? becomes a_b\_c?. An unescaped % is copied as it is and stays a LIKE
			// wildcard.
			if (l_chars[i] == '?') {
				l_return.append('_');
			}
			else if (l_chars[i] == '_') {
				l_return.append("\\_");
			}
			else if (l_chars[i] == '\\') {
				// A trailing backslash, such as in ab\, has no next character and goes to the
				// exception below.
				if (l_chars.length > i+1) {
					if (l_chars[i+1] == '\\') {
						l_return.append("\\\\");
						i++;
					}
					else if (l_chars[i+1] == '?') {
						l_return.append('?');
						i++;
					}
					else if (l_chars[i+1] == '%') {
						l_return.append("\\%");
						i++;
					}
					else {
						throw new BadRequestException("JDBCUtil:82 Backslash character must be escaped in DASL search queries (" + p_string + ")");
					}
				}
				else {
					throw new BadRequestException("JDBCUtil:86 Backslash character must be escaped in DASL search queries (" + p_string + ")");
				}
			}
			else {
				l_return.append(l_chars[i]);
			}
		}
		
		return l_return.toString();
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/JDBCUtil.java,v 42.0 2003/12/05 01:58:15 devuser Exp $");
}
