package com.bridelin.webdav.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * <p>Description: This is for indicating that there is a problem with the request itself.
 */

public class BadRequestException extends BridelinException
{
  /**
   * Keeps the causing exception in the inherited m_exception field; the single-argument form
   * leaves it unset.
   */
  public BadRequestException(String p_s, Exception p_exception)
  {
    super(p_s);
    m_exception = p_exception;
  }

  public BadRequestException(String p_s)
  {
    super(p_s);
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/api/BadRequestException.java,v 42.0 2003/12/05 01:58:37 jsmith Exp $");
}
