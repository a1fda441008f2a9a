package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.RecursiveDirectoryTraversal;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles admin requests for home directories, virus scan settings and connection pool checks.
 * Results are kept in m_returnStatus and m_returnMsg, so an instance carries the outcome of the
 * requests it handled.
 */
public class AdminReqHandler
{

    private static String DIRSVC_PRINCIPALMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
    private static String DIRSVC_SESSIONMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";
    private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";
    private static String STANDARD_SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

    private boolean m_returnStatus = true;
    private String m_returnMsg = "";
    private String m_overriddenTarget = null;
    private HashMap m_parameters = null;

    private static final String SESSIONLIFECYCLE = "Bridelin.Security.HttpSessionLifecycleClass";
    private static final String USERLIFECYCLE = "Bridelin.Security.UserLifecycleClass";
    private static final String SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/AdminReqHandler.java,v 42.46 2004/11/03 21:08:20 devuser Exp $");

    /**
     * Each of these traversal actions casts the entry to FileSystemFile, so a directory passed to
     * one throws ClassCastException.
     */
    private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry) throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(true);
        }
    };

    private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry) throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(false);
        }
    };

    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry) throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileLogging(true);
        }
    };

    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry) throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileLogging(false);
        }
    };

    private void modifyVirusScanParameters(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        boolean l_wasVirusScanningEnabled = Parameters.isVirusScanningEnabled();

        //change virus scanning enabled parameter if necessary
        boolean l_isVirusScanningToBeEnabled = InternalAdminUtil.getBooleanParameter(p_req, "Bridelin.VirusScan.Enabled", Boolean.FALSE);
        // Each setting is written only when it differs from the stored value.
        if(l_wasVirusScanningEnabled != l_isVirusScanningToBeEnabled)
        {
            Parameter l_param = Parameters.getGlobalParameter(122);
            l_param.setParameterValue(l_isVirusScanningToBeEnabled ? "T" : "F", p_context);
        }

        //change the list of server groups to virus scan if necessary
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        Vector l_virusScanningVector = new Vector();
        for(int i = 0; i < l_serverGroups.length; i++)
        {
            // One checkbox per server group, named "SG_" plus the HTTP-safe group name. A checked
            // box arrives as "on", and an absent one defaults to "off".
            String l_paramName = "SG_" + ServletUtil.string2HttpSafe(l_serverGroups[i].getName());
            String l_isVirusScanning = ServletUtil.getStringParameter(p_req, l_paramName, "off");
            if(l_isVirusScanning.equals("on"))
            {
                l_virusScanningVector.add(l_serverGroups[i]);
            }
        }

        // Built as a comma-terminated list, so groups A and B give "A,B," and no groups give "".
        // The comparison below relies on the stored value having the same format.
        String l_newValue = "";
        for(int j = 0; j < l_virusScanningVector.size(); j++)
        {
            String l_serverGroupName = ((ServerGroup) l_virusScanningVector.elementAt(j)).getName();
            l_newValue += ServletUtil.string2HttpSafe(l_serverGroupName) + ",";
        }
        StringArrayParameter l_virusScanningServerGroupParam = (StringArrayParameter) Parameters.getGlobalParameter(100);
        if(!l_virusScanningServerGroupParam.getValue().equals(l_newValue))
            l_virusScanningServerGroupParam.setParameterValue(l_newValue, p_context);

        //change virus scanner class if necessary
        String l_virusScanClass = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.Class", "");
        // An empty class selection falls back to the free-text custominput field.
        if(l_virusScanClass == null || l_virusScanClass.equals("")) //fall back to the custom input field
            l_virusScanClass = ServletUtil.getStringParameter(p_req, "custominput", "");
        Parameter l_virusScanClassParam = Parameters.getGlobalParameter(96);
        if(!l_virusScanClassParam.getValue().equals(l_virusScanClass))
            l_virusScanClassParam.setParameterValue(l_virusScanClass, p_context);

        //change copying scanner parameters if necessary
        String l_template = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.CopyingCommandLineTemplate", "");
        String l_directory = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.CopyingCommandLineDirectory", "");
        // The copying scanner needs both a template and a directory. Settings written earlier in
        // this method are already saved when this throws.
        if(l_virusScanClass.equals("com.bridelin.fileSystem.virusScan.CopyingCommandLineVirusScanner"))
        {
            if(l_template.equals("") || l_directory.equals(""))  //both params need non-empty values
                throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandelr: 3775", "VIRUS_SCAN_COPYING_REQUIRES_PARAMS", p_context);
        }
        // Template and directory are stored whatever the scanner class, so empty input clears
        // them.
        Parameter l_templateParam = Parameters.getGlobalParameter(99);
        if(!l_templateParam.getValue().equals(l_template))
            l_templateParam.setParameterValue(l_template, p_context);
        Parameter l_directoryParam = Parameters.getGlobalParameter(98);
        if(!l_directoryParam.getValue().equals(l_directory))
            l_directoryParam.setParameterValue(l_directory, p_context);
    }

    private boolean internalModifyUserHomeDir(HttpServletRequest p_req, HttpServletResponse p_res, String p_newHomeDirName, String p_newHomeVServerName, boolean p_createNewHome, boolean p_moveContent, boolean p_deleteOldHome, boolean p_force, UserBase p_user, Context p_context) throws StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException
    {
        VirtualServer l_newHomeDirVServer = VirtualServer.find(p_newHomeVServerName);
        if(l_newHomeDirVServer == null) {
            throw new StorageServerException("AdminReqHandler:2954 - Invalid new home directory virtual server: " + p_newHomeVServerName, p_context);
        }
        // Normalizes to a leading slash and no trailing slash, so "users/bob/" becomes
        // "/users/bob". A bare "/" becomes "", which the root check below rejects.
        if(!p_newHomeDirName.startsWith("/")) {
            p_newHomeDirName = "/" + p_newHomeDirName;
        }
        if(p_newHomeDirName.endsWith("/")) {
            p_newHomeDirName = p_newHomeDirName.substring(0, p_newHomeDirName.length() - 1);
        }

        try
        {
            if(p_user == null) //we can get it from the request
            {
                String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
                if(l_principalID.equals("")) {
                    throw new StorageServerException("AdminReqHandler:2937 - Must have principalID parameter", p_context);
                }
                p_user = PrincipalManager.findUser(l_principalID);
                if(p_user == null) {
                    throw new WFSSecurityException("AdminReqHandler:2941 - Invalid user principalID: " + l_principalID);
                }
            }

            //make sure new home directory is not really the root directory
            if(p_newHomeDirName == null || p_newHomeDirName.equals("")) {
                throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3662", "NEWHOMEDIRECTORY_CANT_BE_ROOT_DIRECTORY", p_context);
            }

            //check if the new home directory is the same as the existing one
            if(p_newHomeDirName.equals(p_user.getHomeDirectoryName()) && p_newHomeVServerName.equals(p_user.getHomeDirectoryVirtualServer().getName()))
            {
                if(p_createNewHome) //only create the directory if it does not exist yet
                {
                    FileSystemEntry l_newHomeDir = FileSystem.findEntry(l_newHomeDirVServer, p_newHomeDirName, false, p_context);
                    if(l_newHomeDir == null)
                        createUserNewHomeDir(null, p_newHomeDirName, l_newHomeDirVServer, p_user.getPrincipalID(), p_context);
                }
            }
            else //creating the new directory OR simply moving home directory contents (must do permissions checking)
            {
                //throw an exception if new directory is subdir of OLD user home
                if(p_newHomeDirName.startsWith(p_user.getHomeDirectoryName() + "/") && p_newHomeVServerName.equals(p_user.getHomeDirectoryVirtualServer().getName())) {
                    throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3267", "NEWHOMEDIRECTORY_SUBDIR_OF_HOMEDIRECTORY", p_context);
                }

                //check permissions
                if(!p_force)
                {
                    try {
                        InternalAdminUtil.checkUserHomeDirectoryPermissions(p_user, l_newHomeDirVServer, p_newHomeDirName, p_createNewHome);
                    }
                    catch (com.bridelin.storageServer.admin.api.AdminInputException p_aie) {
                        throw p_aie;
                    }
                    catch (EntryPermissionDeniedException p_epde) { //ask the admin to confirm and "force" the change
                        HashMap l_map = new HashMap();
                        l_map.put("name", p_user.getPrincipalID());
                        l_map.put("action", "ModifyUserHomeDir");
                        l_map.put("newhomedir", ServletUtil.string2HttpSafe(p_newHomeDirName));
                        l_map.put("newhomevserver", l_newHomeDirVServer.getName());
                        l_map.put("createnewhome", (p_createNewHome ? "T" : "F"));
                        l_map.put("movecontent", (p_moveContent ? "T" : "F"));
                        l_map.put("deleteoldhome", (p_deleteOldHome ? "T" : "F"));

                        InternalAdminUtil.showConfirmPage(p_req, p_res, null, "CONFIRM_MODIFY_USER_NO_ACCESS_HOME_DIR_FORMAT", new String[] { p_user.getID(), ServletUtil.string2HttpSafe(p_newHomeDirName) }, "BUTTON_OK", "BUTTON_CANCEL", "modifyuser.jsp", "modifyuser.jsp", l_map, "CATEGORY_PRINCIPAL_MANAGEMENT", null, "ITEM_USER_ADMIN", "ModifyUserHomeDir");
                        // false tells the caller a page was already written and nothing was
                        // changed.
                        return false; //don't do anything else
                    }
                }

                //gather the existing user home directory values and make any necessary changes
                setUserNewHomeDir(p_req, p_newHomeDirName, l_newHomeDirVServer, p_createNewHome, p_moveContent, p_deleteOldHome, p_user, p_context);
            }

            //set success string message
            if(m_returnStatus) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT", new String[] { p_user.getID(), p_user.getLocation() });
            }
            return true;
        }
        catch (com.bridelin.storageServer.admin.api.AdminInputException l_aie) {
            m_returnStatus = false;
            throw l_aie;
        }
        catch (BridelinException l_xe)
        {
            m_returnStatus = false;
            // A name clash becomes a 302 redirect to overwriteconfirm.jsp. It carries the user,
            // entry, virtual server and all three flags so the change can be retried with an
            // overwrite choice.
            if(l_xe instanceof DuplicateEntryException)
            {
                ((javax.servlet.ServletResponse) p_res).setContentType("text/html; charset=UTF-8");
                p_res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                p_res.addHeader("Location","overwriteconfirm.jsp?name="+ServletUtil.string2HttpSafe(p_user.getPrincipalID())+"&entry="+ServletUtil.string2HttpSafe(p_newHomeDirName)+"&vserver="+ServletUtil.string2HttpSafe(l_newHomeDirVServer.getName()) + "&action=ModifyUserHomeDir&createnewhome=" + (p_createNewHome ? "T" : "F") + "&movecontent=" + (p_moveContent ? "T" : "F") + "&deleteoldhome=" + (p_deleteOldHome ? "T" : "F"));
                return false;
            }
            else if(l_xe instanceof InvalidEntryNameException) {
                throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3307", "NEWHOMEDIRECTORY_INVALID_NAME_FORMAT", new String[] { p_newHomeDirName }, p_context);
            }
            else if(l_xe instanceof StorageServerException) {
                throw ((StorageServerException) l_xe); //just re-throw it
            }
            else {
                throw new StorageServerException("AdminReqHandler:2987", l_xe, p_context); //wrap in generic storage server exception
            }
        }
    }

    /**
     * Creates the new home if allowed, moves contents, sets the quota, optionally deletes the old
     * home, and only then points the user at the new directory. Any exception before the last step
     * leaves the user's recorded home unchanged.
     */
    private void setUserNewHomeDir(HttpServletRequest p_req, String p_newHomeDirName, VirtualServer p_newHomeDirVServer, boolean p_createNewHome, boolean p_moveContent, boolean p_deleteOldHome, UserBase p_user, Context p_context) throws com.bridelin.storageServer.admin.api.AdminInputException, BridelinException
    {
        String l_overwrite = ServletUtil.getStringParameter(p_req, "overwrite", "");

        FileSystemDirectory l_userHomeDir = p_user.getHomeDirectory(p_context); //get user's current home directory (if they have one)
        // Covers both "/" and "" so the root can never become a home directory.
        if(!p_newHomeDirName.equals("/") && !p_newHomeDirName.equals("")) //make sure new home directory is not root
        {
            if(PrincipalManager.isSetUserHomeDirectoryEnabled())
            {
                //create the new home directory if necessary
                boolean l_dirCreated = false;
                // false excludes soft-deleted entries, so a soft-deleted directory at this path
                // counts as missing.
                FileSystemEntry l_newHomeDir = FileSystem.findEntry(p_newHomeDirVServer, p_newHomeDirName, false, p_context);
                if(l_newHomeDir == null)
                {
                    if(!p_createNewHome) {
                        throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3336", "NEWHOMEDIRECTORY_DOES_NOT_EXIST", new String[] { p_newHomeDirName }, p_context);
                    }
                    l_newHomeDir = createUserNewHomeDir(l_userHomeDir, p_newHomeDirName, p_newHomeDirVServer, p_user.getPrincipalID(), p_context);
                    l_dirCreated = true;
                }

                //make sure the directory really is a directory
                if(l_newHomeDir != null && !(l_newHomeDir instanceof FileSystemDirectory)) {
                    throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3344", "NEWHOMEDIRECTORY_EXISTING_NONDIRECTORY", p_context);
                }

                //move current home directory's contents to the new directory (if user indicated it)
                if(p_moveContent && l_userHomeDir != null)
                    moveDirContents(l_userHomeDir, p_newHomeDirName, p_newHomeDirVServer, l_overwrite, p_context);

                //configure new home directory if it was just created
                if(l_dirCreated)
                {
                    // The default is given in megabytes and converted to bytes. 1024L widens the
                    // product to long before it can overflow int, so 50 MB gives 52,428,800 bytes.
                    long l_quota = Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L;
                    // An existing home directory's quota wins over the default for new users. A
                    // quota of -1 is never applied to the new directory.
                    if(l_userHomeDir != null) l_quota = l_userHomeDir.getDirectoryQuota();
                    if(l_quota != -1)
                        ((FileSystemDirectory) l_newHomeDir).setQuota(l_quota);
                }

                // deleting home directory
                if(p_deleteOldHome && p_moveContent && l_userHomeDir != null) {
                  // The entry is looked up again after the move and before the delete.
                  l_userHomeDir=(FileSystemDirectory)FileSystem.findEntry(l_userHomeDir.getVirtualServer(),l_userHomeDir.getName(), true, p_context);// also find soft deleted entries
                  if(l_userHomeDir!=null){
                    l_userHomeDir.delete();
                  }
                }

                //now set new home directory for user
                p_user.setHomeDirectory(p_newHomeDirName, p_newHomeDirVServer);
            }
            else
            {
                throw new StorageServerException("AdminReqHandler:3040 - Trying to modify user home directory when not support by user model", p_context);
            }
        }
        else //newHomeDir is root..
        {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3322", "NEWHOMEDIRECTORY_CANT_BE_ROOT", p_context);
        }
    }

    private FileSystemDirectory createUserNewHomeDir(FileSystemDirectory p_userHomeDir, String p_newHomeDirName, VirtualServer p_newHomeDirVServer, String p_ownerPrincipalID, Context p_context) throws com.bridelin.storageServer.admin.api.AdminInputException, BridelinException
    {
        FileSystemDirectory l_newDir = null;
        // A path equal to its own top-level directory, such as "/alice", needs a top-level
        // directory with a document store. A nested path like "/home/alice" is created under its
        // existing parent.
        if(p_newHomeDirName.equals(FileSystemUtil.getTopLevelDirectory(p_newHomeDirName))) //new home directory is a top-level directory
        {
            String l_docstoreName = Parameters.getNewUserDocumentStore(); //default document store for new users
            if(p_userHomeDir != null) //if user exists and has existing home dir, get document store from there
                l_docstoreName = ((DirectoryEntry) p_userHomeDir).getDocstoreName();
            CreateTopLevelDirectoryData l_newTopDirData = new CreateTopLevelDirectoryData(p_newHomeDirVServer, p_newHomeDirName, l_docstoreName, p_ownerPrincipalID); //set user principal as owner
            FileSystemTopLevelDirectory l_newTopDir = FileSystem.createTopLevelDirectory(l_newTopDirData, p_context);
            l_newDir = l_newTopDir.getFileSystemDirectory(true, p_context);
        }
        else //directory is nested under an existing parent directory
        {
            String l_parentName = FileSystemUtil.getParentFullName(p_newHomeDirName);
            FileSystemDirectory l_parentPathDir = (FileSystemDirectory) FileSystem.findEntry(p_newHomeDirVServer, l_parentName, false, p_context);
            if(l_parentPathDir == null) {
                throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3383", "NEWHOMEDIRECTORY_PARENT_NONEXISTENT_FORMAT", new String[] { l_parentName }, p_context);
            }

            //okay, parent directory exists..now create new dir
            String l_dirName = FileSystemUtil.getBaseName(p_newHomeDirName);
            CreateDirectoryData l_newDirData = new CreateDirectoryData(p_newHomeDirVServer, l_parentName, l_dirName, p_ownerPrincipalID);
            l_newDir = FileSystem.createDirectory(l_newDirData, p_context);
        }

        //now set trashcan folder (must do this AFTER creating the directory)
        String l_trashcanPath = null;
        if(p_userHomeDir != null)
            l_trashcanPath = p_userHomeDir.getTrashcanPath();
        if(l_trashcanPath != null && !l_trashcanPath.equals(""))
            l_newDir.changeTrashcan(p_newHomeDirName + "/" + FileSystemUtil.getBaseName(l_trashcanPath));

        return l_newDir;
    }

    /**
     * Moves each direct child of the old home into the new home, keeping its base name. With
     * overwrite "F", children whose name already exists there are skipped. "T" moves with
     * overwrite. Any other value, including the empty default, moves every child without overwrite
     * and leaves a clash to move() to report.
     */
    private void moveDirContents(FileSystemDirectory p_userHomeDir, String p_newHomeDirName, VirtualServer p_newHomeDirVServer, String p_overwrite, Context p_context) throws BridelinException
    {
         // l_move is only recomputed in the "F" branch, so for other overwrite values it stays
         // true for every child.
         boolean l_move = true;
        FileSystemEntry[] l_userHomeDirContents = p_userHomeDir.getDirectoryContents(false);
        for(int i = 0; i < l_userHomeDirContents.length; i++)
        {
            if(p_overwrite.equals("F")){
              l_move = true;
              String l_moveEntryName = p_newHomeDirName + "/" + FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName());
                FileSystemEntry l_entryExist = FileSystem.findEntry(p_newHomeDirVServer, l_moveEntryName, false, p_context);
                if(l_entryExist != null) {
                    l_move = false;
                }
            }
            if(l_move){
              l_userHomeDirContents[i].move(p_newHomeDirName, FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName()), p_overwrite.equals("T"));
            }
        }
    }

    /**
     * Rules enforced: expiration, max connections and dead seconds must be positive. Min
     * connections must be zero or more and no greater than max, so max 10 with min 10 or min 0
     * passes, while min 11 fails.
     */
    private void checkConnectionPoolSettings(int p_expire, int p_max, int p_min, int p_dead, Context p_context) throws com.bridelin.storageServer.admin.api.AdminInputException
    {
        //check params
        if(p_expire <= 0) {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3423", "CONNECTIONPOOL_SETTINGS_INVALID_EXPIRATION", p_context);
        }

        if(p_max <= 0) {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3426", "CONNECTIONPOOL_SETTINGS_INVALID_MAX_CONNECTIONS", p_context);
        }

        if(p_min < 0) {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3429", "CONNECTIONPOOL_SETTINGS_INVALID_MIN_CONNECTIONS", p_context);
        }

        if(p_max < p_min) {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3432", "CONNECTIONPOOL_SETTINGS_MIN_CONNECTIONS_GREATER_THAN_MAX", p_context);
        }

        if(p_dead <= 0) {
            throw new com.bridelin.storageServer.admin.api.AdminInputException("AdminReqHandler:3435", "CONNECTIONPOOL_SETTINGS_INVALID_DEAD_SECONDS", p_context);
        }
    }

}
