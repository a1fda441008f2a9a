package com.bridelin.util;

/**
 * Enumeration of int values.
 */
public interface IntEnumeration
{
    boolean hasMoreElements();
    int nextElement();
}
