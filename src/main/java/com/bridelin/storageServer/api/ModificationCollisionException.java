package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Creating a ModificationCollisionException object.
 * This exception is thrown when a collision occurs while modifying a resource.
 */

public class ModificationCollisionException extends StorageServerException
{

  /**
   * This extends StorageServerException instead of ContextException, so handlers that catch
   * StorageServerException also catch collisions.
   */
  public ModificationCollisionException(String p_errorMessage, Context p_context)
  {
    super(p_errorMessage, p_context);
  }
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/ModificationCollisionException.java,v 1.2 2004/06/28 23:20:33 bkorver Exp $");
}
