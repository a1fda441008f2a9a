package com.bridelin.common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the version header of each class as it is loaded. Called from class initialisers, so it
 * uses no other product class and never throws.
 */
public final class ClassVersionCache
{
    private static final List s_headers = new ArrayList();

    private ClassVersionCache() {}

    /**
     * Records the given version header and returns it.
     */
    public static String addClass(String p_rcsHeader)
    {
        synchronized (s_headers)
        {
            s_headers.add(p_rcsHeader);
        }
        return p_rcsHeader;
    }
}
