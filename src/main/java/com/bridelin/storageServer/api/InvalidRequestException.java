/*
 * Exception carrying a Context for an invalid request, with an optional underlying cause.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class InvalidRequestException extends ContextException
{
  public InvalidRequestException(String p_s,Exception p_exception,Context p_context)
  {
    super(p_s,p_context);
    // The cause goes into the m_exception field inherited from ContextException; the two-argument
    // constructor does not assign it.
    m_exception = p_exception;
  }

  public InvalidRequestException(String p_s,Context p_context)
  {
    super(p_s,p_context);
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/InvalidRequestException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
