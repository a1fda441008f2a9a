package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * The NoSuchParentDirectoryException is thrown if a parent directory does not exist when
 * performing an operation.
 *
 * @see FileSystemNullResource
 */
public class NoSuchParentDirectoryException extends ContextException
{

  /**
   * Constructor for NoSuchParentDirectoryException.
   * @param p_context Context retained from the last operation that failed.
   */
  public NoSuchParentDirectoryException(Context p_context)
  {
    super(p_context);
  }

  /**
   * Use this variant to put the missing parent's path in the message. The context-only constructor
   * leaves the caller unable to tell which ancestor was absent.
   */
  public NoSuchParentDirectoryException(String p_s,Context p_context)
  {
    super(p_s,p_context);
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/NoSuchParentDirectoryException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
