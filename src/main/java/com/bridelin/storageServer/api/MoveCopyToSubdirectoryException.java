package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * The MoveCopyToSubdirectoryException is thrown for a directory move or copy into a subdirectory of itself.
 */
public class MoveCopyToSubdirectoryException extends ContextException
{

  /**
   * Constructor for MoveCopyToSubdirectoryException.
   * @param p_context Context retained from the last operation that failed.
   */
  public MoveCopyToSubdirectoryException(Context p_context)
  {
    super(p_context);
  }

  /**
   * Use this variant to name the source and target directories in the message. The context-only
   * constructor carries no detail about the offending move or copy.
   */
  public MoveCopyToSubdirectoryException(String p_s,Context p_context)
  {
    super(p_s,p_context);
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/MoveCopyToSubdirectoryException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
