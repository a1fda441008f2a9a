package com.bridelin.storageServer.smb;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.Collection;

/**
 * Generates a NetBIOS name from a virtual server name.
 * Each generated name will be unique against a given list of names.
 *
 */

public class NetBIOSName
{

    /**
     * Tries salts 0 to 999 in order and returns the first candidate absent from
     * p_unavailableNames. The comparison is exact, and candidates are upper case. Returns "" when
     * all 1000 candidates are taken.
     */
    public static String generateNetBIOSName(String[] p_unavailableNames, String p_seedName)
    {
        for (int l_attempt = 0; l_attempt < MAX_ATTEMPTS; l_attempt++)
        {
            String l_name = generateSaltedNetBIOSName(p_seedName, l_attempt);
            if (StringUtil.stringArrayIndexOf(p_unavailableNames, l_name) == -1)
            {
                return l_name;
            }
        }
        XSSLog.log(XSSLog.ADMIN_ERROR, "NetBIOSName:43", "Unable to generate unique NetBIOS name for " + p_seedName);
        return "";
    }

    /**
     * Same search, using the collection's contains.
     */
    public static String generateNetBIOSName(Collection p_unavailableNames, String p_seedName)
    {
        for (int l_attempt = 0; l_attempt < MAX_ATTEMPTS; l_attempt++)
        {
            String l_name = generateSaltedNetBIOSName(p_seedName, l_attempt);
            if (!p_unavailableNames.contains(l_name))
            {
                return l_name;
            }
        }
        XSSLog.log(XSSLog.ADMIN_ERROR, "NetBIOSName:58", "Unable to generate unique NetBIOS name for " + p_seedName);
        return "";
    }

    /**
     * Generates a NetBIOS unique friendly name from a given volume name.
     *
     * @param p_name FQDN to generate netbios name from
     * @param p_salt index to salt name with if it is not unique
     * @return String netbios name
     */

    private static String generateSaltedNetBIOSName(String p_name, int p_salt)
    {
        // Only the first label of a dotted name is kept, so "files.example.com" gives "FILES"; the
        // '.' in m_validChars can therefore never appear.
        String l_work = new String( p_name );

        int l_dot = l_work.indexOf(".");
        if (l_dot > -1) l_work = l_work.substring( 0, l_dot );

        // Salt 0 adds nothing. Other salts append their digits and shorten the kept prefix so the
        // total stays at most 15. For example, "ACCOUNTINGSERVER" with salt 12 gives
        // "ACCOUNTINGSER" + "12".
        String l_salt = (p_salt == 0 ? "" : Integer.toString( p_salt ));
        int l_len = NETBIOS_LEN - l_salt.length();

        // make uppercase and retain up to l_len characters, dropping invalid chars

        l_work = l_work.toUpperCase();

        StringBuffer l_final = new StringBuffer(l_len);

        // The limit counts kept characters, so dropped characters do not use up length.
        for ( int i=0 ; ( l_final.length() < l_len && i < l_work.length() ); ++i )
        {
            char l_char = l_work.charAt(i);

            // A leading '*' is skipped here; a '*' elsewhere is still dropped because neither test
            // below accepts it.
            if ( l_char != '*' || i != 0 )
            {
                // isLetterOrDigit also accepts non-ASCII letters and digits.
                if ( Character.isLetterOrDigit(l_char)  || validateNonAlphanumeric(l_char))
                {
                    l_final.append(l_char);
                }
            }
        }

        // If every character was dropped, the name is the salt alone.
        l_final.append( l_salt );

        return l_final.toString();
    }



    //Non-alphanumeric characters allowed in a NetBIOS name.
    //The asterisk (*) is not allowed since it is reserved as a wildcard character.
    private static final char[] m_validChars =  { '!',
                                                  '#',
                                                  '$',
                                                  '%',
                                                  '&',
                                                  '\'',
                                                  '(',
                                                  ')',
                                                  '-',
                                                  '.',
						                      '@',
					                          '^',
                                                  '_',
                                                  '{', 
                                                  '}', 
                                                  '~' };

    /**
     * Maximum name length, including the salt digits.
     */
    private final static int NETBIOS_LEN = 15;

    /**
     * Bounds the number of salts tried per name.
     */
    private final static int MAX_ATTEMPTS = 1000;

    private static boolean validateNonAlphanumeric( char p_char )
    {
        for (int i = 0; i < m_validChars.length; i++)
        {
            if (p_char == m_validChars[i])
                return true;
        }
        return false;
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/NetBIOSName.java,v 42.0 2003/12/05 01:58:34 devuser2 Exp $");
}
