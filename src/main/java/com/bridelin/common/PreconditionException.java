/*
 * Contract for exceptions reporting a failed precondition and its status code.
 */
package com.bridelin.common;

public interface PreconditionException
{
     String getPrecondition();

     int getStatusCode();
}
