package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.TicketImpl;
import com.bridelin.storageServer.permissions.api.Ticket;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class DirectoryEntry implements FileSystemEntry {
   protected String m_direntName;

   protected String m_preMoveName; //used when changing directory entry names; this variable always contains the OLD Name of the entry

   protected String m_fileName; //base name (everything after the last slash) of a file

   protected VirtualServer m_virtualServer;

   protected int m_ownerPrincipalID;

   protected ContextImpl m_context;

   protected String m_contentType;

   protected String m_contentLanguage;

   protected int m_ID;

   protected int m_parentID;

   protected String m_type;

   protected boolean m_ownerDeleteable;

   protected boolean m_ownerWriteable;

   protected boolean m_ownerChildInheritDeleteable;

   protected boolean m_ownerChildInheritWriteable;

   protected Hashtable m_locks;

   protected boolean m_hasLocks;

   protected boolean m_hasDeadProperties;

   protected boolean m_locksLoadedFromDB = false;

   protected int m_lockType;

   protected boolean m_logging;

   protected long m_fileSize;

   protected int m_latestVersion;

   protected long m_quota;

   protected boolean m_quotaProtected;

   protected String m_trashcanPath;

   protected Timestamp m_creationDate;

   protected int m_createdBy;

   protected Timestamp m_lastUpdateDate;

   protected int m_lastUpdatedBy;

   protected int m_highestVersion;

   protected boolean m_hasSubscriptions = false;

   protected String m_childInheritOnCreate;

   protected int m_pathID = -1;

   private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

   // characters below 256 that may appear in an entry name
   private static final boolean[] m_okChars = okCharArray();

   /**
    * Find the file revision with the specified version which has the specified full name
    * within the specified virtual server.
    * @param p_virtualServer the virtual server object for the file.
    * @param p_fullPath the full path of the entry whose revision we want to find
    * @param p_version the version of the entry whose revision we want to find
    * @param p_context the associated ContextImpl
    * @return the entry with that version, if found, else null
    * @throws StorageServerException exceptions encountered during system operation
    */
   public static DirectoryEntry getDirectoryEntryWithRevisionFromFullPath(VirtualServer p_virtualServer, String p_fullPath, int p_version, ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException {
      JDBCResultSet l_rset = null;
      try {
         UserBase l_accessingUser = p_context.getContextUser();
         // Lookup the file in the document store
         JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
         // With no document store connection the result is null, indistinguishable from a missing
         // entry.
         if (l_dbcon == null) {
            return null;
         }
         DirectoryEntrySql l_direntSql = (DirectoryEntrySql )l_dbcon.sqlClassLookup(m_className);
         // get the top level directory and second level directory for the filename.
         String l_tlDir = FileSystemUtil.getTopLevelDirectory(p_fullPath);
         String l_slDir = FileSystemUtil.getSecondLevelDirectory(p_fullPath);
         int l_user;
            
         try {
            // The principal ID is mapped to its internal ID for this connection's pool, and a
            // failed mapping is wrapped as a StorageServerException.
            l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser.getPrincipalID(), p_context);
         }
         catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:1965", l_xe, p_context);
         }
         try {
            l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
            if (l_rset.next()) {
               // check to see if the group listing is still valid for the accessing user
               String l_accessControlEntry = l_rset.getString(24);
               String l_groupDigest = getGroupDigest(l_accessingUser, p_context);
               int l_index = l_accessControlEntry.indexOf('#');
               String l_aceGroupDigest = null;
               if (l_index != -1) {
                  // The first eight characters of the access control entry are the Y/N permission
                  // flags read below, so the group digest starts at index 8 and runs to the first
                  // '#', or to the end when there is no '#'. An entry shorter than eight
                  // characters makes substring throw.
                  l_aceGroupDigest = l_accessControlEntry.substring(8, l_index);
               }
               else {
                  l_aceGroupDigest = l_accessControlEntry.substring(8);
               }
               // A digest that differs from the user's current one means the cached group data is
               // stale. The row is fetched again after the principals are refreshed, and the new
               // row's entry is then checked with checkGroupDigest instead of this comparison.
               if (!l_groupDigest.equals(l_aceGroupDigest)) {
                  // the group information is out of date in the cache, update the group
                  // information and get the file again
                  updateCachedPrincipals(l_dbcon.getPoolID(), l_accessingUser);
                  // The first result set is closed here because l_rset is about to be replaced,
                  // and the finally block only closes the one it holds at the end.
                  l_rset.close();
                  l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                  if (l_rset.next()) {
                     // now check that the user really has access to the entry
                     l_accessControlEntry = l_rset.getString(24);
                     checkGroupDigest(l_accessControlEntry, l_accessingUser, p_context);
                  }
                  else {
                     if (XSSLog.m_bFileSysEntryTrace) {
                        XSSLog.log(17, "DirectoryEntry:1704 (getDirectoryEntryWithRevisionFromFullPath", "Second result set contained nothing for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                     }
                     // The row can disappear between the two queries. That case returns null, the
                     // same as "not found".
                     return null;
                  }
               }
               // Bandwidth info is filled from the row before the entry is built, so column 40
               // must hold a timestamp.
               p_context.populateBandwidthInfo(p_virtualServer, l_tlDir, l_rset.getTimestamp(40).getTime(), l_rset.getLong(41), l_rset.getLong(42));
               // add the returned file to the cache and return it
               String l_trashcanPath = l_rset.getUTF8String(21);
               if (l_trashcanPath == null) {
                  // A null trash can path is stored as "", so the entry never carries null here.
                  l_trashcanPath = "";
               }
               // The virtual server comes from the row, not from p_virtualServer. An unknown ID is
               // an error rather than a null result.
               VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(23));
               if (l_virtualServer == null) {
                  throw new StorageServerException("DirectoryEntry:400", p_context);
               }
               // Character columns hold "Y" for true. The eight access-control flags come from
               // characters 0 to 7 of the access control entry.
               DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer, l_rset.getUTF8String(2), l_rset.getInt(6), p_context, l_rset.getString(1), l_rset.getInt(3), l_rset.getInt(4), l_rset.getString(5), l_rset.getString(46), l_rset.getString(7).equals("Y"), l_rset.getString(8).equals("Y"), l_rset.getString(9).equals("Y"), l_rset.getString(48).equals("Y"), l_rset.getString(49).equals("Y"), l_rset.getUTF8String(51), l_rset.getTimestamp(10), l_rset.getInt(11), l_rset.getTimestamp(12), l_rset.getInt(13), (l_accessControlEntry.charAt(0) == 'Y'), (l_accessControlEntry.charAt(1) == 'Y'), (l_accessControlEntry.charAt(2) == 'Y'), (l_accessControlEntry.charAt(3) == 'Y'), (l_accessControlEntry.charAt(4) == 'Y'), (l_accessControlEntry.charAt(5) == 'Y'), (l_accessControlEntry.charAt(6) == 'Y'), (l_accessControlEntry.charAt(7) == 'Y'), l_rset.getLong(14), l_rset.getLong(15), l_rset.getString(20).equals("Y"), l_rset.getString(16).equals("Y"), l_rset.getString(17).equals("Y"), l_rset.getString(18).equals("Y"), l_rset.getInt(19), l_trashcanPath, l_rset.getUTF8String(22), l_rset.getInt(44), l_rset.getString(52).equals("Y"), 0, l_dbcon.getPoolID(), l_rset.getInt(45), l_rset.getInt(53));
               if (l_dirent == null) {
                  if (XSSLog.m_bFileSysEntryTrace) {
                     XSSLog.log(17, "DirectoryEntry:1769 (getDirectoryEntryWithRevisionFromFullPath", "populateDirectoryEntry returned null for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                  }
                  return null;
               }
               if (l_dirent instanceof File) {
                  int l_version = l_rset.getInt(28);
                  // Verify that the version we're about to use is the version requested; they may be out of sync.
                  if ((p_version != -1) && (l_version != p_version)) {
                     XSSLog.log(19, "DirectoryEntry:1913", "Version pulled from database (" + l_version + ") should be identical to version requested (" + p_version + ") for resource " + l_dirent.getName());
                  }
                  StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_dbcon.getPoolID()).getPoolParameters().getStorageFilter();
                  Revision l_rev = new Revision((File)l_dirent, l_version);
                  l_rev.populate(l_rset.getInt(25), l_rset.getTimestamp(26), l_rset.getInt(27), l_version, l_rset.getInt(29), l_rset.getLong(30), l_rset.getDBBinaryObjectStorage(31), l_rset.getInt(32), l_rset.getTimestamp(33), l_rset.getInt(34), l_rset.getString(35), l_rset.getInt(36), l_rset.getString(37), l_rset.getString(43), l_rset.getUTF8String(50), l_rset.getInt(38), l_rset.getString(39), l_rset.getTimestamp(47), l_storageFilter);
                  ((File)l_dirent).m_revisions = new IntHashtable(); 
                  // When the loaded revision is not the latest, the file is pointed at it as the
                  // version target.
                  if (((File)l_dirent).getLatestFileVersion() != l_version) {
                     ((File)l_dirent).setFileVersionTarget(l_version);
                  }
                  ((File)l_dirent).m_revisions.put(l_version, l_rev);
               }
               // handle permissions for files from the ticket
               l_dirent.handlePermissionsFromTicket();

               // and return the entry
               if (XSSLog.m_bFileSysEntryTrace) {
                  XSSLog.log(17, "DirectoryEntry:1804 (getDirectoryEntryWithRevisionFromFullPath", "Found valid instance for directory entry " + p_fullPath + " on virtual server " + p_virtualServer.getName());
               }
               return l_dirent;
            }
            if (XSSLog.m_bFileSysEntryTrace) {
               XSSLog.log(17, "DirectoryEntry:1812 (getDirectoryEntryWithRevisionFromFullPath", "First result set empty for  " + p_fullPath + " on virtual server " + p_virtualServer.getName());
            }
            return null;
         }
         finally {
            // Closes whichever result set is current, including the second query's.
            if (l_rset != null) {
               l_rset.close();
            }
         }
      }
      catch (InternalException l_ie) {
         XSSLog.logException(19, "DirectoryEntry:1785", l_ie);
         throw new StorageServerException("DirectoryEntry:1786", l_ie, p_context);
      }
      catch (VersionException l_ve) {
         throw new StorageServerException("DirectoryEntry:1788", l_ve, p_context);
      }
      catch (com.bridelin.storageServer.api.EntryConditionsException l_ve) {
         throw new StorageServerException("DirectoryEntry:1790", l_ve, p_context);
      }
   } 

   /**
    * Change the file size of an entry.
    * Note that this doesn't change the file quota of its parents; that's handled by allocateQuota
    * @param p_size the new file size
    */
   public void changeFileSize(long p_size) throws StorageServerException, InvalidRequestException {
      // Parent sizes are not adjusted here; allocateQuota does that.
      if (m_fileSize != p_size) { //only update the database if changing the file size will have a noticeable affect
         // The entry is marked before any field changes, so if marking throws, the cached size is
         // untouched.
         lockAndMarkForChange(true);
         m_fileSize = p_size;
         m_lastUpdateDate = ServletUtil.getGMT();
         try {
            // If this lookup fails, the new size and update date have already been set on this
            // object.
            m_lastUpdatedBy = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), m_context.getContextUser().getPrincipalID(), m_context);
         }
         catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:1787", l_xe, m_context);
         }
      }
   }

   /**
    * Change the hassubscriptions flag in a directory entry.
    * @param p_hasSubscriptionsShouldBe the new flag value
    */
   public void changeHasSubscriptionsFlag(boolean p_hasSubscriptionsShouldBe) throws com.bridelin.common.api.BridelinException {
      // An unchanged flag does not mark the entry as changed.
      if (m_hasSubscriptions != p_hasSubscriptionsShouldBe) { //only mark the entry as changed if the flag actually changes
         lockAndMarkForChange(true);
         m_hasSubscriptions = p_hasSubscriptionsShouldBe;
      }
   }

   /**
    * The default is no checkout flags. The value is written with the row by commonInsertLogic.
    */
   protected int calculateCheckoutFlags() throws StorageServerException {
      return 0;
   }

   protected abstract void deleteNodeRecurse(boolean p_deleteParentBranch, String p_fullName) throws StorageServerException, EntryDeleteException, com.bridelin.storageServer.api.RecursiveDeleteException, QuotaExceededException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException;

   /**
    * Every ticket must be a TicketImpl; an empty ticket array deletes nothing.
    */
   protected void deleteTickets() throws StorageServerException, InvalidRequestException {
      Ticket[] l_tickets = getTickets();
      for(int ii=0; ii<l_tickets.length;ii++)
      {
         TicketImpl ticketImpl = (TicketImpl)l_tickets[ii];
         ticketImpl.delete();
      }
   }

   /**
    * Verify if the given name is valid for a directory entry
    */
   protected static boolean isValidDirectoryEntryName(String p_name) {
      char[] l_nameChars = p_name.toCharArray();
      int l_length = l_nameChars.length;
      for (int ii = 0; ii < l_length; ii++) {
         // Characters at 256 or above are accepted without checking; only lower ones go through
         // the table.
         if (l_nameChars[ii] < 256) {
            if (!m_okChars[l_nameChars[ii]]) {
               return false;
            }
         }
      }
      // now check to insure that it's not just ..
      if (l_length < 3) {
         if (l_length > 0) {
            if (l_nameChars[0] == '.') {
               if (l_length == 1) {
                  return false;
               }
               if (l_nameChars[1] == '.') {
                  return false;
               }
            }
         }
         else {
            return false;
         }
      }
      return true;
   }

   /**
    * Adjust the file quota of a directory entry by an amount.
    * The database is updated up the tree, and the sizes of the cached parents are adjusted.
    * @param p_bytesChanged the number of bytes added to the entry (a negative number indicates removing bytes); also used to update the parents' sizes
    * @param p_sharedParent the name of the shared parent
    * @throws QuotaExceededException an entry has exceeded its quota
    * @throws StorageServerException exceptions encountered during system operation
    */
   public void allocateQuota(long p_bytesChanged, String p_sharedParent) throws StorageServerException, InvalidRequestException, QuotaExceededException {
      // Zero bytes changed skips both the database update and the cache walk.
      if (p_bytesChanged == 0) { //nothing to allocate
         return;
      }
      JDBCConnection l_dbcon = getConnection();
      try {
         DirectoryEntrySql l_direntSql = (DirectoryEntrySql )l_dbcon.sqlClassLookup(m_className);
         l_direntSql.allocateQuota(l_dbcon, p_bytesChanged, this, p_sharedParent, m_context);
         // now update the cached versions of the parent sizes
         String[] l_parents = FileSystemUtil.parseName(m_direntName);
         StringBuffer l_currentDir = new StringBuffer("");
         DirectoryEntry l_dirEnt;
         // findInCache needs an out-parameter; its value is not used here.
         boolean[] l_bool = new boolean[1];
         // The loop visits every prefix except the full name. With parts p0, p1, p2 it adjusts
         // "/p0" and "/p0/p1", but never "/" and never this entry itself.
         for (int ii = 0; l_parents.length > ii +1; ii++) {
            l_currentDir.append("/" + l_parents[ii]);
            // Only ancestors already in the cache are adjusted, and a negative p_bytesChanged
            // shrinks them. Ancestors that are not cached are left to the database update above.
            l_dirEnt = findInCache(m_virtualServer, l_currentDir.toString(), m_context, l_bool);
            if (l_dirEnt != null) {
               l_dirEnt.m_fileSize += p_bytesChanged;
            }
         } 
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:210", l_ie, m_context);
      }
   }

   /**
    * Clear all the lock related flags for this entry.
    */
   protected void clearCachedLockFlags() {
      // clear all the flag settings
      m_locks = null;
      // This resets the lock state to how it is before any locks are read; m_hasLocks is left as
      // it was.
      m_locksLoadedFromDB = false;
      m_lockType = 0;
   } 

   /**
    * Common constructor logic shared across all the directory entry classes.
    * @param p_virtualServer the virtual server object for the file
    * @param p_direntName the full name of this directory entry
    * @param p_ownerPrincipalID the internal ID of the principal which owns this entry
    * @param p_context the associated ContextImpl
    */
   protected void commonConstructorLogic(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context) {
      // An empty name is taken to mean the root, "/".
      if (p_direntName.equals("")) {
         m_direntName = "/";
      }
      else {
         m_direntName = p_direntName;
      }
      m_fileName = FileSystemUtil.getBaseName(m_direntName);
      m_virtualServer = p_virtualServer;
      m_ownerPrincipalID = p_ownerPrincipalID;
      m_context = (ContextImpl )p_context;
   }

   /**
    * Common logic for deleting a node from the database, using this entry's connection.
    * @throws StorageServerException exceptions encountered during system operation
    */
   protected void commonDeleteLogic() throws StorageServerException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException {
      JDBCConnection l_dbcon = getConnection();
      commonDeleteLogic(l_dbcon);
   }

   /**
    * Common logic for deleting a node from the database.
    * The parent must not be locked for the context; the entry is removed from any
    * locks it belongs to, deleted, and dropped from the context caches.
    * @param p_dbcon the connection to use
    * @throws StorageServerException exceptions encountered during system operation
    */
   protected void commonDeleteLogic(JDBCConnection p_dbcon) throws StorageServerException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.EntryLockedException, com.bridelin.storageServer.api.EntryConditionsException {
      // the parent must exist and must not be locked for this context
      String l_parent = FileSystemUtil.getParentFullName(m_direntName);
      // The root has no parent entry to look up, so no lock check is done for direct children of
      // "/".
      if (!l_parent.equals("/")) {
         FileSystemEntry l_fromParent = find(m_virtualServer, l_parent, false, m_context);
         if (l_fromParent == null) {
            throw new StorageServerException("DirectoryEntry:1883   Parent not found for " + m_direntName, m_context);
         }
         if (!m_context.isEntryUnlocked(l_fromParent)) {
            throw new com.bridelin.storageServer.api.EntryLockedException(m_virtualServer, m_direntName, m_context);
         }
      } 
      
      // m_locks is enumerated only when hasExistingLocks reports locks.
      if (hasExistingLocks()) { //remove this entry from every lock it belongs to
         Enumeration l_locks = m_locks.elements();
         while (l_locks.hasMoreElements()) {
            com.bridelin.fileSystem.Lock.removeNodeFromLock((Lock )l_locks.nextElement(), this);
         }
      }
      
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(p_dbcon);

      try {
         l_direntSql.commonDeleteLogic(p_dbcon, this.m_ID);
      }         
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:220", l_ie, m_context);
      }

      // and remove this entry from the context cache and the list of changed files
      m_context.removeDirectoryEntryFromCache(this);
      m_context.removeChangedDirectoryEntry(this);
   } 

   /**
    * Move this entry into the given trash can.
    */
   protected void moveToTrashCan(String p_trashCanPath) throws RecursiveDeleteException, EntryLockedException, QuotaExceededException, StorageServerException, EntryConditionsException, MoveCopyToSubdirectoryException, InvalidRequestException, VersionException, com.bridelin.storageServer.api.InvalidTrashCanException {
      // Depth 1 is passed to the two-argument form.
      moveToTrashCan(p_trashCanPath, 1);
   }

   /**
    * Replace a previously NULL entry with a real entry.  The only difference between this
    * and other inserts is that here a SQL Update and not an Insert is called.
    */
   protected void replaceNullResource() throws StorageServerException, InvalidRequestException {
      try {
         JDBCConnection l_dbcon = getConnection();
         DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
         
         // This updates the existing row identified by m_ID instead of inserting a new one. The
         // entry is cached only after the update succeeds.
         l_direntSql.replaceNullResource(l_dbcon, m_type, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(), m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable, m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasDeadProperties, m_latestVersion, m_quota, m_quotaProtected, m_trashcanPath, m_fileName, m_ID);

         m_context.putDirectoryEntryIntoCache(m_virtualServer, m_direntName, this);
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:230", l_ie, m_context);
      }
   } 

   /**
    * Common logic to insert a node into the database. This will throw an appropriate exception
    * if a directory entry already exists with the same name.
    */
   protected void commonInsertLogic(DirectoryEntry p_inheritAceFromEntry, boolean p_move) throws StorageServerException, InvalidRequestException, DuplicateEntryException {
      try {
         JDBCConnection l_dbcon = getConnection();
         DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
         try {
         // p_move and m_preMoveName are passed so a move can be stored under the new name while
         // the old one is still known.
         l_direntSql.commonInsertLogic(l_dbcon, this.m_ID, this.m_parentID, m_type, m_direntName, ((VirtualServerImpl)m_virtualServer).getID(), m_ownerPrincipalID, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(), m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable, calculateCheckoutFlags(), m_childInheritOnCreate, m_creationDate, m_createdBy, m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion, m_quota, m_quotaProtected, p_move, m_preMoveName, m_trashcanPath, m_fileName, p_inheritAceFromEntry, m_highestVersion, m_hasSubscriptions, m_pathID);
         }
         catch (InternalException l_ie) {
            // this might have happened because of a creation collision with
            // another program: see if the entry already exists
            if (find(m_virtualServer, m_direntName, false, m_context) != null) {
               throw new DuplicateEntryException("Due to a simultaneous write to the same file, this write did not succeed.", m_context);
            }
            // otherwise throw the original internal error
            throw l_ie;
         }
         // The entry is cached only after the insert succeeds, so a failed insert never leaves a
         // phantom cache entry.
         m_context.putDirectoryEntryIntoCache(m_virtualServer, m_direntName, this);
      }
      catch (InternalException l_ie) {
         throw new StorageServerException("DirectoryEntry:1900 Internal error creating file", l_ie, m_context);
      }
   } 
}
