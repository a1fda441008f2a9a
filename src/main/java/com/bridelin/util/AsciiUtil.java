package com.bridelin.util;

/**
 * ASCII checks.
 */
public class AsciiUtil
{
    private AsciiUtil() {}

    /**
     * True if every character of the string is 7-bit ASCII.
     */
    public static boolean isAscii(String p_string)
    {
        if (p_string == null)
            return true;
        for (int i = 0; i < p_string.length(); i++)
        {
            if (p_string.charAt(i) > 127)
                return false;
        }
        return true;
    }
}
