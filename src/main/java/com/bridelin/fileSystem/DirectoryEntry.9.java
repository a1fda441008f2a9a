package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

abstract public class DirectoryEntry implements FileSystemEntry {
  protected ContextImpl m_context;
  protected String m_type;
  protected boolean m_userReadable;
  protected boolean m_userWriteable;
  public Hashtable m_accessControlEntry;
  protected Ticket m_ticketUsedForRead;
  protected Ticket m_ticketUsedForWrite;
  protected boolean m_hasSubscriptions = false;

  private static void parseACLString(String p_parseString, DirectoryEntry p_entry) throws StorageServerException
  {
    // An ACL string not ending in ">" is treated as unparsable and leaves the entry with no ACL
    // map at all, not an empty one.
    if (!p_parseString.endsWith(">"))
    {
      p_entry.m_accessControlEntry=null;
      return;
    }
    String l_parseString=p_parseString.substring(0,p_parseString.length()-1);

    if (p_entry.m_accessControlEntry==null) p_entry.m_accessControlEntry=new Hashtable();

    //Add entry for owner with all perms automatically
    int l_ownerPrincipalID=4; //the owner TOKEN, not the regular internal principal id
    p_entry.getOwnerPrincipalIDInternalInt();
    if (p_entry.m_type.equals("D"))
      p_entry.m_accessControlEntry.put(new Integer(l_ownerPrincipalID),new DirectoryAccessControlEntryImpl(p_entry,l_ownerPrincipalID,true,p_entry.isOwnerWriteable(),p_entry.isOwnerDeleteable(),true,true,p_entry.isOwnerChildInheritWriteable(),p_entry.isOwnerChildInheritDeleteable(),true));
    else
      p_entry.m_accessControlEntry.put(new Integer(l_ownerPrincipalID),new AccessControlEntryImpl(p_entry,l_ownerPrincipalID,true,p_entry.isOwnerWriteable(),p_entry.isOwnerDeleteable(),true));

    //Parse out ACL String, and add all entries
    int l_aclStart=0,l_aclEnd=0;
    String l_nextACL=null;
    int l_principalID;
    int l_break=0;
    String l_permissions=null,l_principalIDString=null;
    boolean l_readable,l_writeable,l_deleteable,l_permissionable;
    boolean l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable;
    AccessControlEntry l_aclEntry=null;

    // Entries are separated by '#', and each is a principal ID followed by exactly eight Y/N
    // flags. The flags are read, write, delete and permission, then the four child-inherit
    // versions of the same. For example "12YNNNYNNN" gives principal 12 with read and
    // child-inherit read. Any text before the first '#' is never read.
    while (l_aclEnd<l_parseString.length())
    {
      l_aclStart=l_parseString.indexOf('#',l_aclEnd);
      // When no '#' is found on the first pass, a principal 1 entry with every flag false is built
      // and written to the database, and parsing stops. This entry is not added to the map, so the
      // map holds only the owner entry.
      if (l_aclStart==-1 && l_aclEnd==0)
      {
        //File with no ACL string
        XSSLog.log(19,"DirectoryEntry:4154","Acl String empty for entry "+p_entry.getName()+" file_id="+p_entry.getID()+" whole acl string is "+l_parseString);
        if (p_entry.m_type.equals("D"))
        {
          l_aclEntry=new DirectoryAccessControlEntryImpl(p_entry,1,false,false,false,false,false,false,false,false);
        }
        else
        {
          l_aclEntry=new AccessControlEntryImpl(p_entry,1,false,false,false,false);
        }
        ((AccessControlEntryImpl)l_aclEntry).doUpdate(); //persists the entry in db
        break; //we've parsed empty ACL string
      }

      l_aclEnd=l_parseString.indexOf('#',l_aclStart+1);
      if (l_aclEnd==-1) l_aclEnd=l_parseString.length();

      l_nextACL=l_parseString.substring(l_aclStart+1,l_aclEnd);
      // Entries of eight characters or fewer have no principal ID part, so they are logged and
      // skipped.
      if (l_nextACL.length()>8)
      {
        l_break=l_nextACL.length()-8;

        l_principalIDString=l_nextACL.substring(0,l_break);
        l_permissions=l_nextACL.substring(l_break);

        // The part before the last eight characters must be digits. Otherwise parseInt throws
        // NumberFormatException, which is unchecked and ends the whole parse.
        l_principalID=Integer.parseInt(l_principalIDString);

        l_readable= l_permissions.substring(0,1).equals("Y");
        l_writeable=l_permissions.substring(1,2).equals("Y");
        l_deleteable=l_permissions.substring(2,3).equals("Y");
        l_permissionable=l_permissions.substring(3,4).equals("Y");

        l_childInheritReadable= l_permissions.substring(4,5).equals("Y");
        l_childInheritWriteable=l_permissions.substring(5,6).equals("Y");
        l_childInheritDeleteable=l_permissions.substring(6,7).equals("Y");
        l_childInheritPermissionable=l_permissions.substring(7,8).equals("Y");

        if (p_entry.m_type.equals("D"))
        {
          l_aclEntry=new DirectoryAccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable,l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable);
        }
        else
        {
          l_aclEntry=new AccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable);
        }

        // The map is keyed by principal ID, so a later entry with the same ID replaces an earlier
        // one, including the owner token 4 added above. An entry whose principal fails the check
        // is deleted instead of being added.
        if (p_entry.aceUserIsValid(l_principalID))
          p_entry.m_accessControlEntry.put(new Integer(l_principalID),l_aclEntry);
        else
          ((AccessControlEntryImpl)l_aclEntry).delete();
      }
      else XSSLog.log(19,"parseACLString:3310","Error parsing acls for "+p_entry.getName()+" Acl to parse is "+l_nextACL+" whole acl string is "+l_parseString);
    }
  }

  /**
   * Check to see if there is a ticket, if it permits read/write access, and make sure ticket has not yet expired.
   */
  private void handlePermissionsFromTicket() throws StorageServerException
  {
    if (!Parameters.getTicketsEnabledFlag())
      return;

    // Tickets only add rights, never remove them. When both rights are already held, the ticket
    // lookup is skipped entirely.
    if (m_userReadable && m_userWriteable)
      return; // have both, done

    // pick out ticket info
    String ticketID = m_context.getProperties().getProperty("Bridelin.Ticket.TicketID");
    if (ticketID == null || ticketID.equals(""))
      return; // no ticket on context

    // get ticket
    // check privileges
    TicketImpl instance = TicketImpl.find(ticketID, this, m_context);

    if (instance == null || instance.isExpired())
    { // can't find one
      return;
    }

    // Each right records the ticket that granted it, and only when that right was not already
    // held. A ticket therefore never replaces permission the user had on their own.
    if (instance.isReadTicket() && !m_userReadable)
    {
      m_userReadable = true;
      m_ticketUsedForRead = instance;
    }

    if (instance.isWriteTicket() && !m_userWriteable)
    {
      m_userWriteable = true;
      m_ticketUsedForWrite = instance;
    }

    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(17, "DirectoryEntry:3083", "Ticket permissions for file "+getName()+" from ticket "+instance.getTicketID()+", read="+instance.isReadTicket()+", write="+instance.isWriteTicket());
  }

  /****************************************************************************************
   *Functions called by other functions to  perform common duties
   ***************************************************************************************/

  private static Vector createDirEntQuerySqlBindVector(JDBCConnection p_dbcon,UserBase p_accessingUser,ContextImpl p_context) throws StorageServerException
  {

    int l_internalPrincipalID;
    Vector l_return=new Vector();

    if (p_accessingUser==null)
    {
      throw new StorageServerException("DirectoryEntry:3608  User p_accessingUser must not be null",p_context);
    }

    try
    {
      l_internalPrincipalID=PrincipalIDCache.getInternalPrincipalID(p_dbcon.getPoolID(),p_accessingUser.getPrincipalID(),p_context);
    }
    catch (BridelinException l_xe)
    {
      throw new StorageServerException("DirectoryEntry:2187",l_xe,p_context);
    }
    // The bind vector holds exactly one value, the accessing user's internal principal ID.
    l_return.addElement(new Integer(l_internalPrincipalID));
    return l_return;
  }

  private static DirectoryEntry findInDatabase(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context) throws StorageServerException
  {
    //find depth and lock depth
    int l_lockDepth=0;
    // A lock depth of 1 locks the looked-up entry for update, and 0 reads it without locking.
    if (p_lockForUpdate)
      l_lockDepth=1;

    Vector l_return=getDirectoryEntriesFromDepthAndFullPath(p_virtualServer,p_entryName,0,l_lockDepth,p_context);
    if (l_return.size()==0)
    {
      // The null is cached as a negative result, so repeated lookups of a missing path skip the
      // database.
      p_context.putDirectoryEntryIntoCache(p_virtualServer,p_entryName,null); //put empty into cache for this file, so only look in db once when asked for again
      return null;
    }
    return (DirectoryEntry)l_return.firstElement();
  }

  /**
   * Returns the connection of the document store that holds the top level directory of p_fullPath,
   * or null if there is no such top level directory.
   */
  private static JDBCConnection getDocumentStoreConnection(VirtualServer p_virtualServer, String p_fullPath, ContextImpl p_context) throws StorageServerException
  {
    FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_fullPath), p_context);
    // A path whose top level directory does not exist on this virtual server yields null rather
    // than an exception.
    if (l_rd == null)
    {
      if (XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(18,"DirectoryEntry:3320","Found no TLD for "+p_fullPath+" on virtual server "+p_virtualServer.getName());
      return null;
    }
    String l_docStore = l_rd.getDocumentStoreName();
    return p_context.getDBConnection(l_docStore);
  }

  private static void checkGroupDigest(String p_accessControlEntry,UserBase p_accessingUser,ContextImpl p_context) throws StorageServerException
  {
    String l_groupDigest,l_aceGroupDigest;
    String l_ace=p_accessControlEntry;

    l_groupDigest = getGroupDigest(p_accessingUser, p_context); //build from users group membership if not already calculated

    if (l_ace.endsWith(">"))
    {
      l_ace=l_ace.substring(0,l_ace.length()-1); //chop off > at end of ace string
    }

    int l_index=l_ace.indexOf('#'); //find #
    if (l_index!=-1)
    { //found the # right after the group and user digests
      // The ACE string keeps the group digest from index 8 up to the first '#', or to the end if
      // there is no '#'. Strings shorter than eight characters make substring throw
      // StringIndexOutOfBoundsException.
      l_aceGroupDigest=l_ace.substring(8,l_index);
    }
    else
    {
      l_aceGroupDigest=l_ace.substring(8);
    }

    // The digest is recalculated at most once. If it still differs, the only accepted case is the
    // "00" digest of an everyone ACL. Any other mismatch throws rather than recalculating again.
    if (!l_groupDigest.equals(l_aceGroupDigest))
    { //this means user has changed which groups he is a member of (or new ACE since then)
      //so this ACE is out of date and needs to be recalculatd
      //get ALL of the users memberships again and prepend to digest

      l_groupDigest=recalculateGroupDigest(p_accessingUser,p_context); //this calls accessing user object method

      if (!l_groupDigest.equals(l_aceGroupDigest))
      {
        if (l_aceGroupDigest.equals("00"))
        { //this is an acl created with everyone set on the object
          return;
        }
        else throw new StorageServerException("DirectoryEntry:3324, Infinite Recursive Loop Detected",p_context);
      }
    }
  }

  private static String recalculateGroupDigest(UserBase p_accessingUser, ContextImpl p_context) throws StorageServerException
  {
    try
    {
      return p_accessingUser.recalculateGroupMembershipDigest();
    }
    catch (BridelinException l_xe)
    {
      throw new StorageServerException("DirectoryEntry:3336",l_xe,p_context);
    }
  }

   private static String getGroupDigest(UserBase p_accessingUser, ContextImpl p_context) throws StorageServerException
   {
      try
      {
         return p_accessingUser.getGroupMembershipDigest();
      }
      catch (BridelinException l_xe)
      {
         throw new StorageServerException("DirectoryEntry:3344",l_xe,p_context);
      }
   }

  /**
   * Cached subscriptions of this file or folder.
   */
  private class DirectoryEntrySubscriptions
  {
    protected boolean areSubscriptionsLoaded()
    {
      return (m_subscriptions != null);
    }

    protected void flushSubscriptions()
    {
      m_subscriptions = null;
    }

    /**
     * Never returns null
     * @return Subscription []
     */
    protected synchronized Subscription[] getSubscriptions() throws BridelinException
    {
      // The returned array is a fresh copy, so callers can iterate it without holding this lock. A
      // failed load propagates before any array is built.
      if (! areSubscriptionsLoaded()) loadSubscriptions();
      return (Subscription[]) m_subscriptions.toArray(new Subscription[0]);
    }

    /**
     * Adds p_subscription to the internal subscription list, overwriting any previously existing subscription with the same ID.
     * Loads the list first if it is not loaded yet, and sets the has subscriptions flag.
     */
    protected synchronized void addSubscription(Subscription p_subscription) throws BridelinException
    {
      // validation
      if (! p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:241");

      if (! areSubscriptionsLoaded()) loadSubscriptions();

      if (m_subscriptions != null)
      {
        // make sure not same subscription already in list
        int l_id = p_subscription.getID();
        // The loop walks backwards so that removing an element does not shift the indices still to
        // be visited. Every earlier subscription with the same ID is dropped, not just the first.
        for (int i = m_subscriptions.size()-1; i >= 0; --i)
          if (l_id == ((Subscription) m_subscriptions.get(i)).getID())
            m_subscriptions.remove(i);
      }
      else
        m_subscriptions = new Vector();

      // add to internal list
      m_subscriptions.add(p_subscription);
      m_hasSubscriptions = true;
    }

    /**
     * Removes p_subscription from the internal cached list.
     * @param p_subscription Subscription
     * @return      boolean     true if an object was removed from the vector, false otherwise.
     */
    protected synchronized boolean removeSubscription(Subscription p_subscription) throws BridelinException
    {
      // validation
      if (! p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:242");

      if (! areSubscriptionsLoaded()) loadSubscriptions();

      // in the end, return whether we removed from vector
      boolean l_wasRemoved = m_subscriptions.remove(p_subscription);

      m_hasSubscriptions = (! m_subscriptions.isEmpty());
      return l_wasRemoved;
    }

    /**
     * Loads the subscriptions through {@link SubscriptionImpl#getSubscriptions(Context, DirectoryEntry)}
     * and keeps the has subscriptions flag in step with them.
     */
    private void loadSubscriptions() throws BridelinException
    {
      Context l_context = getContext();
      // m_subscriptions is reset first so that a failed load leaves the cache unloaded, and the
      // next call tries again.
      m_subscriptions = null;
      try
      {
        Subscription[] l_s = SubscriptionImpl.getSubscriptions(l_context, DirectoryEntry.this);
        m_subscriptions = new Vector(Arrays.asList(l_s));
      }
      catch (InternalException l_ie)
      {
        throw new StorageServerException("DirectoryEntry:338",l_ie,l_context);
      }
      if (m_subscriptions == null)
        m_subscriptions = new Vector();

      // auto-set flag
      boolean l_hasSubscriptions = (! m_subscriptions.isEmpty());
      // The stored flag is written only when it disagrees with the loaded list. If writing it
      // fails, the error is only logged and the in-memory flag is still updated, so the two can
      // diverge.
      if (l_hasSubscriptions != m_hasSubscriptions)
      {
        try
        {
          changeHasSubscriptionsFlag(l_hasSubscriptions);
        }
        catch (InternalException l_ie)
        {
          XSSLog.logException(19,"DirectoryEntry:3747", "Error setting subscriptions flag", l_ie);
        }
        m_hasSubscriptions = l_hasSubscriptions;
      }
    }

    /**
     * A cache. Only consider this valid if areSubscriptionsLoaded is true; null until loaded.
     */
    private Vector m_subscriptions = null;
  }

  protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();
  protected PropertyCache m_nonVersionedProperties = new PropertyCache(this, -1);

  /**
   * Removes p_subscription from the cached list and deletes it.
   */
  private void commonDeleteSubscription(Subscription p_subscription) throws BridelinException
  {
    if (p_subscription != null)
    {
      // The cached list is updated before the stored subscription is deleted. A null subscription
      // is ignored.
      m_subscriptions.removeSubscription(p_subscription);
      ((SubscriptionImpl) p_subscription).delete(getContext());
    }
  }

  /**
   * Returns the non-expired subscriptions for this file or folder in this vector.
   */
  private Subscription[] onlyNonExpiredSubscriptions(Vector p_subscriptions)
  {
    // no-op if empty set
    Vector l_result = new Vector();
    if (p_subscriptions.size() > 0)
    {
      // add non-expired subscriptions
      Timestamp l_now = ServletUtil.getGMT();
      // The loop locks the vector so its size and elements stay consistent while it is being
      // scanned.
      synchronized (p_subscriptions)
      {
        for (int i = 0; i < p_subscriptions.size(); ++i)
        {
          Subscription l_subscription = (Subscription) p_subscriptions.elementAt(i);
          if (l_subscription != null)
          {
            Timestamp l_expirationDate = l_subscription.getExpirationDate();
            boolean l_isExpired = false;
            // DOES_NOT_EXPIRE is compared by reference, so only that exact object means no expiry.
            // A subscription expiring exactly at the current time still counts as not expired,
            // because before is strict. Null elements are skipped.
            if (l_expirationDate != Subscription.DOES_NOT_EXPIRE)
              l_isExpired = l_expirationDate.before(l_now);
            if (! l_isExpired)
              l_result.add(l_subscription);
          }
        }
      }
    }
    return (Subscription[]) l_result.toArray(new Subscription[0]);
  }

  private void optimizationToLoadTwoPropertyCaches () throws StorageServerException
  {
    PropertyCache l_versioned = getVersionedProperties ();
    PropertyCache l_nonVersioned = m_nonVersionedProperties;

    // load both caches in one pass only if neither is loaded yet
    if ((l_versioned.isDBLoaded ()) || (l_nonVersioned.isDBLoaded ()))
      return;

    DeadProperty.loadDeadProperties(this, l_versioned, l_nonVersioned);

    // Both caches are marked loaded only after the single load pass returns. If that pass throws,
    // neither is marked loaded.
    l_versioned.setDBLoaded (true);
    l_nonVersioned.setDBLoaded (true);
  }
}
