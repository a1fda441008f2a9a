package com.bridelin.common;

import java.security.SecureRandom;

/**
 * Random values from a SecureRandom.
 */
public class RandomUtil
{
    private static final char[] URL_SAFE_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private static final SecureRandom s_random = new SecureRandom();

    private RandomUtil() {}

    /**
     * A random ID of the given length made of letters, digits, '-' and '_'.
     */
    public static String generateURLSafeRandomID(int p_length)
    {
        char[] l_id = new char[p_length];
        for (int i = 0; i < p_length; i++)
        {
            l_id[i] = URL_SAFE_CHARS[s_random.nextInt(URL_SAFE_CHARS.length)];
        }
        return new String(l_id);
    }

    public static int getRandomInt()
    {
        return s_random.nextInt();
    }
}
