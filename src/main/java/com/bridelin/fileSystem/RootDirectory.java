/*
 * Builds the virtual server's root entirely in memory, with no stored row behind it.
 * getRootDirectory constructs the object, fills in fixed identity fields and sets m_userReadable
 * from the configured view state and the caller's principal. Listing asks TopLevelDirectory for
 * names and resolves each one through DirectoryEntry.find, and the tree walk recurses into every
 * directory it finds. Row locking does nothing, and the three structural operations reject the
 * request with InvalidRequestException.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The "/" of a virtual server. It has no XYF_FILES row and no docstore: its children are the
 * top-level directories, it has no owner, and who may see it is set by ROOT_VIEW_STATE.
 * It cannot be deleted, moved or copied.
 */
public class RootDirectory extends Directory
{
    protected RootDirectory(VirtualServer p_virtualServer, Context p_context)
    {
        super(p_virtualServer, "/", 0, p_context);
        // Both IDs are 0, so the root reports itself as its own parent rather than pointing at a
        // stored row.
        m_ID = 0;
        m_parentID = 0;
        // The dates are the construction time in GMT and are not read from anywhere, so each new
        // root object carries fresh dates.
        m_creationDate = ServletUtil.getGMT();
        m_lastUpdateDate = m_creationDate;
        // Empty strings are used because there is no stored value to load the trashcan path or the
        // inherit-on-create setting from.
        m_trashcanPath = "";
        m_childInheritOnCreate = "";
        // no row, so no dead properties to read
        m_versionedProperties.setDBLoaded(true);
        m_nonVersionedProperties.setDBLoaded(true);
    }

    public static RootDirectory getRootDirectory(VirtualServer p_virtualServer, Context p_context) throws StorageServerException
    {
        RootDirectory l_root = new RootDirectory(p_virtualServer, p_context);
        // The view state gives three outcomes: everyone may read, only principals other than the
        // unauthenticated one may read, or nobody may.
        switch (Parameters.getRootViewState())
        {
            case Parameters.ROOT_VIEW_STATE_EVERY_ONE:
                l_root.m_userReadable = true;
                break;
            case Parameters.ROOT_VIEW_STATE_AUTHENTICATED:
                // Compares the context user's principal ID with the unauthenticated principal ID,
                // so any logged-in user passes.
                String l_user = p_context.getContextUser().getPrincipalID();
                l_root.m_userReadable = !l_user.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
                break;
            // Any other configured value, including one not listed here, makes the root
            // unreadable.
            default:
                l_root.m_userReadable = false;
        }
        return l_root;
    }

    /** The root has no owner. */
    public String getEntryOwnerPrincipalID() throws StorageServerException
    {
        return null;
    }

    /** The top-level directories of this virtual server. */
    public Vector internalGetFileSystemEntries(boolean p_lockDBRows) throws StorageServerException, InvalidRequestException
    {
        // Each top-level name is resolved to a full entry. A name for which DirectoryEntry.find
        // returns null is skipped, so the result can be shorter than the name list.
        String[] l_names = TopLevelDirectory.getTopLevelDirectories(m_virtualServer, m_context);
        Vector l_return = new Vector(l_names.length);
        for (int i = 0; i < l_names.length; i++)
        {
            DirectoryEntry l_dirent = DirectoryEntry.find(m_virtualServer, l_names[i], p_lockDBRows, m_context);
            if (l_dirent != null)
                l_return.addElement(l_dirent);
        }
        return l_return;
    }

    /** The top-level directories and everything below them. */
    public Vector internalGetFileSystemEntryTree(boolean p_lockDBRows) throws StorageServerException, InvalidRequestException
    {
        // Builds a depth-first preorder list: each top-level entry comes before its subtree, and
        // the lock flag is passed down. For example, /a holding /a/b, plus a file /c, gives /a,
        // /a/b, /c.
        Vector l_return = new Vector();
        for (Enumeration l_enum = internalGetFileSystemEntries(p_lockDBRows).elements(); l_enum.hasMoreElements();)
        {
            DirectoryEntry l_dirent = (DirectoryEntry) l_enum.nextElement();
            l_return.addElement(l_dirent);
            if (l_dirent instanceof Directory)
                l_return.addAll(((Directory) l_dirent).internalGetFileSystemEntryTree(p_lockDBRows));
        }
        return l_return;
    }

    /** No row to lock or write: changes (e.g. the update time after a top-level delete) stay in memory. */
    public void lockAndMarkForChange(boolean p_changed) throws StorageServerException
    {
    }

    /**
     * The root holds no row to lock, and p_depth is ignored, so this call locks nothing below the
     * root either.
     */
    public void lockDBRow(int p_depth) throws StorageServerException
    {
    }

    /**
     * The request is rejected whatever p_force and p_manageSize are, and the error carries the
     * caller's context.
     */
    public void deleteNode(boolean p_force, boolean p_manageSize) throws StorageServerException, InvalidRequestException
    {
        throw new InvalidRequestException("RootDirectory:100 - the root directory cannot be deleted", m_context);
    }

    public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName,
                                   String p_toOwnerPrincipalID, int p_depth, boolean p_overwrite, boolean p_trash) throws StorageServerException, InvalidRequestException
    {
        throw new InvalidRequestException("RootDirectory:110 - the root directory cannot be copied", m_context);
    }

    public void moveNode(String p_toParent, String p_toName, boolean p_overwrite, boolean p_trash, boolean p_manageSize) throws StorageServerException, InvalidRequestException
    {
        throw new InvalidRequestException("RootDirectory:120 - the root directory cannot be moved", m_context);
    }
}
