package com.bridelin.common.api;

/**
 * Thrown when a value is asked for that has not been set.
 */
public class NoValueException extends BridelinException
{
    public NoValueException() {}
    public NoValueException(String p_s) { super(p_s); }
}
