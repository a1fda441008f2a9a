/*
 * Carries out one administrative action on a directory in the storage file system: creating,
 * modifying, deleting or moving it. The constructor only stores the request values, and process()
 * picks the action from m_action. Each action first calls validate(), which checks the path and
 * virtual server, resolves the virtual server and, when both owner name and location are given,
 * looks up the owner principal. Those results are kept in instance fields, and the action code
 * later overwrites some of them with defaults, such as the document store and owner. A move
 * between a top-level and a regular directory works by copying: it creates a new directory, moves
 * the children into it and deletes the old one.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;

/**
 * Class that implements the Add/Delete/Move/Modify functions for directories.
 */
public class DirectoryActionHandler extends ActionHandler {

    /**
     * Constructor when no parameters are passed in.
     */
    public DirectoryActionHandler() {}

    /**
     * Constructor for the class.
     *
     * @param p_action  Action being performed
     * @param p_fullPathName  Full path name of directory
     * @param p_virtualServerName  Virtual server name of directory
     * @param p_ownerUserID  Owner user ID of directory
     * @param p_ownerLocation  Owner's user location
     * @param p_trashPath String containing trashcan path
     * @param p_quota Long specifying the directory quota in megabytes
     * @param p_protectQuota Boolean whether to protect directory quota from file-by-file changes
     * @param p_bandwidthQuota Long specifying the directory bandwidth quota in megabytes (-1 for unlimited)
     * @param p_docStore String containing the document store name
     * @param p_newFullPathName String containing new full path name of the directory (for move function only)
     */
    public DirectoryActionHandler(int p_action, String p_fullPathName, String p_virtualServerName,
                             String p_ownerUserID,String p_ownerLocation, String p_trashPath,
                             Long p_quota,Boolean p_protectQuota,Long p_bandwidthQuota, String p_docStore,
                             String p_newFullPathName)
    {
        // Only stores the values here; nothing is checked until process() runs validate(). Quotas
        // are in megabytes, and a bandwidth quota of -1 means unlimited.
        m_action=p_action;
        m_fullPathName=p_fullPathName;
        m_virtualServerName=p_virtualServerName;
        m_ownerUserID=p_ownerUserID;
        m_ownerLocation=p_ownerLocation;
        m_trashPath=p_trashPath;
        m_quota=p_quota;
        m_protectQuota=p_protectQuota;
        m_bandwidthQuota=p_bandwidthQuota;
        m_docStore=p_docStore;
        m_newFullPathName=p_newFullPathName;
    }

    public void process(Context p_context) throws BridelinException {

        // Codes 1, 2, 3 and 6 are the only ones handled; any other code ends in a PlugInException.
        switch (m_action) {
            case 1 :
                AddDirectory(p_context);
                break;
            case 2 :
                ModifyDirectory(p_context);
                break;
            case 3 :
                DeleteDirectory(p_context);
                break;
            case 6 :
                MoveDirectory(p_context);
                break;
            default :
                throw new PlugInException(m_className + ":94 " + " Invalid action specified - " +
                        getActionName() + ".");
        }

    }

    /**
     * This method validates inputs.  It sets m_virtualServer and m_ownerPrincipalID.
     */
    private void validate() throws BridelinException {

        if (m_fullPathName == null || m_virtualServerName == null) {
            throw new PlugInException(m_className + ":57 " + " Directory name and virtual server " +
                    "must be specified for all actions.");
        }

        // The stored name is replaced by the resolved VirtualServer object, which every later
        // lookup and create call uses.
        m_virtualServer = VirtualServer.find(m_virtualServerName);
        if (m_virtualServer == null) {
            throw new PlugInException(m_className + ":72 " + " Invalid virtual server." );
        }

        // Set ownerPrincipalID if possible
        if (m_ownerUserID != null) {
            // An owner user ID given without a location leaves m_ownerPrincipalID null, so the add
            // and move paths treat the owner as not given.
            if (m_ownerLocation != null) {
                Principal[] l_results = (PrincipalManager.searchForPrincipals(m_ownerUserID,null,m_ownerLocation,1)).getPrincipals();
                // The lookup must find exactly one principal; no match and several matches both
                // raise the same "ambiguous" error.
                if(l_results != null && l_results.length == 1) {
                    m_ownerPrincipalID = l_results[0].getPrincipalID();
                } else {
                    throw new PlugInException(m_className + ":79 " +
                    " Ambiguous owner defined for this directory.");
                }
            }
        } else if (m_ownerLocation != null) {
            throw new PlugInException(m_className + ":84 " + " Incomplete owner data" +
            " specified; a directory owner must have either both the Name and" +
                    " Location specified, or neither.");
        }

    }

    private void AddDirectory(Context p_context) throws BridelinException {
        validate();

        // Set docstore - uses server default if not set
        if (m_docStore == null) {
            // The store is written back into the field, so the handler keeps this default after
            // the call.
            m_docStore = Parameters.getNewUserDocumentStore();
        }

       /*
        * Set the owner principal ID; if one was provided, then use that,
        * otherwise, just use the system's default principal ID.
        */
        boolean l_ownerSet = true;

        if (m_ownerPrincipalID == null) {
            // With this placeholder and l_ownerSet false, the regular-directory branch below skips
            // the extra setOwner call.
            m_ownerPrincipalID = "NO_USER@PUBLIC";
            l_ownerSet = false;
        }

        // Verify quota - must be a non-negative integer
        if (m_quota != null && m_quota < 0) {
            // Quota is checked before anything is created, so a bad value leaves the file system
            // untouched.
            throw new PlugInException(m_className + ":151 " + " Quota must be a " +
                    "non-negative integer.  The specified value of " +
                    m_quota + " is invalid.");
        }

        // Verify bandwidth quota - must be a non-negative integer or -1
        if (m_bandwidthQuota != null && m_bandwidthQuota < 0 && m_bandwidthQuota != -1) {
            throw new PlugInException(m_className + ":159 " + " Bandwidth quota must be " +
                    "a non-negative integer or -1 (meaning no bandwidth limits on this directory).  " +
                    "The specified value of " + m_bandwidthQuota + " is invalid.");
        }

        /*
         * Determine if we are creating a regular directory or a top-level directory.
         * Our determination is based on the name of the directory -- /dir1
         * is a top-level directory, and /dir1/dir is just a regular
         * directory.
         */
        String[] dirs = FileSystemUtil.parseName(m_fullPathName);
        // A single path component marks a top-level directory; for example "/dir1" gives one
        // element and "/dir1/dir" gives two.
        if (dirs.length == 1) {
            // Create a top-level directory
            CreateTopLevelDirectoryData l_createTLDirData =
                    new CreateTopLevelDirectoryData(m_virtualServer,
                            m_fullPathName,  m_docStore,  m_ownerPrincipalID);

            if (m_quota != null) {
                // Converts megabytes to bytes as a long; for example 5 becomes 5 * 1024 * 1024 =
                // 5242880.
                l_createTLDirData.setQuota(m_quota * 1024 * 1024);
            }

            // Set bandwidth quota if input - means unlimited bandwidth if -1
            if (m_bandwidthQuota != null) {
                if (m_bandwidthQuota != -1) {
                    l_createTLDirData.setBandwidthQuota(m_bandwidthQuota * 1024 * 1024);
                } else {
                    // For a top-level directory, unlimited bandwidth is passed as -1 in the
                    // creation data rather than through BandwidthAdministrator.
                    l_createTLDirData.setBandwidthQuota(-1);
                }
            }

            if(m_trashPath != null){
                l_createTLDirData.setTrashcan(m_trashPath);
            }

            if (m_protectQuota != null){
                l_createTLDirData.setQuotaProtectedFlag(m_protectQuota.booleanValue());
            }

            FileSystemTopLevelDirectory l_tldir =
                    FileSystem.createTopLevelDirectory(l_createTLDirData, p_context);

            l_tldir.getFileSystemDirectory(true, p_context);

        } else {

            // A first component that is an empty string makes the path invalid and stops creation.
            if (dirs[0].equals("")) {
                throw new PlugInException(m_className + ":193 " + " Invalid directory path specified." );
            }

		    // Create a regular directory
            int l_level = dirs.length;
            String l_parentEntryName = "";
            // Rebuilds the parent path from every component except the last; for example
            // components {"a","b","c"} give "/a/b".
            for(int i=0;i<l_level-1;i++){
                l_parentEntryName=l_parentEntryName+"/"+ dirs[i];
            }

            String p_dirName=FileSystemUtil.getBaseName(m_fullPathName);
            CreateDirectoryData l_createDirData = new CreateDirectoryData(m_virtualServer, l_parentEntryName,
                                                      p_dirName, m_ownerPrincipalID);

            if (m_quota != null) {
                l_createDirData.setQuota(m_quota * 1024 * 1024);
            }

            if (m_protectQuota != null) {
                l_createDirData.setQuotaProtectedFlag(m_protectQuota.booleanValue());
            }

            if(m_trashPath != null){
                l_createDirData.setTrashcan(m_trashPath);
            }

            // A regular directory's bandwidth limit can only be applied after the directory
            // exists, so it is set through BandwidthAdministrator and not in the creation data.
            FileSystemDirectory l_newdir = FileSystem.createDirectory(l_createDirData, p_context);

            // Some bandwidth administration
            if (m_bandwidthQuota != null) {
                if (m_bandwidthQuota != -1) {
                    BandwidthAdministrator.changeBandwidthQuotaLimit(l_newdir, m_bandwidthQuota * 1024 * 1024, p_context);
                } else {
                    BandwidthAdministrator.removeBandwidthQuota(l_newdir, p_context);
                }
            }

            if (l_ownerSet) {
                // Applied only when a real owner was resolved, not when the placeholder principal
                // was used.
                l_newdir.setOwner(m_ownerPrincipalID);
            }

        }


    }

    private void ModifyDirectory(Context p_context) throws BridelinException {
        validate();

        // The cast assumes the entry found at the path is a directory.
        FileSystemDirectory l_directory =
                (FileSystemDirectory)FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);
        if (l_directory == null) {
            throw new PlugInException(m_className + ":286 " + " Specified directory does " +
                    "not exist.");
        }

        // Changes are applied one at a time, so if a later check fails, the earlier owner and
        // trashcan changes stay in effect.
        if (m_ownerPrincipalID != null) {
            l_directory.setOwner(m_ownerPrincipalID);
        }

        if (m_trashPath != null) {
            l_directory.changeTrashcan(m_trashPath);
        }

        if (m_quota != null) {
            // verify
            if ( m_quota < 0) {
                // By the time this throws, any owner or trashcan change above has already been
                // made.
                throw new PlugInException(m_className + ":304 " + " Quota must be a " +
                        "non-negative integer.  The specified value of " +
                        m_quota + " is invalid.");
            } else {
                // Protection is switched off just long enough to set the quota and then restored
                // to its earlier value.
                boolean l_dirQuotaProtected = l_directory.isDirectoryQuotaProtected();
                l_directory.changeQuotaProtectedFlag(false);
                l_directory.setQuota(m_quota * 1024 * 1024);
                l_directory.changeQuotaProtectedFlag(l_dirQuotaProtected);
            }
        }

        if (m_protectQuota != null) {
            // Runs after the quota step, so a protect flag given in the request replaces the value
            // restored there.
            l_directory.changeQuotaProtectedFlag(m_protectQuota.booleanValue());
        }

        if (m_bandwidthQuota != null) {
            // verify
            if (m_bandwidthQuota >= 0) {
                // 0 is accepted here as a limit, -1 removes the limit, and any other negative
                // value is rejected.
                BandwidthAdministrator.changeBandwidthQuotaLimit(l_directory, m_bandwidthQuota * 1024 * 1024, p_context);
            } else if (m_bandwidthQuota == -1) {
                BandwidthAdministrator.removeBandwidthQuota(l_directory, p_context);
            } else {
                throw new PlugInException(m_className + ":337 " + " Bandwidth quota must be a " +
                        "non-negative integer (or unlimited, represented by value -1).  The " +
                        "specified value of " + m_bandwidthQuota + " is invalid.");
            }
        }

    }



    private void DeleteDirectory(Context p_context) throws BridelinException {
        validate();
        FileSystemDirectory l_directory =
                (FileSystemDirectory)FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);
        if (l_directory != null) {
            // The directory is looked up before deletion, and a path with no entry raises an
            // error.
            l_directory.delete();
        } else {
            throw new PlugInException(m_className + ":383 " + " Invalid directory specified" +
                    " to be deleted.");
        }
    }

    private void MoveDirectory(Context p_context) throws BridelinException {
        validate();
        if (m_newFullPathName != null) {
            FileSystemDirectory l_oldDir =
                    (FileSystemDirectory)FileSystem.findEntry(m_virtualServer, m_fullPathName, true, p_context);
            if (l_oldDir == null){
                throw new PlugInException(m_className + ":400 " + " Specified directory does " +
                        "not exist for move.");
            }

            // True when exactly one of the two paths is top-level. Those cases cannot use rename
            // or move, so the directory is copied by creating a new one, moving its children and
            // deleting the original.
            if (isTopLevelDirectory(m_fullPathName) && !isTopLevelDirectory(m_newFullPathName)
                    || !isTopLevelDirectory(m_fullPathName) && isTopLevelDirectory(m_newFullPathName)) {

                // The root check only guards this copy branch; same-kind moves go straight to
                // rename or move.
                if (m_newFullPathName.equals("/") || m_newFullPathName.equals("")) {
                    throw new PlugInException(m_className + ":407 " + " Moving to root directory " +
                            "not allowed.");
                }

                // The destination must exist before the children are moved into it, and the old
                // directory is deleted only after both steps.
                FileSystemDirectory l_newDir = createNewDirectory(l_oldDir, p_context);

                moveDirectoryContents(l_oldDir, p_context);

                // copy the quota information:
                long l_quota = l_oldDir.getDirectoryQuota();
                // A quota of -1 is treated as "no quota" and is not copied.
                if(l_quota != -1)
                    l_newDir.setQuota(l_quota);
                l_oldDir.delete();
            } else if (isTopLevelDirectory(m_fullPathName)) {
                FileSystemTopLevelDirectory l_tldir = FileSystem.findTopLevelDirectoryEntry(m_virtualServer, m_fullPathName,
                        p_context);
                // Both paths are top-level, so the move is a rename of the top-level directory.
                l_tldir.rename(m_virtualServer, m_newFullPathName, p_context);
            } else {
                String l_newParentFullName = FileSystemUtil.getParentFullName(m_newFullPathName);
                String l_newBaseName = FileSystemUtil.getBaseName(m_newFullPathName);
                // Both paths are regular directories, so the new path is split into parent and
                // base name; for example "/a/b/c" gives "/a/b" and "c".
                l_oldDir.move(l_newParentFullName, l_newBaseName, false);
            }

        } else {
            throw new PlugInException(m_className + ":440 " + " New destination name can not be null.");
        }
    }

    private boolean isTopLevelDirectory(String p_fullPathName) {
        String[] l_dirs = FileSystemUtil.parseName(p_fullPathName);
        // A null parse result counts as not top-level, as does any path with more than one
        // component.
        if (l_dirs != null && l_dirs.length == 1) {
            return true;
        } else {
            return false;
        }
    }

    private FileSystemDirectory createNewDirectory(FileSystemDirectory p_curDir, Context p_context)
            throws BridelinException {
        // Rejects a destination inside the source, where the new path starts with the old name
        // plus "/", and also rejects moving to the same name.
        if (m_newFullPathName.startsWith(p_curDir.getName() + "/")
                || (m_newFullPathName.equals(p_curDir.getName()) &&
                m_virtualServer.equals(p_curDir.getVirtualServer().getName()))) {
            throw new PlugInException(m_className + ":465 " + " Can not move directory to " +
                    "sub-directory of itself.");
        } else {

            if (m_docStore == null) {
                // When no store is requested, the copy stays in the old directory's document
                // store.
                m_docStore = ((Directory)p_curDir).getDocstoreName();
            }

            boolean l_ownerSet = true;

            if (m_ownerPrincipalID == null) {
                // The old directory's owner is carried over, and l_ownerSet false skips the later
                // explicit setOwner.
                m_ownerPrincipalID = p_curDir.getEntryOwnerPrincipalID();
                l_ownerSet = false;
            }

            FileSystemDirectory l_newDir = null;

            // Create a top-level directory if the new path names one.
            if (m_newFullPathName.equals(FileSystemUtil.getTopLevelDirectory(m_newFullPathName))) {
                CreateTopLevelDirectoryData l_newTopDirData =
                        new CreateTopLevelDirectoryData(m_virtualServer, m_newFullPathName,
                                m_docStore, m_ownerPrincipalID);

                FileSystemTopLevelDirectory l_newTopDir =
                        FileSystem.createTopLevelDirectory(l_newTopDirData, p_context);
                l_newDir = l_newTopDir.getFileSystemDirectory(true, p_context);
            } else {

                // Create a regular directory under the new parent.
                String l_parentName = FileSystemUtil.getParentFullName(m_newFullPathName);
                String l_dirName = FileSystemUtil.getBaseName(m_newFullPathName);
                CreateDirectoryData l_newDirData = new CreateDirectoryData(m_virtualServer, l_parentName, l_dirName, m_ownerPrincipalID);

                l_newDir = FileSystem.createDirectory(l_newDirData, p_context);

                if (l_ownerSet) {
                    l_newDir.setOwner(m_ownerPrincipalID);
                }
            }

            // Now that the destination directory is created, set the trashcan in the
            // destination equal to the trashcan path on the old directory
            String l_trashcanPath = p_curDir.getTrashcanPath();
            if (l_trashcanPath != null && !l_trashcanPath.equals("")) {
                // The trashcan keeps its base name but moves under the new path; for example old
                // trash "/a/.trash" with new path "/b" gives "/b/.trash".
                String l_newTrash = m_newFullPathName + "/" + FileSystemUtil.getBaseName(l_trashcanPath);

                l_newDir.changeTrashcan(l_newTrash);
            }

            return l_newDir;
        }
    }

    private void moveDirectoryContents(FileSystemDirectory p_oldDir, Context p_context)
            throws BridelinException {

        // If the old directory is empty, the loop does nothing and the caller simply deletes it.
        FileSystemEntry[] l_oldDirContents = p_oldDir.getDirectoryContents(false);

        // Move each top-level entry of the old directory into the new directory
        for (int i = 0; i < l_oldDirContents.length; i++) {
            // Each entry keeps its base name and is placed directly under the new directory path.
            l_oldDirContents[i].move(m_newFullPathName,
                    FileSystemUtil.getBaseName(l_oldDirContents[i].getName()),
                    false);
        }
    }

    // Private data
    private String m_fullPathName = null;
    private String m_virtualServerName = null;
    /**
     * Left null until validate() resolves m_virtualServerName.
     */
    private VirtualServer m_virtualServer = null;
    private String m_ownerUserID = null;
    private String m_ownerLocation = null;
    private String m_trashPath = null;
    private Long m_quota = null;
    private Boolean m_protectQuota = null;
    private Long m_bandwidthQuota = null;
    private String m_docStore = null;
    private String m_newFullPathName = null;
    /**
     * Set by validate() or filled with a default during add or move, so the handler's state
     * changes as process() runs.
     */
    private String m_ownerPrincipalID = null;

    /** Fully-qualified  name of this class, used in exception messages */
    private static String m_className = "com.bridelin.storageServer.admin.DirectoryActionHandler";
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/DirectoryActionHandler.java,v 42.3 2004/08/11 19:45:36 devuser Exp $");
}
