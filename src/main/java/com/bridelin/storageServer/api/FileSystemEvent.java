package com.bridelin.storageServer.api;

import java.sql.Timestamp;

/**
 * FileSystemEvent.java - This interface is used FOR INTERNAL USE ONLY
 */

public interface FileSystemEvent
{

  /**
   * When the event took place, as a java.sql.Timestamp rather than a plain Date.
   */
  Timestamp getEventDate();

}
