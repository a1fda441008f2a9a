package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
 * Execution of a method is cancelled because a parameter value did not
 * actually change value by the method call.
 *
 */
public class ParameterValueUnchangedException extends InternalException
{
  /**
   * This extends InternalException and declares no constructor, so only the implicit no-argument
   * one exists and no Context is carried.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/ParameterValueUnchangedException.java,v 1.3 2004/07/21 23:10:34 blind Exp $");
}
