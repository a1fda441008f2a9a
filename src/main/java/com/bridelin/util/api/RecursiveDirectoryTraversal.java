package com.bridelin.util.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Vector;

/**
* Utility for traversing a directory hierarchy (or single directory). In most
* cases, recursing the normal way via getFileSystemEntries calls results in
* unnecessary database activity because information that has already been read
* from disk is discarded. This utility avoids much of this redundant activity
* by preloading information on layers of the directory hierarchy. Alternatively,
* when it is known that beforehand that the preload method would actually cause
* excess database activity (for instance when locking database rows under mysql)
* the recursive iteration method can be used. There are a few differences in
* behavior between the preload and recursive methods:<br><br>
*
* With the preload method, if the directory hierarchy changes while the hierarchy is
* being traversed, entries added or deleted may or may not be encountered by the
* traverser. However this is true of doing repeated standard getFileSystemEntries
* calls as well.<br><br>
*
*/
public class RecursiveDirectoryTraversal
    {
    /** a root directory only */
    public static final int DEPTH_0 = 0;
    /** limit depth of traversal to one layer of recursion */
    public static final int DEPTH_1 = 1;
    /** traverse to infinite depth */
    public static final int DEPTH_INFINITY = 2;
    /** use the preload algorithm for traversal */
    public static final int TRAVERSE_BY_PRELOAD = 1;
    /**
     * use the recursive algorithm for traversal; this may be more efficient
     * when the action to be preformed includes locking database rows when very large
     * hierarchies are involved. For instance, when locking rows under
     * mysql, the preload method must hold all the locks simultaneously. Furthermore,
     * the preload method loads all traversed entries into memory. The recursive
     * traversal method is best used when the hierarchy size becomes large.<br><br>
     *
     * This method additionally does not guarantee that if the hierarchy changes while
     * the traversal is taking place that new entries will be captured by the traverser.
     */
    public static final int TRAVERSE_BY_ITERATION = 2;
    /** limit EntryActions to directories */
    public static final int ACTS_ON_DIRECTORIES_ONLY = 0;
    /** limit EntryActions to files */
    public static final int ACTS_ON_FILES_ONLY = 1;
    /** act on both same EntryAction */
    public static final int ACTS_ON_DIRECTORIES_AND_FILES = 2;
    /**
    * this interface is used to provide classes with an action method to be
    * performed when an entry is visited.
    */
    public static interface EntryAction
        {
        public void performAction(FileSystemEntry p_entry) throws BridelinException;
        }

    /**
     * construct an instance capable of traversing the directory hierarchy rooted at
     * p_root.
     * @param p_root "/" will traverse the whole server, including system files.
     * @param p_lockForUpdate whether or not the entries traversed should be locked or not
     * @param p_depth one of DEPTH_0, DEPTH_1, DEPTH_INFINITY (see above for description)
     * @param p_traverse one of TRAVERSE_BY_ITERATION, TRAVERSE_BY_PRELOAD
     * @exception BridelinException in the event of any error loading the database and creating
     * the traversal object.
     */
    public RecursiveDirectoryTraversal(VirtualServer p_virtualServer, String p_root, boolean p_lockForUpdate, int p_depth, int p_traverse, Context p_context)
        throws BridelinException
        {
        this(findRoot(p_virtualServer, p_root, p_lockForUpdate, p_context), p_lockForUpdate, p_depth, p_traverse);
        }

    public RecursiveDirectoryTraversal(FileSystemEntry p_rootDirectory, boolean p_lockForUpdate, int p_depth, int p_traverse)
        throws BridelinException
        {
        m_rootDirectory = p_rootDirectory;

        m_root = p_rootDirectory.getName();
        m_lockForUpdate = p_lockForUpdate;
        m_context = p_rootDirectory.getContext();
        m_virtualServer = p_rootDirectory.getVirtualServer();
        m_depth = p_depth;
        m_traverse = p_traverse;
        }

    public synchronized void addEntryAction(EntryAction p_action, int p_actsOn)
        {
        switch(p_actsOn)
            {
            case RecursiveDirectoryTraversal.ACTS_ON_DIRECTORIES_AND_FILES:
                m_directoryActions = (EntryAction[])ArrayUtil.add(m_directoryActions, p_action);
                m_fileActions = (EntryAction[])ArrayUtil.add(m_fileActions, p_action);
                break;
            case RecursiveDirectoryTraversal.ACTS_ON_DIRECTORIES_ONLY:
                m_directoryActions = (EntryAction[])ArrayUtil.add(m_directoryActions, p_action);
                break;
            case RecursiveDirectoryTraversal.ACTS_ON_FILES_ONLY:
                m_fileActions = (EntryAction[])ArrayUtil.add(m_fileActions, p_action);
                break;
            default:
            }
        }

    public synchronized void traverse()
        throws BridelinException
        {
        switch(m_traverse)
            {
            case TRAVERSE_BY_ITERATION:
                recursiveTraverse(m_rootDirectory, 0);
                break;
            case TRAVERSE_BY_PRELOAD:
            default:
                preloadTraverse();
            }
        }

    private static FileSystemEntry findRoot(VirtualServer p_virtualServer, String p_root, boolean p_lockDBRows, Context p_context)
        throws StorageServerException
        {
        FileSystemEntry l_rootDirectory = null;
            try
                {
                l_rootDirectory = FileSystem.getEntry(p_virtualServer, p_root, p_lockDBRows, p_context);
                }
            catch(BridelinException l_xe)
                {
                throw (l_xe instanceof StorageServerException) ? (StorageServerException)l_xe : new StorageServerException("RecursiveDirectoryTraversal:112", l_xe, p_context);
                }

        if(l_rootDirectory == null)
            throw new StorageServerException("RecursiveDirectoryTraversal:57 - No such directory", p_context);

        return l_rootDirectory;
        }

    /**
     * @param p_root a directory or a file; only directories are descended into
     */
    private void recursiveTraverse(FileSystemEntry p_root, int p_depth)
        throws BridelinException
        {
        performActions(p_root);

        if(m_depth == DEPTH_0)
            return;

        if(m_depth == DEPTH_1 && p_depth == 1)
            return;

        if(p_root instanceof Directory)
            {
            try
                {
                Vector l_children = ((Directory)p_root).internalGetFileSystemEntries(m_lockForUpdate);

                for(int i = 0;i < l_children.size(); i++)
                    recursiveTraverse((FileSystemEntry)l_children.get(i), p_depth + 1);
                }
            catch(InvalidRequestException l_ire)
                {
                throw new StorageServerException("RecursiveDirectoryTraversal:142 - " + l_ire.getMessage(), l_ire, p_root.getContext());
                }
            }
        }

    private void preloadTraverse()
        throws BridelinException
        {
        Vector l_entries;
        // row lock mode passed to the depth query: 0 no lock, 1 for depth 0, 2 otherwise
        int l_lock = 0;

        if(m_lockForUpdate)
            l_lock = (m_depth == DEPTH_0) ? 1 : 2;

        performActions(m_rootDirectory);

        if(m_depth == DEPTH_0)
            return;

        if(m_depth == DEPTH_1)
            l_entries = (m_rootDirectory instanceof Directory) ? ((Directory)m_rootDirectory).internalGetFileSystemEntries(m_lockForUpdate) : new Vector();
        else
            {
            l_entries = new Vector();
            DirectoryEntry l_entry;
            Vector l_query = new Vector();

            if(m_root.equals("/"))
                {
                l_query.addAll(((Directory)m_rootDirectory).internalGetFileSystemEntries(m_lockForUpdate));
                }
            else
                l_query.add(m_rootDirectory);

            for(int i = 0;i < l_query.size(); i++)
                {
                l_entry = (DirectoryEntry)l_query.get(i);
                l_entries.addAll(DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(l_entry.getVirtualServer(), l_entry.getName(), m_depth, l_lock, (ContextImpl)m_context));
                }
            }

        for(int i = 0; i < l_entries.size(); i++)
            {
            FileSystemEntry l_entry = (FileSystemEntry)l_entries.get(i);
            if(! m_rootDirectory.getName().equals(l_entry.getName()))
                performActions(l_entry);
            }
        }

    /**
     * @param p_entry either a directory or a file descendent
     */
    private void performActions(FileSystemEntry p_entry)
        throws BridelinException
        {
        EntryAction[] l_actions = (p_entry instanceof FileSystemDirectory) ? m_directoryActions : m_fileActions;
        int l_nactions = l_actions.length;

        for(int i = 0; i < l_nactions; i++)
            l_actions[i].performAction(p_entry);
        }

    /**
     * path name of the root entry
     */
    private String m_root;

    private FileSystemEntry m_rootDirectory;
    /**
     * security context for query
     */
    private Context m_context;
    /**
     * virtual server context for query
     */
    private VirtualServer m_virtualServer;
    /**
     * lock the entries during traversal
     */
    private boolean m_lockForUpdate;

    private int m_depth;

    private int m_traverse;

    private EntryAction[] m_directoryActions = new EntryAction[0];

    private EntryAction[] m_fileActions = new EntryAction[0];

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/RecursiveDirectoryTraversal.java,v 1.5 2004/05/17 23:47:49 bkorver Exp $");
    }
