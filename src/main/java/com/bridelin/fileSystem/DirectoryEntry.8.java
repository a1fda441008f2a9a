package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.properties.IndexedDeadProperty;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.PrivateGroupUser;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class DirectoryEntry implements FileSystemEntry
{

    protected String m_direntName;
    protected VirtualServer m_virtualServer;
    protected int m_ownerPrincipalID;
    protected ContextImpl m_context;
    protected int m_ID;
    protected String m_type;
    public Hashtable m_accessControlEntry;
    protected Hashtable m_locks;
    protected boolean m_hasLocks;
    protected String m_docStore;
    private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

    private void createTrashCan(String p_trashCanPath) throws StorageServerException, InvalidRequestException, InvalidTrashCanException
    {
        boolean l_found = false;
        DirectoryEntry l_trashCanDir = find(m_virtualServer, p_trashCanPath, true, m_context);
        if (l_trashCanDir != null)
        {
            l_found = true;
            // A plain file sitting at the trash can path is deleted under the admin security
            // manager, so that a directory can be created in its place.
            if (l_trashCanDir instanceof File)
            {
                try
                {
                    FileSystemSecurityManager2 l_secmgr = getContext().getContextFileSystemSecurityManager();
                    // temporarily put us to admin secmgr
                    l_trashCanDir.m_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
                    l_trashCanDir.getName();
                    l_trashCanDir.deleteNode(false, true);
                    l_trashCanDir.m_context.setFileSystemSecurityManager(l_secmgr);
                    // After the file is deleted the path counts as not found, so the trash can is
                    // created below.
                    l_found = false;
                }
                catch (Exception l_e)
                {
                    throw new StorageServerException("DirectoryEntry:2643", l_e, m_context);
                }
            }
        }
        if (!l_found) // no directory found
        {
            // create the trash can explicitly under the admin security manager
            FileSystemSecurityManager2 l_secmgr = m_context.getContextFileSystemSecurityManager();
            m_context.setFileSystemSecurityManager(FileSystemAdminSecurityManager.getInstance());
            DirectoryEntry l_parent = find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashCanPath), true, m_context);
            if (l_parent == null)
                // should never happen
                throw new StorageServerException("DirectoryEntry:2658", m_context);
            try
            {
                // the parent user for the trash can is retrieved from the parent of the trashcan
                String l_parentOwnerPrincipalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), l_parent.m_ownerPrincipalID, m_context);
                String l_trashParent = FileSystemUtil.getParentFullName(p_trashCanPath);
                // A trash can directly under the root is created as a top-level directory owned by
                // "NO_USER@PUBLIC". Deeper trash cans take the owner of their parent directory.
                if (l_trashParent.equals("/"))
                {
                    l_trashCanDir = (Directory)
                            TopLevelDirectory.create(m_virtualServer, p_trashCanPath, m_docStore, -1L, -1L, false,
                                    "NO_USER@PUBLIC", null, null, m_context).getFileSystemDirectory(false, m_context);
                }
                else
                {
                    l_trashCanDir = Directory.create(m_virtualServer, FileSystemUtil.getParentFullName(p_trashCanPath),
                            FileSystemUtil.getBaseName(p_trashCanPath), m_context, null, false, true,
                            null, null, true, false, false,
                            l_parentOwnerPrincipalID, null, 0L);
                }
            }
            catch (BridelinException l_xe)
            {
                // An invalid trash can name is reported as an InvalidTrashCanException, so callers
                // can tell it apart from storage failures.
                if (l_xe instanceof InvalidEntryNameException)
                    throw new InvalidTrashCanException("DirectoryEntry:2984 - The trash can path is invalid", l_xe, m_context);
                else if (l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("DirectoryEntry:2669", l_xe, m_context);
            }
            ((Directory) l_trashCanDir).changeTrashcan("");    // ADMIN SECMGR is always ok with this
            l_trashCanDir.m_context.setFileSystemSecurityManager(l_secmgr);
        }
    }

    /**
     * populate our ACE
     */
    private void populateAccessControlEntry() throws StorageServerException, InvalidRequestException
    {
        // The ACE table is built only once per entry; later calls just log.
        if (m_accessControlEntry == null)
        {

            m_accessControlEntry = new Hashtable();

            // add the ACE for the owner of this entry, who can always do anything.
            int l_ownerPrincipalID = 4;

            getOwnerPrincipalIDInternalInt();

            // Directory ACEs also carry the four child-inherit flags.
            if (m_type.equals("D"))
                m_accessControlEntry.put(new Integer(l_ownerPrincipalID),
                        new DirectoryAccessControlEntryImpl(this, l_ownerPrincipalID, true, isOwnerWriteable()
                        , isOwnerDeleteable(), true, true, isOwnerChildInheritWriteable(), isOwnerChildInheritDeleteable(), true));
            else
                m_accessControlEntry.put(new Integer(l_ownerPrincipalID),
                        new AccessControlEntryImpl(this, l_ownerPrincipalID, true, isOwnerWriteable(), isOwnerDeleteable(), true));

            JDBCConnection l_dbcon = getConnection();
            DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);

            JDBCResultSet l_rset = null;
            boolean l_authenticatedAcePresent = false;
            AccessControlEntry l_aclEntry = null;
            try
            {
                try
                {
                    l_rset = l_direntSql.populateAccessControlEntry(l_dbcon, m_ID);

                    while (l_rset.next())
                    {

                        // Columns 2 to 5 are the read, write, delete and permission flags. For
                        // directories, columns 6 to 9 are the matching child-inherit flags.
                        int l_principalID = l_rset.getInt(1);

                        boolean l_readable = l_rset.getString(2).equals("Y");
                        boolean l_writeable = l_rset.getString(3).equals("Y");
                        boolean l_deleteable = l_rset.getString(4).equals("Y");
                        boolean l_permissionable = l_rset.getString(5).equals("Y");

                        if (m_type.equals("D"))
                        {
                            boolean l_childInheritReadable = l_rset.getString(6).equals("Y");
                            boolean l_childInheritWriteable = l_rset.getString(7).equals("Y");
                            boolean l_childInheritDeleteable = l_rset.getString(8).equals("Y");
                            boolean l_childInheritPermissionable = l_rset.getString(9).equals("Y");

                            l_aclEntry = new DirectoryAccessControlEntryImpl(this, l_principalID, l_readable,
                                    l_writeable, l_deleteable, l_permissionable, l_childInheritReadable, l_childInheritWriteable, l_childInheritDeleteable, l_childInheritPermissionable);
                        }
                        else
                        {
                            l_aclEntry = new AccessControlEntryImpl(this, l_principalID, l_readable,
                                    l_writeable, l_deleteable, l_permissionable);
                        }

                        // A stored row for principal 4 replaces the owner entry built above,
                        // because both use the same key.
                        if (aceUserIsValid(l_principalID))
                            m_accessControlEntry.put(new Integer(l_principalID), l_aclEntry);
                        else
                            // any ACEs without valid users should be removed
                            ((AccessControlEntryImpl) l_aclEntry).delete();
                    }

                }
                finally
                {
                    if (l_rset != null)
                    {
                        l_rset.close();
                    }
                }
            }
            catch (InternalException l_ie)
            {
                throw new StorageServerException("DirectoryEntry:2925", l_ie, m_context);
            }
        }

        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(17, "DirectoryEntry:2929", new StringBuffer().append("Populated internal access control entry for ").append(m_direntName).append(" on ").append(m_virtualServer.getName()).toString());
        }
    }

    /**
     * should be false if it wasn't found, or there was an internal exception
     */
    private boolean aceUserIsValid(int p_principalID) throws StorageServerException
    {
        // Principals 1, 3 and 4 are always valid and are never looked up.
        if (p_principalID == 1)
        {
            return true;
        }
        else if (p_principalID == 4)
            return true;
        else if (p_principalID == 3)
            return true;

        try
        {
            String l_principalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), p_principalID, m_context);
            if (getContextImpl().findPrincipal(l_principalID) != null)
                return true;
        }
        catch (InternalException l_ie)
        {
            // if they're not valid, the caller deletes them
            m_context.popException();
        }
        catch (BridelinException l_xe)
        {
            // Any other failure aborts the populate, and no ACE is deleted for this principal.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("DirectoryEntry:2792", l_xe, m_context);
        }
        return false;
    }

    /**
     * refreshes the cached internal principal ids and group digest for the user
     */
    private static void updateCachedPrincipals(String p_fileSystemName, UserBase p_user) throws InternalException
    {
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                // This uses its own pooled connection, so the commit below affects only the cache
                // update and not the caller's transaction.
                l_dbcon = JDBCConnectionPool.borrowConnection(p_fileSystemName);
                DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
                // FYI: this principal id should refer to an internal id, we're expecting a user not a group
                int l_internalPrincipalID;
                l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_fileSystemName, p_user.getPrincipalID(), l_dbcon);
                // Groups are deduplicated so each internal id is resolved and passed only once.
                String[] l_groups = ServletUtil.removeDuplicates(p_user.getGroupMembership());
                int[] l_internalGroupIDs = new int[l_groups.length];
                for (int i = 0; i < l_groups.length; i++)
                    l_internalGroupIDs[i] = PrincipalIDCache.getInternalPrincipalID(p_fileSystemName, l_groups[i], l_dbcon);

                // serialize cache updates across threads
                synchronized (DirectoryEntry.class)
                {
                    // The second flag is false for principal 2 and for private group users.
                    l_direntSql.updateCachedPrincipals(l_dbcon, l_internalPrincipalID, l_internalPrincipalID != 2 && !(p_user instanceof PrivateGroupUser), p_user.getGroupMembershipDigest(), l_internalGroupIDs);
                    l_dbcon.commit();
                    // The connection is returned inside the lock and nulled, so the finally block
                    // rolls back only when something failed before the commit.
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    l_dbcon = null;
                }
            }
            finally
            {
                // if there was an error, rollback, otherwise return to pool
                if (l_dbcon != null)
                {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (BridelinException l_xe)
        {
            // PlugInExceptions and other BridelinExceptions are wrapped; InternalExceptions pass
            // through unchanged.
            if (l_xe instanceof PlugInException)
                throw new InternalException("DirectoryEntry:2911", l_xe);
            else if (l_xe instanceof InternalException)
                throw (InternalException) l_xe;
            else
                throw new InternalException("DirectoryEntry:2913", l_xe);
        }
        catch (SQLException l_se)
        {
            throw new InternalException("DirectoryEntry:570", l_se);
        }
    }

    private void checkForLastLock() throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException
    {
        loadLocks();

        // The lock flag is cleared only when no locks and no special locks remain. The cached
        // flags are cleared and the row is marked for change, so the cleared state is persisted.
        if (m_hasLocks)
        {
            if (m_locks != null && m_locks.size() != 0)
                return; // there are locks on here, so quit
            if (getSpecialLockCount() != 0)
                return; // check for lock tokens
            m_hasLocks = false;
            clearCachedLockFlags();
            // Revisionable files also get a DeltaV unlock before the row is marked for change.
            if (isRevisionable() && this instanceof File)
                ((File) this).checkDeltaVUnlock();
            lockAndMarkForChange(true);
        }
    }

    /**
     * Actually binds the SQL and runs query
     * assumes that p_dbcon given is set up correctly
     *
     * NOTE: if p_checkReadable is set, only readable entries are added to p_result,
     * and at most p_limit entries are returned
     */
    private static boolean bindDirectoryEntryQueryAndRun(JDBCConnection p_dbcon, DirectoryEntrySql p_direntSql,
                                                         String p_sql, int p_SqlID, Vector p_binds, UserBase p_accessingUser,
                                                         ContextImpl p_context, boolean p_checkReadable, int p_limit, int p_lockDBRow, Vector p_result)
            throws StorageServerException
    {
        // This marks the connection as needing a commit before the query runs.
        p_dbcon.setNeedToCommit(true);

        // if we run through the query and don't get to the end (number returned == p_limit)
        boolean l_queryStopped = false;
        int l_numberReturned = 0;
        JDBCResultSet l_rset = null;

        int l_limit = p_limit;
        // A limit of -1 means unlimited.
        if (p_limit == -1)
            l_limit = Integer.MAX_VALUE;

        try
        {
            l_rset = p_direntSql.bindDirectoryEntryQueryAndRun(p_dbcon, p_sql, p_SqlID, p_binds);

            // the group membership digest is checked on the first row only
            boolean l_firstIteration = true;
            // When p_checkReadable is set, rows hidden from the user are skipped without counting
            // toward the limit. More than p_limit rows may therefore be read.
            while ((l_numberReturned < l_limit) && (l_rset.next()))
            {
                // first check group membership digest
                String l_accessControlEntry = l_rset.getString(25);
                // The digest is the same for every row of one query, so only the first row is
                // compared against the accessing user's current digest.
                if (l_firstIteration)
                {
                    String l_groupDigest = getGroupDigest(p_accessingUser, p_context);
                    int l_index = l_accessControlEntry.indexOf('#');
                    // Column 25 holds eight Y/N permission flags followed by the group membership
                    // digest, which ends at an optional '#'. For example "YYNNYNNNabc#..." gives
                    // flags YYNNYNNN and digest "abc".
                    String l_aceGroupDigest = null;
                    if (l_index != -1)
                        l_aceGroupDigest = l_accessControlEntry.substring(8, l_index);
                    else
                        l_aceGroupDigest = l_accessControlEntry.substring(8);
                    // On a mismatch the cached principals are refreshed through a separately
                    // borrowed connection, and the query is run again. The first row of the new
                    // result replaces the stale ACE string before processing continues with it.
                    if (!l_groupDigest.equals(l_aceGroupDigest))
                    {
                        // the cached principal ids are out of date, so refresh them and rerun the query
                        updateCachedPrincipals(p_dbcon.getPoolID(), p_accessingUser);
                        l_rset.close();
                        l_rset = p_direntSql.bindDirectoryEntryQueryAndRun(p_dbcon, p_sql, p_SqlID, p_binds);
                        if (l_rset.next())
                            // including ourself now, so recheck this field
                            l_accessControlEntry = l_rset.getString(25);
                        else
                            return false;

                        // The digest is checked again after the refresh; the refreshed row is
                        // still used below even when the digest still differs.
                        checkGroupDigest(l_accessControlEntry, p_accessingUser, p_context);
                    }
                }
                l_firstIteration = false;

                // go and use data to create entry
                String l_trashcanPath = l_rset.getUTF8String(22);
                // Null trash can paths and content languages are stored as empty strings, so later
                // code can use them without null checks.
                if (l_trashcanPath == null)
                    l_trashcanPath = "";
                VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(24));
                // Rows that point at an unknown virtual server abort the whole query instead of
                // being skipped.
                if (l_virtualServer == null)
                    throw new StorageServerException("DirectoryEntry:450", p_context);
                String l_contentLanguage;
                if ((l_contentLanguage = l_rset.getString(28)) == null)
                    l_contentLanguage = "";
                DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer, l_rset.getUTF8String(2),
                        l_rset.getInt(6), p_context, l_rset.getString(1),
                        l_rset.getInt(3), l_rset.getInt(4), l_rset.getString(5), l_contentLanguage,
                        l_rset.getString(7).equals("Y"), l_rset.getString(8).equals("Y"),
                        l_rset.getString(9).equals("Y"), l_rset.getString(29).equals("Y"),
                        l_rset.getString(30).equals("Y"), l_rset.getUTF8String(31),
                        l_rset.getTimestamp(10), l_rset.getInt(11), l_rset.getTimestamp(12),
                        l_rset.getInt(13), l_accessControlEntry.charAt(0) == 'Y',
                        l_accessControlEntry.charAt(1) == 'Y', l_accessControlEntry.charAt(2) == 'Y',
                        l_accessControlEntry.charAt(3) == 'Y', l_accessControlEntry.charAt(4) == 'Y',
                        l_accessControlEntry.charAt(5) == 'Y', l_accessControlEntry.charAt(6) == 'Y',
                        l_accessControlEntry.charAt(7) == 'Y', l_rset.getLong(14) + l_rset.getLong(15), l_rset.getLong(16),
                        l_rset.getString(21).equals("Y"), l_rset.getString(17).equals("Y"),
                        l_rset.getString(18).equals("Y"), l_rset.getString(19).equals("Y"),
                        l_rset.getInt(20), l_trashcanPath, l_rset.getUTF8String(23), l_rset.getInt(26),
                        l_rset.getString(32).equals("Y"), p_direntSql.isLockRequestedAndSupported(p_lockDBRow),
                        p_dbcon.getPoolID(), l_rset.getInt(27), l_rset.getInt(33));
                if (null != l_dirent)
                {
                    // lock the row separately when the query did not lock it
                    if (p_lockDBRow != p_direntSql.isLockRequestedAndSupported(p_lockDBRow))
                        l_dirent.lockDBRow(p_lockDBRow);

                    // apply permissions granted by a ticket
                    l_dirent.handlePermissionsFromTicket();
                    // The ACE string is parsed after ticket permissions are applied to the entry.
                    parseACLString(l_accessControlEntry, l_dirent);

                    if (p_checkReadable)
                    {
                        if (p_context.isEntryReadable(l_dirent))
                        {
                            p_result.addElement(l_dirent);
                            l_numberReturned++;
                        }
                    }
                    else
                    {
                        p_result.addElement(l_dirent);
                        l_numberReturned++;
                    }

                    // Initialise properties from table result set
                    IndexedDeadProperty.initPropertiesFromResultSet(l_rset, l_dirent, l_dirent.getVersionedProperties(), 33);

                    l_dirent.getVersionedProperties().setIndexLoaded(true);
                }
            }

            // This reports true only when the limit was reached and at least one more row exists.
            // That extra next() consumes a row, so the caller must rerun the query to page on.
            if ((l_numberReturned == l_limit) && (l_rset.next()))
                l_queryStopped = true;

            if (XSSLog.m_bFileSysEntryTrace)
            {
                XSSLog.log(17, "DirectoryEntry:3193", new StringBuffer(" bindDirectoryEntryQueryAndRun returning ").append(p_result.size()).append(" entries for binds vector ").append(StringUtil.vectorToString(p_binds)).toString());
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:460", l_ie, p_context);
        }
        catch (VersionException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:2453", l_ie, p_context);
        }
        catch (EntryConditionsException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:2455", l_ie, p_context);
        }
        finally
        {
            if (l_rset != null)
                l_rset.close();
        }
        return l_queryStopped;
    }

}
