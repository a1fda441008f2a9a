package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

/**
 * An implementation of FileSystemSecurityManager which abides strictly
 * by the "standard" user rules
 *
 */

public class FileSystemStandardSecurityManager implements FileSystemSecurityManager3
{

  /**
   * Returns the singleton FileSystemStandardSecurityManager
   */
  public static FileSystemStandardSecurityManager getInstance()
  {
    // Created on the first call; every later call returns that same instance.
    if (m_singleton == null)
    {
      m_singleton = new FileSystemStandardSecurityManager();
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
    // A user-readable entry is readable by anyone; otherwise only the owner may read it, with no
    // owner flag consulted.
    if(p_entry.isUserReadable())
    {
      return true;
    }
    return isEntryOwner( p_entry );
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
    // Granted when the entry is user-writeable, or when it is owner-writeable and the context user
    // owns it; with neither flag set even the owner is refused.
    if(p_entry.isUserWriteable())
    {
      return true;
    }
    else
    {
      if (p_entry.isOwnerWriteable())
      {
        return isEntryOwner( p_entry );
      }
    }
    return false;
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
    // Same rule as write, using the delete flags.
    if(p_entry.isUserDeleteable())
    {
      return true;
    }
    else
    {
      if (p_entry.isOwnerDeleteable())
      {
        return isEntryOwner( p_entry );
      }
    }
    return false;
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
    // Like read, this falls back to ownership without checking any owner flag.
    if (p_entry.isUserPermissionable())
    {
      return true;
    }
    return isEntryOwner( p_entry );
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
    // Every entry passed in must be a DirectoryEntry or the cast fails. Slot 1 of its security
    // cache holds the ownership result, and null means not yet computed.
    Boolean[] l_secCache = ((DirectoryEntry) p_entry).readSecCache();
    // Once stored, later calls on the same entry return the cached value without comparing
    // principal IDs again.
    Boolean l_owner = l_secCache[1];
    if (l_owner == null)
    {
      //--- Compare the owner with the context user ---
      String l_ownerID = p_entry.getEntryOwnerPrincipalID();
      String l_user = p_entry.getContext().getContextUser().getPrincipalID();
      // A null owner ID never matches, so an entry with no owner is owned by nobody.
      if (l_ownerID != null && l_ownerID.equals(l_user))
      {
        l_owner = Boolean.TRUE;
      }
      else
      {
        l_owner = Boolean.FALSE;
      }

      //--- Cache the result ---
      l_secCache[1] = l_owner;
    }
    return l_owner;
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
    // An entry with no locks passes at once; a locked one passes only if the context may release
    // its locks.
    boolean l_isLocked = p_entry.hasExistingLocks();
    if (!l_isLocked)
    {
      return true;
    }

    // The entry's context must be a ContextImpl.
    return ((ContextImpl) p_entry.getContext()).canUnlock(p_entry);

  }


  public boolean verifyBandwidth(VirtualServer p_virtualServer, String p_directory, Context p_context) throws BridelinException
  {
    // The context must be a ContextImpl; the bandwidth decision is made entirely by it.
    return ((ContextImpl) p_context).isBandwidthAvailable(p_virtualServer, p_directory);
  }




  /**
   * Determines if a UserBase matches the given Context:
   * the user is the context user, or belongs to a group that is the context user
   *
   * @param p_user user-implementation to match to the given Context
   * @param p_ctx context to perform the operation under
   * @return true if p_user is "the right user" for p_ctx; false otherwise.
   */
  public boolean doesUserMatchContext( UserBase p_user, Context p_ctx ) throws BridelinException
  {
    String l_contextUser = p_ctx.getContextUser().getPrincipalID();

    // A null user matches any context. The context user's principal ID must be non-null for this
    // comparison.
    if ( p_user == null || l_contextUser.equals( p_user.getPrincipalID() )) {
        return true;
    }
    try {
        // A group counts as a match when its ID equals the context user's principal ID; duplicates
        // are removed before the scan.
        String[] l_groups = ServletUtil.removeDuplicates( p_user.getGroupMembership() );
        for ( int i=0; i<l_groups.length; i++ ) {
            if ( l_groups[i].equals( l_contextUser ) ) {
                return true;
            }
        }
        return false;
    } catch (BridelinException l_xe) {
        // A StorageServerException propagates unchanged; any other BridelinException is wrapped in
        // one carrying this context.
        if ( l_xe instanceof StorageServerException) throw (StorageServerException) l_xe;
        throw new StorageServerException("FileSystemStandardSecurityManager:34", l_xe, p_ctx );
    }

  }



  /**
   * true if a BridelinSecurityManager that does NOT limit
   * the operations based on security considerations; i.e. a "back door."
   * @return true if a BridelinSecurityManager that does NOT limit the operations based on security considerations; i.e. a "back door"
   */
  public boolean isAdminSecurityManager() throws BridelinException {
      // False because this manager enforces the checks above.
      return false;
  }



  private static FileSystemStandardSecurityManager m_singleton = null;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/security/api/FileSystemStandardSecurityManager.java,v 42.4 2004/07/13 23:25:23 devuser1 Exp $");

}
