package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * The InvalidEntryNameException is thrown if invalid characters are found in a file
 * or directory name.
 */
public class InvalidEntryNameException extends ContextException
{

  /**
   * Constructor for InvalidEntryNameException.
   * @param p_context Context retained from the last operation that failed.
   */
  public InvalidEntryNameException(Context p_context)
  {
    super(p_context);
  }

  /**
   * This variant also carries a message, so the thrown exception can name the entry or character
   * that was rejected. The context-only constructor gives no detail.
   */
  public InvalidEntryNameException(String p_s,Context p_context)
  {
    super(p_s,p_context);
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/InvalidEntryNameException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
