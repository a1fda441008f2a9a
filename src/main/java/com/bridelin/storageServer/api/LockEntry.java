/*
 * Read-only view of one WebDAV lock, with its ID, owner principal, creation time, type, expiry,
 * depth and WebDAV owner string.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Information about a WebDAV lock.
 */

public interface LockEntry
{
  // Lock types
  public static final int NO_LOCK            = 0;
  /**
   * Lock type codes to compare with getType; NO_LOCK is 0.
   */
  public static final int EXCLUSIVE_LOCK     = 1;
  public static final int SHARED_LOCK        = 2;

  // Depth values
  public static final int ZERO_DEPTH         = 0;
  /**
   * Depth codes to compare with getDepth; no constant is defined for 1, and infinity is encoded as
   * 2.
   */
  public static final int INFINITY_DEPTH     = 2;

  public String getID();
  public String getLockOwnerPrincipalID() throws BridelinException;
  public Timestamp getCreationTimestamp();
  public int getType();
  public Date getExpirationDate();
  public int getDepth();
  public String getWebdavLockOwner();
}
