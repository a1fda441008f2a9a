package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Creating a QuotaExceededException object.
 *
 * QuotaExceededException is thrown if a quota is exceeded.
 */
public class QuotaExceededException extends ContextException
{

  /**
   * Constructor for QuotaExceededException.
   * @param p_context Context retained from the last operation that failed.
   */
  public QuotaExceededException(Context p_context)
  {
    super(p_context);
  }

  /**
   * Use this variant to say which quota was exceeded and by how much. The context-only constructor
   * gives no message.
   */
  public QuotaExceededException(String p_s,Context p_context)
  {
    super(p_s,p_context);
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/QuotaExceededException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
