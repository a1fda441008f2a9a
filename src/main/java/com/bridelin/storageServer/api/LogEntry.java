package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;

/**
 * Logging information for a file.
 *
 * @see com.bridelin.storageServer.api.FileSystemFile#getAccessLogs
 */

public interface LogEntry
{
  public String getEntryName();
  public int getEntryVersion();
  public VirtualServer getEntryVirtualServer();
  /**
   * Only the two principal ID getters declare BridelinException. The other values are returned
   * without a checked failure.
   */
  public String getAccessingUserPrincipalID() throws BridelinException;
  public String getAction();
  public Timestamp getAccessTimestamp();
  public String getAccessIPAddress();
  public String getExtraInfo();
  public long getEntrySize();
  public String getEntryOwnerPrincipalID() throws BridelinException;
}
