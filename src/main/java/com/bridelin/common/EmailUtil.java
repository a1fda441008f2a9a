/*
 * Rejects any string that contains a character above 127 and otherwise returns the same string
 * object unchanged.
 */
package com.bridelin.common;

public class EmailUtil
{
    /**
     * Checks that p_emailAddress is ASCII, and returns it unencoded if
     * it is.
     */
    public static String asciifyEmailAddress(String p_emailAddress) 
        throws IllegalArgumentException
    {
        for (int i = 0; i < p_emailAddress.length(); i++) { 
          int c = p_emailAddress.charAt(i);
          // charAt yields values from 0 to 65535, so "é" (233) is rejected, while an empty string
          // passes. A null address throws NullPointerException from length().
          if (c < 0 || c > 127) {
              throw new IllegalArgumentException();
          }         
        }
        return p_emailAddress;
    }
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/EmailUtil.java,v 42.0 2003/12/05 01:58:13 asmith Exp $");
}
