package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Security interface to be implemented for your FileSystemSecurityManager
 * (in order to run the SMBServer using your security rules.)
 * 
 * Please consider utilizing the files
 * @see FileSystemStandardSecurityManager
 * @see FileSystemAdminSecurityManager
 * as a reference in writing your own class.
 */

public interface FileSystemSecurityManager2
{

  /**
   * Checks if the entry is readable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is readable, otherwise false
   */
  public boolean isEntryReadable(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Checks if the entry is writeable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is writeable, otherwise false
   */
  public boolean isEntryWriteable(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Checks if the entry is deletable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is deletable, otherwise false
   */
  public boolean isEntryDeleteable(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Checks if the entry is permissionable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is permissionable, otherwise false
   */
  public boolean isEntryPermissionable(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Checks if the context user is the owner of the entry
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the context user owns the entry, otherwise false
   */
  public boolean isEntryOwner(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Checks if the entry is unlocked, or its locks may be released by the context user
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is unlocked, otherwise false
   */
  public boolean isEntryUnlocked(FileSystemEntry p_entry) throws BridelinException;


  /**
   * Verifies that we have bandwidth for this operation
   *
   * @param p_topLevelDirectoryVirtualServer top level directory virtual server
   * @param p_topLevelDirectory top level directory
   * @param p_ctx context to perform the operation under
   *
   * @return true if we have bandwidth, otherwise false
   */
  public boolean verifyBandwidth(VirtualServer p_topLevelDirectoryVirtualServer, String p_topLevelDirectory, Context p_ctx) throws BridelinException;
  
  
  /**
   * Determines if a UserBase matches the given Context
   * 
   * @param p_user user-implementation to match to the given Context
   * @param p_ctx context to perform the operation under
   * @return true if p_user is "the right user" for p_ctx; false otherwise.
   */
  public boolean doesUserMatchContext( UserBase p_user, Context p_ctx ) throws BridelinException;


}
