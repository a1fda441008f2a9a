package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * Security interface to be implemented for your FileSystemSecurityManager
 * (in order to run the SMBServer using your security rules.)
 * 
 * Please consider utilizing the files
 * @see FileSystemStandardSecurityManager
 * @see FileSystemAdminSecurityManager
 * as a reference in writing your own class.
 */

public interface FileSystemSecurityManager3 extends FileSystemSecurityManager2
{

  /**
   * true if a BridelinSecurityManager that does NOT limit
   * the operations based on security considerations; i.e. a "back door."
   * @return true if a BridelinSecurityManager that does NOT limit the operations based on security considerations; i.e. a "back door"
   */
  public boolean isAdminSecurityManager() throws BridelinException ;

}
