package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * A FileSystemSecurityManager that grants every operation.
 */
public final class FileSystemAdminSecurityManager implements FileSystemSecurityManager3
{

  // acquire a singleton instance
  public static FileSystemAdminSecurityManager getInstance()
  {
    // Created on the first call; every later call returns that same instance.
    if (m_singleton == null)
    {
      m_singleton = new FileSystemAdminSecurityManager();
    }
    return m_singleton;
  }


  /**
   * Checks if the entry is readable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is readable, otherwise false
   */
  public boolean isEntryReadable(FileSystemEntry p_entry) throws BridelinException
  {
    // Grants read on every entry; p_entry is never examined, so neither its flags nor the context
    // user affect the result.
    return true;
  }


  /**
   * Checks if the entry is writeable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is writeable, otherwise false
   */
  public boolean isEntryWriteable(FileSystemEntry p_entry) throws BridelinException
  {
    return true;
  }


  /**
   * Checks if the entry is deletable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is deletable, otherwise false
   */
  public boolean isEntryDeleteable(FileSystemEntry p_entry) throws BridelinException
  {
    // Delete is granted even when the entry's own delete flags are unset.
    return true;
  }


  /**
   * Checks if the entry is permissionable
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is permissionable, otherwise false
   */
  public boolean isEntryPermissionable(FileSystemEntry p_entry) throws BridelinException
  {
    return true;
  }


  /**
   * Checks if the context user is the owner of the entry
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the context user owns the entry, otherwise false
   */
  public boolean isEntryOwner(FileSystemEntry p_entry) throws BridelinException
  {
    // Treats the context user as owner of every entry, so any owner-only rule in a caller always
    // passes.
    return true;
  }


  /**
   * Checks if the entry is unlocked, or its locks may be released by the context user
   *
   * @param p_entry the filesystem entry to perform the operation on
   *
   * @return true if the entry is unlocked, otherwise false
   */
  public boolean isEntryUnlocked(FileSystemEntry p_entry) throws BridelinException
  {
    // Existing locks are ignored; a locked entry is reported as unlocked.
    return true;
  }


  /**
   * Verifies that we have bandwidth for this operation
   *
   * @param p_topLevelDirectoryVirtualServer top level directory virtual server
   * @param p_topLevelDirectory top level directory
   * @param p_ctx context to perform the operation under
   *
   * @return true if we have bandwidth, otherwise false
   */
  public boolean verifyBandwidth(VirtualServer p_topLevelDirectoryVirtualServer, String p_topLevelDirectory, Context p_ctx) throws BridelinException
  {
    // No bandwidth limit applies; none of the arguments are read.
    return true;
  }


  /**
   * Determines if a UserBase matches the given Context
   *
   * @param p_user user-implementation to match to the given Context
   * @param p_ctx context to perform the operation under
   * @return true if p_user is "the right user" for p_ctx; false otherwise.
   */
  public boolean doesUserMatchContext( UserBase p_user, Context p_ctx ) throws BridelinException
  {
    // Every user matches every context, including a null user.
    return true;
  }


  /**
   * true if a BridelinSecurityManager that does NOT limit
   * the operations based on security considerations; i.e. a "back door."
   * @return true if a BridelinSecurityManager that does NOT limit the operations based on security considerations; i.e. a "back door"
   */
  public boolean isAdminSecurityManager() throws BridelinException {
      // Callers can test this flag through FileSystemSecurityManager3 to tell this manager from
      // one that enforces checks.
      return true;
  }


  /**
   * Stays null until getInstance first runs.
   */
  private static FileSystemAdminSecurityManager m_singleton = null;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/security/api/FileSystemAdminSecurityManager.java,v 42.2 2004/07/13 23:25:22 devuser1 Exp $");
}
