/*
 * Creates, loads, refreshes and deletes WebDAV locks stored as a header row keyed by the lock ID
 * plus detail rows linking that ID to each covered entry ID. create checks conditions, write
 * access and conflicts on the entry and, for depth infinity on a directory, on every entry below
 * it before writing any row; getLocksOnFile rebuilds Lock objects from the rows, skipping expired
 * ones. Each Lock keeps the entry it was made or loaded for and uses that entry's connection,
 * context and docstore for every later query. create and delete also keep the lock tables cached
 * on entries of the context in step.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.LockSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A WebDAV lock: one XYF_LOCKS header row plus one XYF_FILE_LOCKS row per entry it covers
 * (the locked entry and, for depth infinity, every entry below it). The lock ID is the token.
 */
public class Lock implements LockEntry
{
    /** LOCK_TARGET value of a lock made on a DeltaV working resource. */
    private static final String WORKING_RESOURCE_TARGET = "WORKING";

    private static final String m_className = "com.bridelin.fileSystem.Lock";

    private int m_lockID;
    private int m_lockPrincipalID;
    private Timestamp m_creationDate;
    private int m_type;
    private Timestamp m_expirationDate;
    private int m_depth;
    private String m_webdavOwner;
    private String m_lockTarget;

    // the entry this lock was created on or loaded for; gives docstore, connection and context
    private DirectoryEntry m_entry;

    private Lock(DirectoryEntry p_entry, int p_lockID, int p_lockPrincipalID, Timestamp p_creationDate, int p_type, Timestamp p_expirationDate, int p_depth, String p_webdavOwner, String p_lockTarget)
    {
        m_entry = p_entry;
        m_lockID = p_lockID;
        m_lockPrincipalID = p_lockPrincipalID;
        m_creationDate = p_creationDate;
        m_type = p_type;
        m_expirationDate = p_expirationDate;
        m_depth = p_depth;
        m_webdavOwner = p_webdavOwner;
        m_lockTarget = p_lockTarget;
    }

    /**
     * Creates a lock on p_entry (and, at depth 2 on a directory, on everything below it).
     * An exclusive lock conflicts with any other lock, a shared one only with an exclusive one.
     */
    public static Lock create(DirectoryEntry p_entry, int p_lockPrincipalInternalID, int p_lockType, String p_webdavOwner, int p_depth, int p_timeoutSeconds)
        throws StorageServerException, EntryLockedException, EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException
    {
        // Checks run in this order: entry conditions, write access, then a conflict on the entry
        // itself; any failure throws before a row is written.
        ContextImpl l_context = p_entry.m_context;
        if (!l_context.areConditionsValid(p_entry))
            throw new EntryConditionsException(p_entry.getVirtualServer(), p_entry.getName(), l_context);
        if (!l_context.isEntryWriteable(p_entry))
            throw new EntryWriteException(p_entry.getVirtualServer(), p_entry.getName(), l_context);
        if (isLockConflict(p_entry, p_lockType))
            throw new EntryLockedException(p_entry.getVirtualServer(), p_entry.getName(), l_context);

        // Only 0 means depth zero; every other value, 1 included, makes an infinity lock.
        int l_depth = (p_depth == 0) ? ZERO_DEPTH : INFINITY_DEPTH;
        java.util.Vector l_children = new java.util.Vector();
        // Children are fetched only for a directory at depth infinity; otherwise l_children stays
        // empty and the detail loop below writes nothing extra.
        if (l_depth == INFINITY_DEPTH && p_entry instanceof Directory)
        {
            l_children = DirectoryEntry.getDirectoryEntriesFromParent(p_entry, DirectoryEntry.DB_ROW_LOCK_DEPTH_0, true, l_context);
            RecursiveLockException l_rle = null;
            // Every conflicting child is collected into one RecursiveLockException instead of
            // stopping at the first, and it is thrown before any lock row exists.
            for (Enumeration l_enum = l_children.elements(); l_enum.hasMoreElements();)
            {
                DirectoryEntry l_child = (DirectoryEntry) l_enum.nextElement();
                if (!isLockConflict(l_child, p_lockType))
                    continue;
                if (l_rle == null)
                    l_rle = new RecursiveLockException(l_context);
                EntryLockedException l_ele = new EntryLockedException(l_child.getVirtualServer(), l_child.getName(), l_context);
                l_context.popException();
                try
                {
                    l_rle.addNewException(l_ele);
                }
                catch (BridelinException l_xe)
                {
                    throw new StorageServerException("Lock:90", l_xe, l_context);
                }
            }
            if (l_rle != null)
                throw l_rle;
        }

        String l_target = null;
        if (p_entry.isWorkingResource())
            l_target = WORKING_RESOURCE_TARGET;
        Timestamp l_now = ServletUtil.getGMT();
        // 1000L makes the product a long, so a large timeout cannot overflow int; e.g. 3600
        // seconds gives now plus 3,600,000 ms.
        Timestamp l_expires = new Timestamp(l_now.getTime() + p_timeoutSeconds * 1000L);
        // A null WebDAV owner is stored as an empty string, so loaded locks report "" rather than
        // null.
        String l_owner = (p_webdavOwner == null) ? "" : p_webdavOwner;
        try
        {
            JDBCConnection l_dbcon = p_entry.getConnection();
            LockSql l_lockSql = (LockSql) l_dbcon.sqlClassLookup(m_className);
            // The sequence value becomes the lock ID, whose string form is the key under which the
            // lock goes into entry lock tables.
            int l_lockID = SequenceGenerator.getNextval("xyf_locks");
            // Type and depth are written as strings; getLocksOnFile trims and parses them back to
            // ints.
            l_lockSql.createLockHeader(l_dbcon, l_lockID, p_lockPrincipalInternalID, l_now, String.valueOf(p_lockType), l_expires, l_owner, String.valueOf(l_depth), l_target);
            l_lockSql.createLockDetail(l_dbcon, p_entry.m_ID, l_lockID);
            Lock l_lock = new Lock(p_entry, l_lockID, p_lockPrincipalInternalID, l_now, p_lockType, l_expires, l_depth, l_owner, l_target);
            for (Enumeration l_enum = l_children.elements(); l_enum.hasMoreElements();)
            {
                DirectoryEntry l_child = (DirectoryEntry) l_enum.nextElement();
                l_lockSql.createLockDetail(l_dbcon, l_child.m_ID, l_lockID);
                l_child.notifyLockCreated();
                // A child's lock table is updated only when it is already loaded, that is
                // non-null.
                Hashtable l_childLocks = l_child.internalGetLocks();
                if (l_childLocks != null)
                    l_childLocks.put(l_lock.getID(), l_lock);
            }
            p_entry.notifyLockCreated();
            return l_lock;
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:120", l_ie, l_context);
        }
    }

    /** True when a lock of type p_lockType may not be added to the locks already on p_entry. */
    private static boolean isLockConflict(DirectoryEntry p_entry, int p_lockType) throws StorageServerException
    {
        // Conflict rules: no existing lock never conflicts, shared on shared is allowed, and an
        // exclusive lock requested or already present always conflicts.
        int l_existing = p_entry.getTypeOfLock();
        if (l_existing == NO_LOCK)
            return false;
        return (p_lockType == EXCLUSIVE_LOCK || l_existing == EXCLUSIVE_LOCK);
    }

    /**
     * Takes p_entry out of every lock that covers it (the entry is deleted or moved).
     */
    public static void removeNodeFromLock(Lock p_lock, DirectoryEntry p_entry) throws StorageServerException
    {
        try
        {
            JDBCConnection l_dbcon = p_entry.getConnection();
            ((LockSql) l_dbcon.sqlClassLookup(m_className)).removeNodeFromLock(l_dbcon, p_entry.m_ID);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:140", l_ie, p_entry.m_context);
        }
    }

    /**
     * Puts p_entry under p_lock (a new entry inside a depth-infinity locked directory, or a copy).
     */
    public static void addNodeToLock(Lock p_lock, DirectoryEntry p_entry) throws StorageServerException
    {
        try
        {
            // Only the detail row is written; unlike create, no entry's cached lock table or lock
            // notification is touched here.
            JDBCConnection l_dbcon = p_entry.getConnection();
            ((LockSql) l_dbcon.sqlClassLookup(m_className)).createLockDetail(l_dbcon, p_entry.m_ID, p_lock.m_lockID);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:150", l_ie, p_entry.m_context);
        }
    }

    /**
     * Returns the unexpired locks on p_entry keyed by lock ID; never null.
     */
    public static Hashtable getLocksOnFile(DirectoryEntry p_entry) throws StorageServerException
    {
        Hashtable l_return = new Hashtable();
        JDBCResultSet l_rset = null;
        try
        {
            try
            {
                JDBCConnection l_dbcon = p_entry.getConnection();
                l_rset = ((LockSql) l_dbcon.sqlClassLookup(m_className)).getLocksOnFile(l_dbcon, p_entry.m_ID);
                // Expired rows are skipped but left in the database; a lock whose expiry equals
                // now still counts.
                long l_now = ServletUtil.getGMT().getTime();
                while (l_rset.next())
                {
                    Timestamp l_expires = l_rset.getTimestamp(5);
                    if (l_expires.getTime() < l_now)
                        continue;
                    // Columns: 1 ID, 2 principal, 3 creation, 4 type, 5 expiry, 6 owner, 7 depth,
                    // 8 target; type and depth are trimmed before parsing, and every loaded lock
                    // is bound to p_entry.
                    Lock l_lock = new Lock(p_entry, l_rset.getInt(1), l_rset.getInt(2), l_rset.getTimestamp(3), Integer.parseInt(l_rset.getString(4).trim()),
                                           l_expires, Integer.parseInt(l_rset.getString(7).trim()), l_rset.getUTF8String(6), l_rset.getString(8));
                    l_return.put(l_lock.getID(), l_lock);
                }
            }
            finally
            {
                if (l_rset != null)
                    l_rset.close();
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:170", l_ie, p_entry.m_context);
        }
        return l_return;
    }

    /**
     * True when the context's user is the principal that made this lock.
     */
    public boolean isCurrentUserLockOwner(Context p_context) throws StorageServerException
    {
        try
        {
            // The context user's principal ID is mapped to its internal ID in this lock's docstore
            // and compared with the stored principal.
            String l_user = p_context.getContextUser().getPrincipalID();
            return (PrincipalIDCache.getInternalPrincipalID(m_entry.getDocstoreName(), l_user, p_context) == m_lockPrincipalID);
        }
        catch (BridelinException l_xe)
        {
            // A StorageServerException passes through unchanged; any other error is wrapped with
            // code Lock:190.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            throw new StorageServerException("Lock:190", l_xe, p_context);
        }
    }

    /**
     * Deletes the lock and drops it from the entries of this context's cache that it covered.
     */
    public void delete() throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException
    {
        ContextImpl l_context = m_entry.m_context;
        HashSet l_fileIDs = new HashSet();
        JDBCResultSet l_rset = null;
        try
        {
            JDBCConnection l_dbcon = m_entry.getConnection();
            LockSql l_lockSql = (LockSql) l_dbcon.sqlClassLookup(m_className);
            try
            {
                // Covered file IDs are read before deleteLock so the cache update below knows
                // which entries the lock spanned.
                l_rset = l_lockSql.getLockedFiles(l_dbcon, m_lockID);
                while (l_rset.next())
                    l_fileIDs.add(new Integer(l_rset.getInt(1)));
            }
            finally
            {
                if (l_rset != null)
                    l_rset.close();
            }
            l_lockSql.deleteLock(l_dbcon, m_lockID);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:210", l_ie, l_context);
        }
        String l_docstore = m_entry.getDocstoreName();
        for (Enumeration l_enum = l_context.getDirectoryEntryEnumerationFromCache(); l_enum.hasMoreElements();)
        {
            DirectoryEntry l_cached = (DirectoryEntry) l_enum.nextElement();
            // The docstore is compared as well as the ID, so an entry of another docstore with the
            // same numeric ID keeps its lock; m_entry is left out here and handled after the loop
            // whether or not it is cached.
            if (l_cached != m_entry && l_docstore.equals(l_cached.getDocstoreName()) && l_fileIDs.contains(new Integer(l_cached.m_ID)))
                l_cached.internalRemoveLock(getID());
        }
        m_entry.internalRemoveLock(getID());
    }

    /**
     * Moves the expiry to now plus p_timeoutSeconds.
     */
    public void refreshLock(int p_timeoutSeconds) throws StorageServerException
    {
        // E.g. a 600-second refresh sets the expiry to now plus 600,000 ms.
        Timestamp l_expires = new Timestamp(ServletUtil.getGMT().getTime() + p_timeoutSeconds * 1000L);
        try
        {
            JDBCConnection l_dbcon = m_entry.getConnection();
            ((LockSql) l_dbcon.sqlClassLookup(m_className)).refreshLock(l_dbcon, l_expires, m_lockID);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Lock:230", l_ie, m_entry.m_context);
        }
        // The in-memory expiry changes only after the database update succeeded.
        m_expirationDate = l_expires;
    }

    public boolean isWorkingResourceLock()
    {
        // A null target, as written for entries that are not working resources, gives false.
        return WORKING_RESOURCE_TARGET.equals(m_lockTarget);
    }

    public String getID()
    {
        // The int ID is turned into a string, the key form used in the lock Hashtables.
        return String.valueOf(m_lockID);
    }

    public String getLockOwnerPrincipalID() throws BridelinException
    {
        // Maps the stored internal principal ID back to its principal ID within the entry's
        // docstore.
        return PrincipalIDCache.getPrincipalID(m_entry.getDocstoreName(), m_lockPrincipalID, m_entry.m_context);
    }

    public Timestamp getCreationTimestamp()
    {
        return m_creationDate;
    }

    public int getType()
    {
        return m_type;
    }

    public Date getExpirationDate()
    {
        return m_expirationDate;
    }

    public int getDepth()
    {
        return m_depth;
    }

    public String getWebdavLockOwner()
    {
        return m_webdavOwner;
    }
}
