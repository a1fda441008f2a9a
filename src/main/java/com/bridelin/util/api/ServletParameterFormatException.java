package com.bridelin.util.api;

/**
 * Thrown when a servlet parameter does not have the expected form.
 */
public class ServletParameterFormatException extends Exception
{
    public ServletParameterFormatException(String p_s) { super(p_s); }
}
