package com.bridelin.storageServer.admin;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.AsciiUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import com.bridelin.common.api.Timezone;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.RecursiveDirectoryTraversal;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ContentMigration;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import javax.servlet.Servlet;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.util.api.ConnectionPool;
import java.io.File;
import java.util.Vector;
import com.bridelin.common.EmailUtil;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.InvalidIDException;
import com.bridelin.security.api.PasswordException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.security.api.GlobalGroup;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.api.ServletParameterFormatException;
import java.util.Enumeration;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.util.api.ChangePropertiesEntryAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager;
import com.bridelin.storageServer.api.directoryService.Domain;
import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import com.bridelin.common.api.ClassVersionCache;

public class AdminReqHandler
{

    // When false, actionDispatch does not commit the context
    private boolean m_returnStatus = true;

    /**
     * Success text passed to doTarget. Handlers that do not set it leave it as "".
     */
    private String m_returnMsg = "";

    // If set, this value will be used for doTarget, instead of what was passed by the calling jsp
    private String m_overriddenTarget = null;

    // Pass-through parameters handed on to doTarget
    private HashMap m_parameters = null;

    public static final String RENAMED_TRASHCAN = "renamed_trashcan";

    private static final int DELETE_NEVER = 0;


    // actionDispatch - This is the main entry point for a servlet to act on actions as specified
    // in an Admin server request (POST). It switches to look for keywords/actions specified in
    // the request with the key/value pair "action", and then handles those requests via the methods
    // below, and doing the actual logic in the calls in APIs.  Possible action values
    // include AddVirtualServer, AddNetworkAddress, AddLanguage, AddServerGroup.

    public void actionDispatch(HttpServletRequest p_req,  HttpServletResponse p_resp, HttpJspPage p_servlet) throws Exception
    {
        // p_servlet is passed on to the handlers that need it (e.g. modifyParameters).

        Context l_context = null;
        // Set from handlers that may write the response themselves. See the note where doTarget is
        // called.
        boolean l_bDoTarget = true; // in some cases we "goto" a lengthy msg jsp and don't need to do the normal doTarget when done.
        try
        {
            try
            {
                // Get an admin Context for the requesting address
                l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                // A missing "action" parameter defaults to "" and is rejected just below.
                String l_action = ServletUtil.getStringParameter(p_req, "action", "");
                if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:162", "Action=" + l_action);
                if (l_action.equals("")) throw new StorageServerException("AdminReqHandler:118 - No action specified in request", l_context);

                // Dispatch

                if (l_action.equals("AddVirtualServer"))
                    l_bDoTarget = addVirtualServer(p_req, p_resp, l_context);
                else if (l_action.equals("AddNetworkAddress"))
                    addNetworkAddress(p_req, l_context);
                else if (l_action.equals("DeleteNetworkAddress"))
                    deleteNetworkAddress(p_req, l_context);
                else if (l_action.equals("AddLanguage"))
                    addLanguage(p_req, l_context);
                else if (l_action.equals("DeleteLanguage"))
                    deleteLanguage(p_req, l_context);
                else if (l_action.equals("AddServerGroup"))
                    addServerGroup(p_req, l_context);
                else if (l_action.equals("DeleteServerGroup"))
                    deleteServerGroup(p_req, l_context);
                else if (l_action.equals("AddTimezone"))
                    addTimezone(p_req, l_context);
                else if (l_action.equals("DeleteTimezone"))
                    deleteTimezone(p_req, l_context);
                else if (l_action.equals("AddTopLevelDirectory"))
                    addTopLevelDirectory(p_req, l_context);
                else if (l_action.equals("AddRegularDirectory"))
                    addRegularDirectory(p_req, l_context);
                else if (l_action.equals("ModifyFile"))
                    modifyFile(p_req, l_context);
                else if (l_action.equals("ModifyTopDirectoryPermissions"))
                    modifyTopLevelDirectoryPermissions(p_req,l_context);
                else if (l_action.equals("ModifyDirectoryPermissions"))
                    modifyDirectoryPermissions(p_req, l_context);
                else if (l_action.equals("ModifyFilePermissions"))
                    modifyFilePermissions(p_req, l_context);
                else if (l_action.equals("DeleteEntry"))
                    l_bDoTarget = deleteEntry(p_req,p_resp,l_context);
                else if (l_action.equals("ModifyDocStore"))
                    modifyDocStore(p_req,l_context);
                else if (l_action.equals("ModifyConnectionPool"))
                    modifyConnectionPool(p_req, l_context);
                else if (l_action.equals("DeleteConnectionPool"))
                    deleteConnectionPool(p_req, l_context);
                else if (l_action.equals("CreateConnectionPool"))
                    createConnectionPool(p_req, l_context);
                else if (l_action.equals("AddUser"))
                    addUser(p_req,l_context);
                else if (l_action.equals("ModifyUser"))
                    modifyUser(p_req,l_context);
                else if (l_action.equals("ModifyUserHomeDir"))
                    l_bDoTarget = modifyUserHomeDir(p_req, p_resp, l_context);
                else if (l_action.equals("ModifyUserName"))
                    l_bDoTarget = modifyUserName(p_req, p_resp, l_context);
                else if (l_action.equals("DeleteUser"))
                    deleteUser(p_req,l_context);
                else if (l_action.equals("ModifyParameters"))
                    modifyParameters(p_req, p_servlet, l_context);
                else if (l_action.equals("ModifySGParameters"))
                    modifySGParameters(p_req, p_servlet, l_context);
                else if (l_action.equals("RecoverExternalStorage"))
                    recoverExternalStorage(p_req, l_context);
                else if (l_action.equals("Migrate"))
                    migrateContent(p_req, l_context, p_servlet);
                else if (l_action.equals("ExternalStorageCheck"))
                    externalStorageCheck(p_req, l_context);
                else if (l_action.equals("AddGlobalGroup"))
                    addGlobalGroup(p_req, l_context);
                else if (l_action.equals("DeleteGlobalGroup"))
                    deleteGlobalGroup(p_req, l_context);
                else if (l_action.equals("AddUsersToGlobalGroup"))
                    addUsersToGlobalGroup(p_req, l_context);
                else if (l_action.equals("DeleteSingleUserFromGlobalGroup"))
                    removeSingleUserFromGlobalGroup(p_req, l_context);
                else if (l_action.equals("DeleteUsersFromGlobalGroup"))
                    removeUsersFromGlobalGroup(p_req, l_context);
                else if (l_action.equals("ModifyGlobalGroup"))
                    modifyGlobalGroup(p_req,l_context);
                else if (l_action.equals("AddStorageLocation"))
                    addStorageLocation(p_req,l_context);
                else if (l_action.equals("ModifyStorageLocation"))
                    modifyStorageLocation(p_req,l_context);
                else if (l_action.equals("MigrateDocStore"))
                    migrateDocStore(p_req, l_context);
                else if (l_action.equals("VirusRescan"))
                    virusRescan(p_req,l_context);
                else if (l_action.equals("SetPrimaryNetworkAddress"))
                    setPrimaryNetworkAddress(p_req,l_context);
                else if (l_action.equals("ModifyVirusScanParameters"))
                    modifyVirusScanParameters(p_req, l_context);
                else if (l_action.equals("ModifyAnyParameter"))
                    modifySingleParameter(p_req, l_context);
                else if (l_action.equals("UserModelWizardStartPage"))
                    dispatchUserModelWizard(p_req,l_context);
                else if (l_action.equals("UserModelActiveDirectory"))
                    l_bDoTarget = chooseActiveDirectoryDefaults(p_req,p_resp,l_context);
                else if (l_action.equals("UserModelOtherLDAPServer"))
                    l_bDoTarget = chooseOtherLDAPDefaults(p_req,p_resp,l_context);
                else if (l_action.equals("UserModelCustom"))
                    setCustomUserModel(p_req,l_context);
                else if (l_action.equals("AddSMBShare"))
                    addSMBShare(p_req,l_context);
                else if (l_action.equals("DeleteSMBShare"))
                    deleteSMBShare(p_req,l_context);
                else if (l_action.equals("ModifySMBShare"))
                    modifySMBShare(p_req,l_context);
                else if (l_action.equals("ModifySMBParameters"))
                    modifySMBParams(p_req, p_servlet, l_context);
                else
                    throw new WFSSecurityException("AdminReqHandler:191 - Action not recognized: " + l_action);

                // If this function finished with no apparent exceptions, then commit the context
                if (m_returnStatus) { l_context.commitContext();       l_context=null; }
            }
            finally
            {
                // Runs whenever the commit above was skipped: a handler threw, or m_returnStatus
                // was false. After a successful commit l_context is null, so nothing is rolled
                // back.
                if (l_context != null) l_context.rollbackContext();
            }
        }
        catch (AdminInputException l_aie) { throw l_aie; }
        catch (DuplicateEntryException l_dee) { throw l_dee; }
        catch (Exception l_e)                    // If anything goes wrong, log and throw it.
        {
            // Only unexpected failures are logged here. AdminInputException and
            // DuplicateEntryException are rethrown above without logging, because they report bad
            // user input rather than server faults.
            XSSLog.logException(XSSLog.ADMIN_ERROR, "AdminReqHandler:148", l_e);
            throw l_e;
        }
        // Runs only after the try block finished without an exception, so the context is already
        // committed or rolled back. An exception from doTarget cannot undo the handler's work.
        // Handlers that return false have already written their own response, such as a
        // confirmation page.
        if (l_bDoTarget)
            doTarget(m_overriddenTarget, p_req, p_resp, m_returnMsg, m_parameters);
    }

    /**
     * @param p_req - Current HttpServletRequest
     * @param p_res - Current HttpServletResponse
     * @param p_context - Context
     * @return true if the action is complete and the caller should do the doTarget; false if the caller should do nothing (happens on confirmation request)
     * @throws StorageServerException
     * @throws AdminInputException
     */
    public boolean addVirtualServer(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_newVServer = ServletUtil.getStringParameter(p_req, "name", "");
        String l_host = ServletUtil.getStringParameter(p_req, "host", "");               // optional
        // -1 marks a missing port or protocol. A literal -1 sent by the client is treated the same
        // way.
        int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
        int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);   // If set, do the add no matter what. After confirmation.

        // The name is checked for emptiness and ASCII even on the confirmation path, so the
        // confirmation page is only shown for a usable name.
        if (l_newVServer.equals("")) throw new AdminInputException("AdminReqHandler:195", "ADMINREQHANDLER_VSERVER_NO_NAME", p_context);
        if (!AsciiUtil.isAscii(l_newVServer)) throw new AdminInputException("AdminReqHandler:232", "ADMINREQHANDLER_VSERVER_NOT_ASCII", p_context);

        // If host, port or protocol is missing and the add is not forced, seek confirmation
        if ( (l_host.equals("") || l_port==-1 || l_protocol==-1) &&  !l_force)
        {
            // Seek confirmation, provide pass-through data as hidden form values, and return.
            HashMap l_passThroughParams = new HashMap();
            // Only the name is carried as a pass-through value. Host, port and protocol are not,
            // so the confirmed add creates the virtual server without a network address.
            l_passThroughParams.put("name", l_newVServer);
            InternalAdminUtil.showConfirmPage(p_req, p_res, null,"CONFIRM_VIRTUAL_SERVER_WARNING_CREATE_SHOULD_HAVE_HOST_AND_PORT",null,
                                              "BUTTON_OK", "BUTTON_CANCEL",
                                              "virtualservers.jsp", "virtualservers.jsp", l_passThroughParams, "CATEGORY_SITE_MANAGEMENT", null, "ITEM_VIRTUALSERVERS", "AddVirtualServer");
            // false tells actionDispatch to skip doTarget, because the confirmation page is
            // already the response.
            return false; // caller should do nothing else
        }

        // Do the add
        try { VirtualServer.addNewVirtualServer(l_newVServer); }
        catch (BridelinException l_ie) { throw new StorageServerException("AdminReqHandler:187", l_ie, p_context); }

        // Now, if we have signalled that we should add a host/port/protocol, do that.
        try
        {
            // The address is added only when all three values are present. A forced add with
            // partial input, such as host given but port -1, creates a bare virtual server.
            if (!l_host.equals("") && l_port!=-1 && l_protocol!=-1)
            {
                // Looks up by the name just added, so the address is attached to the new server.
                VirtualServer l_virtualServer = VirtualServer.find(l_newVServer);
                l_virtualServer.addNewNetworkAddress(l_protocol, l_host, l_port, p_context);
            }
        }
        catch (BridelinException l_ie)
        {
            // If adding the address failed, report it to the user as already used
            throw new AdminInputException("AdminReqHandler:262", "NETWORKADDRESS_ADD_ALREADY_USED_FORMAT", new String[]{l_host, Integer.toString(l_port)}, p_context);
        }

        // Built only after both the server add and the optional address add succeeded.
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_VSERVERADD_SUCCESS_FORMAT", new String[] {l_newVServer} );
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:10", m_returnMsg, "By " + p_req.getRemoteAddr());

        return true; // caller should doTarget

    }

    //-------------------------- Network Address ---------------------------------------

    public void addNetworkAddress(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_vServerName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_host = ServletUtil.getStringParameter(p_req, "host", "");
        int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
        int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);

        // Port may still be -1 here. It is defaulted or rejected per protocol below.
        if (l_vServerName.equals("") || l_host.equals("") || l_protocol==-1) throw new AdminInputException("AdminReqHandler:260", "NETWORKADDRESS_ADD_REQUIRES_HOST_AND_PROTOCOL", p_context);
        // Protocol 2 is the only one allowed to keep port -1. Protocols 0 and 1 get a default
        // port: for example, protocol=1 with no port becomes 443. Any other protocol without a
        // port is rejected.
        if (l_protocol!=NetworkAddress.SMB_PROTOCOL && l_port == -1)
        {
            // Default ports when none was given
            if (l_protocol == NetworkAddress.HTTP_PROTOCOL)
                l_port = 80;
            else if (l_protocol == NetworkAddress.HTTPS_PROTOCOL)
                l_port = 443;
            else
                throw new AdminInputException("AdminReqHandler:260", "NETWORKADDRESS_ADD_REQUIRES_HOST_AND_PROTOCOL", p_context);
        }
        // An unknown virtual server is a StorageServerException, not an input error. The name is
        // appended to the message with no separating space.
        VirtualServer l_vServer = VirtualServer.find(l_vServerName); if (l_vServer==null) throw new StorageServerException("AdminReqHandler:267 - Cannot find Virtual Server" + l_vServerName, p_context );

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:40", "addNetworkAddress to " + l_vServerName + " ("+l_host+","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
        // Any BridelinException from the add is reported as "address already used", whatever its
        // actual cause.
        try { l_vServer.addNewNetworkAddress(l_protocol, l_host, l_port, p_context);}
        catch (BridelinException l_xe) { throw new AdminInputException("AdminReqHandler:278", "NETWORKADDRESS_ADD_ALREADY_USED_FORMAT", new String[]{l_host, Integer.toString(l_port)}, p_context); }
    }

    /**
     * @param p_req  HttpServletRequest
     * @param p_context Context
     * @throws StorageServerException
     * @throws AdminInputException
     */
    public void setPrimaryNetworkAddress(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_vServerName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_host = ServletUtil.getStringParameter(p_req, "host", "");
        int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
        int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);

        // Port is required here even for protocol 2, unlike in add and delete.
        if (l_vServerName.equals("") || l_host.equals("") || l_port==-1 || l_protocol==-1) throw new StorageServerException("AdminReqHandler:292 - Must enter host, port (a number) and protocol scheme.", p_context);
        VirtualServer l_vServer = VirtualServer.find(l_vServerName); if (l_vServer==null) throw new StorageServerException("AdminReqHandler:297 - Cannot find Virtual Server", p_context);
        // setPrimaryNetworkAddress is called on VirtualServerImpl, so any other VirtualServer
        // implementation is refused.
        if (!(l_vServer instanceof VirtualServerImpl)) throw new StorageServerException("AdminReqHandler:301 - Virtual Server not correct type", p_context);
        VirtualServerImpl l_vsi = (VirtualServerImpl)l_vServer;

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:266", "setPrimaryNetworkAddress for "+l_vServerName+" (" + l_host + ","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
        try
        {
            // Find the address in question
            NetworkAddress[] l_allAddresses = l_vServer.findAllNetworkAddresses();
            boolean l_bFound = false;
            for (int i=0; i<l_allAddresses.length; i++)
            {
                NetworkAddress l_addrCur = l_allAddresses[i];
                // The match requires exact host text (String.equals is case-sensitive), port and
                // protocol. The first match wins.
                if (l_addrCur.getHost().equals(l_host) && l_addrCur.getPort()==l_port && l_addrCur.getProtocol()==l_protocol)
                {
                    l_bFound = true;
                    l_vsi.setPrimaryNetworkAddress(l_addrCur, p_context);
                    break; // found and set, break out of for loop
                }
            }
            // If no address matches, the primary address stays unchanged and no error is raised.
            // The only trace is this log line, which appears only when admin tracing is on.
            if (!l_bFound && XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:284", "did not match any existing network addresses - primary not changed.");
        }
        catch (BridelinException l_xe)
        {
            // A StorageServerException passes through unchanged, keeping its own message. Every
            // other BridelinException is wrapped.
            if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
            throw new StorageServerException("AdminReqHandler:328", l_xe, p_context);
        }
    }


    public void deleteNetworkAddress(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_vServerName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_host = ServletUtil.getStringParameter(p_req, "host", "");
        int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
        int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);

        if (l_vServerName.equals("") || l_host.equals("") || l_protocol==-1) throw new StorageServerException("AdminReqHandler:339 - Must enter virtual server name and host.", p_context);
        // Unlike addNetworkAddress, no default port is filled in here. An address added with
        // protocol 0 and no port is stored with port 80, so it must be deleted with port=80 given
        // explicitly.
        if (l_protocol!=NetworkAddress.SMB_PROTOCOL && l_port == -1) throw new StorageServerException("AdminReqHandler:342 - Must enter port (a number)", p_context);
        VirtualServer l_vServer = VirtualServer.find(l_vServerName); if (l_vServer==null) throw new StorageServerException("AdminReqHandler:346 - Cannot find Virtual Server", p_context);

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:50", "deleteNetworkAddress to "+ l_vServerName + " (" + l_host + ","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
        try { l_vServer.deleteNetworkAddress(l_protocol, l_host, l_port, p_context); }
        catch (BridelinException l_xe) // Pass a StorageServerException back as it is; wrap anything else.
        {
            // A StorageServerException passes through unchanged. Every other BridelinException is
            // wrapped with this location.
            if (l_xe instanceof StorageServerException) throw ((StorageServerException)l_xe);
            throw new StorageServerException("AdminReqHandler:60", l_xe, p_context);
        }
    }

    // ------------------------------------ Language -------------------------------------

    public void addLanguage(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        // Only the space character is rejected. An empty name or other whitespace, such as a tab,
        // reaches Language.add unchanged.
        String l_lang = ServletUtil.getStringParameter(p_req, "name", "");

        // Name must not contain spaces
        if (l_lang.indexOf(' ') != -1) throw new AdminInputException("AdminReqHandler:367", "LANGUAGE_ADD_NAME_MUST_NOT_CONTAIN_SPACES", p_context);

        try { Language.add(l_lang,  p_context); }
        catch (StorageServerException p_sse) { throw p_sse; }
        catch (BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:374", l_xe, p_context); }

        // Commits the context here, before the success message is built. actionDispatch later
        // calls commitContext on the same context a second time.
        try { p_context.commitContext(); }
        catch (BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:431", l_xe, p_context); }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_LANGUAGEADD_SUCCESS_FORMAT", new String[] {l_lang} );

        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:80 addLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void deleteLanguage(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        // No emptiness check is made. A missing "name" reaches Language.delete as "".
        String l_lang = ServletUtil.getStringParameter(p_req, "name", "");

        try { Language.delete(l_lang,  p_context); }
        catch (BridelinException l_xe)  // Pass a StorageServerException back as it is; wrap anything else.
        {
            // A StorageServerException passes through unchanged. Every other BridelinException is
            // wrapped with this location.
            if (l_xe instanceof StorageServerException) throw ((StorageServerException)l_xe);
            throw new StorageServerException("AdminReqHandler:90", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_LANGUAGEDELETE_SUCCESS_FORMAT", new String[] {l_lang} );
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:100 deleteLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    // ---------------------------- Server Group

    public void addServerGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        // The default is null so that a missing parameter and an empty one are both caught by the
        // check below.
        String l_name = ServletUtil.getStringParameter(p_req, "name", null);

        if (   l_name == null
            || l_name.equals("")) throw new AdminInputException("AdminReqHandler:411", "SERVERGROUP_ADD_EMPTY_NAME", p_context);

        // This uses ServletUtil.isStringAscii, while addVirtualServer uses AsciiUtil.isAscii for
        // the same kind of check.
        if (!ServletUtil.isStringAscii(l_name)) throw new AdminInputException("AdminReqHandler:415", "SERVERGROUP_ADD_INVALID_NAME", p_context);

        try { ServerGroup.createServerGroup(l_name, p_context); }
        catch (BridelinException l_xe)
        {
            // A StorageServerException passes through unchanged, for example one reporting an
            // existing group. Every other BridelinException is wrapped.
            if (l_xe instanceof StorageServerException) throw ((StorageServerException)l_xe);
            throw new StorageServerException("AdminReqHandler:110", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_SERVERGROUPADD_SUCCESS_FORMAT", new String[] {l_name} );
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:120 addServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void deleteServerGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        // The name passes through httpSafe2String before the delete. addServerGroup uses the raw
        // parameter value instead.
        String l_name = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "name", null));

        try { ServerGroup.deleteServerGroup(l_name, p_context); }
        catch (BridelinException l_xe)
        {
            // A StorageServerException passes through unchanged. Every other BridelinException is
            // wrapped with this location.
            if (l_xe instanceof StorageServerException) throw ((StorageServerException)l_xe);
            throw new StorageServerException("AdminReqHandler:130", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_SERVERGROUPDELETE_SUCCESS_FORMAT", new String[] {l_name} );
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:140 deleteServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }



	public void addTimezone(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", null);
		int l_offset = ServletUtil.getIntParameter(p_req, "OFFSET", 0);
		String l_javaBuiltIn = ServletUtil.getStringParameter(p_req, "BUILTIN", "0");
		String l_javaVersion = ServletUtil.getStringParameter(p_req, "JAVAVERSION", "1.2");
		String l_hasDST = ServletUtil.getStringParameter(p_req, "DST", "0");

		int l_startMonth = ServletUtil.getIntParameter(p_req, "STARTMONTH", 0);
		int l_startDay = ServletUtil.getIntParameter(p_req, "STARTDAY", 0);
		int l_startDOW = ServletUtil.getIntParameter(p_req, "STARTDOW", 0);
		int l_startTime = ServletUtil.getIntParameter(p_req, "STARTTIME", 0);

		int l_endMonth = ServletUtil.getIntParameter(p_req, "ENDMONTH", 0);
		int l_endDay = ServletUtil.getIntParameter(p_req, "ENDDAY", 0);
		int l_endDOW = ServletUtil.getIntParameter(p_req, "ENDDOW", 0);
		int l_endTime = ServletUtil.getIntParameter(p_req, "ENDTIME", 0);

		try {
			// Only the exact string "1" counts as true for BUILTIN and DST; absent or any other
			// value means false.
			Timezone.createTimezone(l_name, l_offset, l_javaBuiltIn.equals("1"), l_javaVersion, l_hasDST.equals("1"), l_startMonth, l_startDay, l_startDOW, l_startTime, l_endMonth, l_endDay, l_endDOW, l_endTime, p_context);
		}
		catch (BridelinException l_xe) {
			// Any BridelinException from creation becomes one generic input error, and the original
			// cause is not passed on.
			throw new AdminInputException("AdminReqHandler:482", "TIMEZONE_ADD_FAILURE", p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_TIMEZONEADD_SUCCESS_FORMAT", l_name);
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:150 addTimezone", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	public void deleteTimezone(HttpServletRequest p_req, Context p_context) throws StorageServerException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		try {
			Timezone.deleteTimezone(l_name, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:160", l_xe, p_context);
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_TIMEZONEDELETE_SUCCESS_FORMAT", l_name);
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:170 deleteTimezone", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	public void addTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "dirname", "");
		if ( l_name.equals("") )
			throw new AdminInputException("AdminReqHandler:523", "TLD_MUST_HAVE_NAME", p_context);
		String l_docStore = ServletUtil.getStringParameter(p_req, "docStore", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");

		if ( l_docStore.equals("") || l_vServerName.equals("") )
			throw new StorageServerException("AdminReqHandler:533 - Must enter doc store and virtual server", p_context);
		// Normalizes to a leading slash and strips one trailing slash: "abc/" becomes "/abc", but
		// "abc//" becomes "/abc/".
		if ( !l_name.startsWith("/") )
			l_name = "/" + l_name;
		if ( l_name.endsWith("/") )
			l_name = l_name.substring(0, l_name.length()-1);

		// so now we need to create the specified directory in the specified vserver and ds
		// but first, get the quota (if any) -- we'll need to add this to the TLD once we create it
		long l_bandwidthBytes = -1;
		// A bad bandwidth or quota value does not abort creation. The value stays -1, the failure
		// is recorded in the status and message, and the success message is then suppressed.
		try {
			l_bandwidthBytes = readBandwidthFromRequest(p_req);
		}
		catch (Exception e) {
			XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR, "adminReqHandler:596", e);			
			m_returnMsg += e.getMessage();
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}

		long l_quota = -1;
		try {
			l_quota = readQuotaFromRequest(p_req);
		}
		catch (Exception e) {
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
		}

		// get whether to turn on quota protection
		boolean l_protectQuota = true;
		String l_protectQuotaStr = ServletUtil.getStringParameter(p_req, "protectquota", "");
		// Quota protection is on unless the parameter is exactly "N", so an absent or misspelled
		// value leaves it on.
		if ( l_protectQuotaStr.equals("N") )
			l_protectQuota = false;

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if ( l_vServer == null )
			throw new StorageServerException("AdminReqHandler:460 - virtual server " + l_vServerName + " not found", p_context);

		// get trashcan path
		String l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");
		// An empty trashcan stays empty; any other value gets a leading slash.
		if ( !l_trashcan.equals("") && !l_trashcan.startsWith("/") )
			l_trashcan = "/" + l_trashcan;

		// get owner
		String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		// if owner is null, assign default of NO_USER@PUBLIC
		// if the name is not null, but the PID is, this is because of an invalid user name, and this should be flagged/noted
		if ( l_ownerPrincipalID == null )
			l_ownerPrincipalID = "NO_USER@PUBLIC";


		FileSystemTopLevelDirectory l_tlDir;
		try {
			CreateTopLevelDirectoryData l_createData = new CreateTopLevelDirectoryData(l_vServer, l_name, l_docStore, l_ownerPrincipalID);
			l_createData.setQuota(l_quota);
			l_createData.setBandwidthQuota(l_bandwidthBytes);
			l_createData.setTrashcan(l_trashcan);
			l_createData.setQuotaProtectedFlag(l_protectQuota);

			l_tlDir = FileSystem.createTopLevelDirectory(l_createData, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof DuplicateEntryException )
				throw (DuplicateEntryException)l_xe;
			else if ( l_xe instanceof InvalidEntryNameException )
				throw (InvalidEntryNameException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:180", l_xe, p_context);
		}

		// make sure we created the directory by retrieving its metadata
		try {
			// Re-reading the directory metadata confirms the new top-level directory is reachable,
			// and any failure here is reported as a storage error.
			l_tlDir.getFileSystemDirectory(true, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:511", l_xe, p_context);
		}

		if ( m_returnStatus )
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		// Detects the fallback owner, so a missing or unresolved owner name still creates the
		// directory but adds a warning.
		if ( l_ownerPrincipalID.equals("NO_USER@PUBLIC") )
			m_returnMsg += "  " + InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER");
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:200 addTopLevelDirectory", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	/**
	 * Builds the full path from the parent and the normalized name, e.g. parent "/docs" with
	 * dirname "new/" gives "/docs/new".
	 */
	public void addRegularDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException, BridelinException {

		String l_name = ServletUtil.getStringParameter(p_req, "dirname", "");
		String l_parentName = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");

		if ( l_name.equals("") || l_parentName.equals("") || l_vServerName.equals("") )
			throw new AdminInputException("AdminReqHandler:641", "DIRECTORY_ADD_EMPTY_FIELD", p_context);
		if ( !l_name.startsWith("/") )
			l_name = "/" + l_name;
		if ( l_name.endsWith("/") )
			l_name = l_name.substring(0, l_name.length()-1);

		// so now we need to create the specified directory in the specified vserver and ds
		String l_newDirName = l_parentName + l_name;

		// get owner
		String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		// if owner is null, assign default of NO_USER@PUBLIC
		// if the name is not null, but the PID is, this is because of an invalid user name, and this should be flagged/noted
		if ( l_ownerPrincipalID == null )
			l_ownerPrincipalID = "NO_USER@PUBLIC";

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);

		// now make sure the parent exists

		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(l_vServer, FileSystemUtil.getParentFullName(l_newDirName), false, p_context);

		if ( l_parent == null )
			throw new StorageServerException("AdminReqHandler:673 - The Directory must be created inside an existing Directory.", p_context);

		// get the quota (if specified)	
		long l_quota = -1;
		try{l_quota = readQuotaFromRequest(p_req);}
		catch (Exception p_e){
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");					
		}

		// get whether to turn on quota protection
		boolean l_protectQuota = true;
		String l_protectQuotaStr = ServletUtil.getStringParameter(p_req, "protectquota", "");
		if ( l_protectQuotaStr.equals("N") )
			l_protectQuota = false;

		// get the bandwidth quota (if specified)		
		long l_bandwidthBytes = -1;
		try {
			l_bandwidthBytes = readBandwidthFromRequest(p_req);
		}
		catch (Exception e) {
			XSSLog.logException(XSSLog.FILE_SYS_ENTRY_ERROR, "adminReqHandler:596", e);			
			m_returnMsg += e.getMessage();
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}

		String l_dirName = FileSystemUtil.getBaseName(l_newDirName);

		FileSystemDirectory l_dir;
		try {
			CreateDirectoryData l_createData = new CreateDirectoryData(l_vServer, l_parent.getName(), l_dirName, l_ownerPrincipalID);
			l_createData.setQuota(l_quota);
			l_createData.setQuotaProtectedFlag(l_protectQuota);
			l_dir = FileSystem.createDirectory(l_createData, p_context);

			// The owner is set again if the created entry did not end up with the requested
			// principal.
			if ( !(l_dir.getEntryOwnerPrincipalID().equals(l_ownerPrincipalID)) )
				l_dir.setOwner(l_ownerPrincipalID);

			// change the bandwidth quota
			if ( l_bandwidthBytes == -1 )
				BandwidthAdministrator.removeBandwidthQuota(l_dir, p_context);
			else
				BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, l_bandwidthBytes, p_context);

			p_context.commitContext();
			// Runs after the commit, so the directory, owner and bandwidth changes are already
			// committed when the default settings are overridden.
			overrideInitialDefaultSettings(p_req, l_dir, p_context);
		}
		catch (DuplicateEntryException l_dee) { throw l_dee; }
		catch (InvalidEntryNameException l_iene) { throw l_iene; }
		catch (BridelinException l_xe) {
			throw new StorageServerException("AdminReqHandler:210", l_xe, p_context);
		}

		if ( m_returnStatus ) {
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[] { l_vServerName, l_newDirName });
		}

		// The warning uses the owner actually stored on the directory, not the requested one.
		l_ownerPrincipalID = l_dir.getEntryOwnerPrincipalID();
		if ( l_ownerPrincipalID.equals("NO_USER@PUBLIC") )
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER");


		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:220 addRegularDirectory", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	/**
	 * Returns the normalized new name even when no rename happens; an empty parameter yields "/",
	 * and the current name yields that name unchanged.
	 */
	public static String renameTopLevelDirectory(FileSystemTopLevelDirectory p_topDir, VirtualServer p_vServer, HttpServletRequest p_req, Context p_context) throws AdminInputException, StorageServerException {
		String l_oldName = p_topDir.getName();
		String l_newName = ServletUtil.getStringParameter(p_req, "newname", "");
		if ( !l_newName.startsWith("/") )
			l_newName = "/" + l_newName;

		// an empty new name has become "/" above
		if ( !l_newName.equals("/") && !l_newName.equals(p_topDir.getName()) ) {
			try {
				p_topDir.rename(p_vServer, l_newName, p_context);

				// if the trashcan path has changed (if it was in the TLD), we need to change it on the page
				FileSystemDirectory l_newDir = (FileSystemDirectory) FileSystem.findEntry(p_vServer, l_newName, false, p_context);
				String l_specifiedTCP = ServletUtil.getStringParameter(p_req, "trashcan", "");
				// The trailing "/" keeps a trashcan like "/project/trash" from matching old name
				// "/proj". Only a trashcan inside the old directory is replaced with the renamed
				// directory's path for the page.
				if ( l_specifiedTCP.startsWith(l_oldName + "/") )
					p_req.setAttribute(RENAMED_TRASHCAN, l_newDir.getTrashcanPath());
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:706 renameTopLevelDirectory to " + l_newName, "By " + ((ServletRequest)p_req).getRemoteAddr());
			}
			catch (DuplicateEntryException l_dee) {
				// because, that means that there was already a TLD with that name in the same virtual server
				throw new AdminInputException("AdminReqHandler:756", "DUPLICATE_TOP_LEVEL_DIRECTORY_FORMAT", new String[] { l_newName }, p_context);
			}
			catch (StorageServerException l_sse) { throw l_sse; }
			catch (BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:713", l_xe, p_context); }
		}

		return l_newName;
	}

	/**
	 * Resolves the top-level directory's directory entry and passes it to changeDirParameters,
	 * returning its result; lookup failures become StorageServerException.
	 */
	public static String changeTLDirParameters(FileSystemTopLevelDirectory p_topDir, HttpServletRequest p_req, Context p_context) throws StorageServerException {
		FileSystemDirectory l_dir;
		try {
			l_dir = p_topDir.getFileSystemDirectory(true, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:715", l_xe, p_context);
		}

		return changeDirParameters(l_dir, p_req, p_context);
	}



     	/**
     	 * Applies the owner, bandwidth, quota, quota protection, trashcan and versioning/logging
     	 * scope from the request to p_dir. Input errors are collected in the returned text; errors
     	 * from the store are thrown as StorageServerException. Unlike the instance methods, it
     	 * keeps its status in locals, so calls do not affect each other.
     	 */
     	public static String changeDirParameters(FileSystemDirectory p_dir, HttpServletRequest p_req, Context p_context)
         throws StorageServerException
     	{
	    String l_languageCP = Parameters.getDefaultLanguage();
	    	    
	    String l_bandwidth  = ServletUtil.getStringParameter(p_req, "bandwidth", "");
	    String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", "");
	    // A trashcan name set as a request attribute wins over the "trashcan" parameter.
	    String l_trashcan   = (String) p_req.getAttribute(RENAMED_TRASHCAN);
	    if (l_trashcan == null) {
		l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");
	    }

	    String l_ownerPID   = InternalAdminUtil.findOwnerPID(p_req, p_context);
	    
	    String l_name = p_dir.getName();
					
	    String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    boolean l_returnStatus = true;
	    String l_returnMsg = "";

	    // change owner
	    try{
		// A null owner only records an error. A false status then skips the bandwidth and quota
		// steps, but quota protection, trashcan and scopes are still applied.
		if (l_ownerPID == null) {
		    l_returnStatus = false;
		    l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDOWNER");
		} else if(!l_ownerPID.equals(p_dir.getEntryOwnerPrincipalID()) ){
		    p_dir.setOwner(l_ownerPID);
	    	}
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof EntryPermissionDeniedException) {
		    // Permission denial gets its own code so it can be told apart from other owner-change
		    // failures; both are wrapped.
		    throw new StorageServerException("AdminReqHandler:732", l_xe, p_context);
 		} else {
		    throw new StorageServerException("AdminReqHandler:734", l_xe, p_context);
		}
	    }
	    // change bandwidth
	    long l_bandwidthBytes = -1;
	    try{
		l_bandwidthBytes = readBandwidthFromRequest(p_req);
	    }catch(java.lang.Exception e){
		l_returnStatus = false;
		l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
	    }
	    if (l_returnStatus) {
		try{
		    // Only exactly -1 removes the bandwidth limit here. Any other value, negative or not,
		    // goes to changeBandwidthQuotaLimit.
		    if ( l_bandwidthBytes == -1 ) {
			BandwidthAdministrator.removeBandwidthQuota(p_dir, p_context);    
            	    } else {
			BandwidthAdministrator.changeBandwidthQuotaLimit(p_dir, l_bandwidthBytes, p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			// A StorageServerException is rethrown as is so its own code survives; other errors
			// are wrapped with this method's code.
			throw (StorageServerException) l_xe;
	            } else {
			throw new StorageServerException("AdminReqHandler:760", l_xe, p_context);
		    }
		}
	    }
	    // change quota
	    long l_quotaBytes = -1;
	    try{
		l_quotaBytes = readQuotaFromRequest(p_req);
	    }catch(java.lang.Exception e){
		l_returnStatus = false;
		l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
	    }
	    if (l_returnStatus) {
		try{
                    // The protected flag is lowered only for the setQuota call and then set back
                    // to what it was, so the stored protection does not change in this step.
                    boolean l_bQuotaP = p_dir.isDirectoryQuotaProtected();
                    p_dir.changeQuotaProtectedFlag(false);
                    p_dir.setQuota(l_quotaBytes);
                    p_dir.changeQuotaProtectedFlag(l_bQuotaP);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
	            } else {
			throw new StorageServerException("AdminReqHandler:780", l_xe, p_context);
		    }

		}
            }
	    // Change protectquota and trashcan
	    try{
		// An empty value leaves protection untouched, "Y" turns it on, and any other value turns
		// it off. This runs after the quota step, so it decides the final flag.
		if(!l_protectQuota.equals("")){
		    boolean l_boolPQ = false;
		    if(l_protectQuota.equals("Y"))
			l_boolPQ = true;
		    p_dir.changeQuotaProtectedFlag(l_boolPQ);
		}

		if(!l_trashcan.equals("") ){
		    // A leading "/" is added, so "trash" and "/trash" are handled the same.
		    if (!l_trashcan.startsWith("/")) { l_trashcan = "/" + l_trashcan; }
		    // For a top-level directory, the trashcan is made to sit under it unless the path
		    // already begins with its name.
		    boolean l_isTLD = l_name.equals(ServletUtil.getTopLevelDirectory(l_name));
		    if(l_isTLD){
			if(!l_trashcan.startsWith(l_name)){  
				l_trashcan = l_name+l_trashcan;
			}
			p_dir.changeTrashcan(l_trashcan);
		    } else {
				String l_trashTLD = ServletUtil.getTopLevelDirectory(l_trashcan);
				// A trashcan path that is its own top-level directory is taken as relative to this
				// directory, e.g. "/trash" under "/a/b" becomes "/a/b/trash".
				if (l_trashTLD.equals(l_trashcan)) {
			    	    l_trashcan = l_name + l_trashcan;
				    p_dir.changeTrashcan(l_trashcan);
				} else {
					String l_dirTLD = ServletUtil.getTopLevelDirectory(l_name);
					// Any other trashcan path must be in the same top-level directory as p_dir;
					// otherwise only an error message is added and the trashcan is kept.
					if(!l_trashTLD.equals(l_dirTLD)){
					    l_returnStatus = false;
					    l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYMODIFY_TRASHINWRONGTLD");
					} else {
			    		p_dir.changeTrashcan(l_trashcan);
					}
				}
		   }
	        } else {
		    // An empty trashcan value clears the trashcan.
		    p_dir.changeTrashcan("");
		}
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:799", l_xe, p_context);
		}
	    }

	    // change scope of versioning and access logging
	    try{
		// The scopes are applied even when earlier input errors set the status to false.
		changeDirRootTooParameters(p_dir, p_req, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:998", l_xe, p_context);
		}
	    }
		
	    // On success the collected text is replaced by the success message; otherwise the error
	    // text is returned.
	    if (l_returnStatus) {
	        l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName+l_name);
	    }
            if(XSSLog.m_bAdminTrace)
                XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:807 modifyTopLevelDir",l_returnMsg, "By "+p_req.getRemoteAddr());
	    return l_returnMsg;
    	}
	 /**
         * changes default scope for access logging and versioning for given directory and, when the
         * scope asks for it, for its sub-directories too
         *
         */

 	public static void changeDirRootTooParameters(FileSystemDirectory p_dir, HttpServletRequest p_req, Context p_context) throws BridelinException
        {
        	String l_defaultVersioningScope = ServletUtil.getStringParameter(p_req, "versioning_scope", "");
		String l_defaultAccessLoggingScope = ServletUtil.getStringParameter(p_req, "logging_scope", "");
    		
		// Any value other than "directory_and_subresources", empty included, limits that setting
		// to this directory.
		boolean l_cacadeVersioning = l_defaultVersioningScope.equals("directory_and_subresources");
		boolean l_cacadeAccessLogging = l_defaultAccessLoggingScope.equals("directory_and_subresources");

        	// depth 2 cascades into sub-directories, depth 0 touches only this directory
        	int l_versioningDepth = l_cacadeVersioning ? RecursiveDirectoryTraversal.DEPTH_INFINITY : RecursiveDirectoryTraversal.DEPTH_0;
      		int l_accessLoggingDepth = l_cacadeAccessLogging ? RecursiveDirectoryTraversal.DEPTH_INFINITY : RecursiveDirectoryTraversal.DEPTH_0;

	        RecursiveDirectoryTraversal l_defaultVersioningTraversal = new RecursiveDirectoryTraversal(p_dir, true, l_versioningDepth, RecursiveDirectoryTraversal.TRAVERSE_BY_PRELOAD);
        	RecursiveDirectoryTraversal l_defaultAccessLoggingTraversal;

        	// With equal depths, one traversal carries both settings, so the tree is walked once.
        	if(l_versioningDepth == l_accessLoggingDepth)
        	{
            		l_defaultAccessLoggingTraversal = l_defaultVersioningTraversal;
        	}
        	else
        	{
            		l_defaultAccessLoggingTraversal = new RecursiveDirectoryTraversal(p_dir, true, l_accessLoggingDepth, RecursiveDirectoryTraversal.TRAVERSE_BY_PRELOAD);
        	}

		// Both settings are registered on their traversals before any traverse() call, so a shared
		// traversal applies both in one pass.
		computeDefaultVersioning(l_defaultVersioningTraversal, p_req, (DirectoryEntry) p_dir, p_context);
            	computeDefaultAccessLogging(l_defaultAccessLoggingTraversal, p_req, (DirectoryEntry) p_dir, p_context);

	        l_defaultVersioningTraversal.traverse();

	        // A second walk runs only when the depths differ and a separate traversal was built.
	        if( l_defaultVersioningTraversal != l_defaultAccessLoggingTraversal )
	            l_defaultAccessLoggingTraversal.traverse();
    	}

	/********************************************** Directory related actions ***********************************************************/

	/**
	 * Modifies an existing TopLevelDir
	 *
	 */

	public void modifyTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException
	{
		// Same steps as changeDirParameters for a top-level directory, except scopes. Status and
		// message go into m_returnStatus and m_returnMsg. These are only ever set to false or
		// appended to here, so on a reused instance an earlier failure still skips bandwidth and
		// quota.
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
		String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", "");
		String l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");

		String l_ownerPID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		FileSystemTopLevelDirectory l_thisTopDir = null;

		try {
		    l_thisTopDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
		    } else {
			throw new StorageServerException("AdminReqHandler:230", l_xe, p_context);
		    }
		}
		// A missing top-level directory is an error, not an input message.
		if(l_thisTopDir == null){
		     throw new StorageServerException("AdminReqHandler:240", p_context);
		}

		// Must now get the FileSystemDirectory object for the TLD.
		FileSystemDirectory l_dir;
		try {
		    l_dir = l_thisTopDir.getFileSystemDirectory(true, p_context);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
                    } else {
			throw new StorageServerException("AdminReqHandler:634", l_xe, p_context);
		    }
                }
		try {
		    if (l_ownerPID == null) {
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDOWNER");
		    } else if (!l_ownerPID.equals(l_dir.getEntryOwnerPrincipalID())) {
			// Change the owner
			l_dir.setOwner(l_ownerPID);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe){
		    if (l_xe instanceof EntryPermissionDeniedException) {
			throw new StorageServerException("AdminReqHandler:250", l_xe, p_context);
		    } else {
			throw new StorageServerException("AdminReqHandler:260", l_xe, p_context);
		    }
		}
		// Change bandwidth
		long l_bandwidthBytes = -1;
		try {
		    l_bandwidthBytes = readBandwidthFromRequest(p_req);
		} catch (Exception e) {
		    m_returnStatus = false;
		    m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}
		if (m_returnStatus) {
		    try{
			// Any negative value, including the -1 default, removes the bandwidth limit; zero and
			// above set it.
			if (l_bandwidthBytes >= 0) {
			    BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, l_bandwidthBytes, p_context);
			} else {
			    BandwidthAdministrator.removeBandwidthQuota(l_dir, p_context);
			}
		    } catch (com.bridelin.common.api.BridelinException l_xe) {
			if (l_xe instanceof StorageServerException) {
			    throw (StorageServerException) l_xe;
			} else {
			    throw new StorageServerException("AdminReqHandler:270", l_xe, p_context);
			}
		    }
		} 
		// Change quota
		long l_quotaBytes = -1;
		try{
		    l_quotaBytes = readQuotaFromRequest(p_req);
		} catch (Exception e) {
		    m_returnStatus = false;
		    m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
		}
		if (m_returnStatus) {
		    try{
			boolean l_bQuotaP = l_dir.isDirectoryQuotaProtected();
			l_dir.changeQuotaProtectedFlag(false);
			l_dir.setQuota(l_quotaBytes);
			l_dir.changeQuotaProtectedFlag(l_bQuotaP);
		    } catch (com.bridelin.common.api.BridelinException l_xe) {
			if (l_xe instanceof StorageServerException) {
			    throw (StorageServerException) l_xe;
			} else {
			    throw new StorageServerException("AdminReqHandler:683", l_xe, p_context);
			}
		    }
                }
		// Change protectquota and trashcan
		try{
		    if (!l_protectQuota.equals("")) {
			boolean l_boolPQ = false;
			if (l_protectQuota.equals("Y"))
			    l_boolPQ = true;
			l_dir.changeQuotaProtectedFlag(l_boolPQ);
		    }
		    if (!l_trashcan.equals("") ) {
			if (!l_trashcan.startsWith("/")) { l_trashcan = "/" + l_trashcan; }
                        // The trashcan always ends up under this top-level directory unless the
                        // path already begins with its name, e.g. name "/a" and "trash" give
                        // "/a/trash".
                        if (!l_trashcan.startsWith(l_name)) {
				l_trashcan = l_name + l_trashcan;
                        }
			l_dir.changeTrashcan(l_trashcan);
		    } else {
			l_dir.changeTrashcan("");
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			 throw (StorageServerException) l_xe;
		    } else {
			throw new StorageServerException("AdminReqHandler:702", l_xe, p_context);
		    }
	    	}
		// With a failed status, m_returnMsg keeps the collected error text instead of the success
		// message.
		if (m_returnStatus) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRYMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
                }
                if(XSSLog.m_bAdminTrace)
                    XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:819 modifyTopLevelDir",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/**
	 * Modifies permissions of a top level directory
	 *
	 */

	public void modifyTopLevelDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
	    String l_name = ServletUtil.getStringParameter(p_req, "name", "");
	    String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    
	    VirtualServer l_vServer = VirtualServer.find(l_vServerName);
	    if(l_vServer == null)
	    {
		throw new StorageServerException("AdminReqHandler:761: Virtual server not found", p_context);
	    }
	    
	    FileSystemTopLevelDirectory l_thisTopDir = null;

	    try {
		l_thisTopDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:761", l_xe, p_context);
		}
	    }
	    if(l_thisTopDir == null){
		throw new StorageServerException("AdminReqHandler:766", p_context);
	    }
	    // Must now get the FileSystemDirectory object for the TLD.
	    FileSystemDirectory l_dir;
	    try {
		l_dir = l_thisTopDir.getFileSystemDirectory(true, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
                if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:776", l_xe, p_context);
		}
	    }
	    // A null result is replaced by the success message; any other result is kept as the
	    // message.
	    m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_dir);
	    if (m_returnMsg == null) {
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
	    }
	    if (XSSLog.m_bAdminTrace)
                XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:786 modifyTopLevelDirPermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/**
	 * modifies permissions of a directory
	 */

	public void modifyDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    	VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		FileSystemEntry l_entry = null;
		FileSystemDirectory l_dir = null;
		try{
		    l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		    if(l_entry instanceof FileSystemDirectory){
			    // if possible cast to FileSystemDirectory
			    l_dir = (FileSystemDirectory) l_entry;
		    } else {
               	            // Thrown inside the try, this is rethrown unchanged by the handler
               	            // below.
               	            throw new StorageServerException("AdminReqHandler:410 - l_entry is not instanceof FileSystemDirectory", p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if(l_xe instanceof StorageServerException){
			throw (StorageServerException) l_xe;
		    } else {
                    	throw new StorageServerException("AdminReqHandler:420", l_xe, p_context);
		    }
		}
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_dir);
		if (m_returnMsg == null) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}
		if (XSSLog.m_bAdminTrace)
                    XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:820 modifyDirectoryPermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/***************************************** File related actions **********************************************************************/

	/**
	 * modifies permissions of a file
	 */
	public void modifyFilePermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    	VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		// This check runs before the lookup, so an unknown virtual server names itself in the
		// error.
		if(l_vServer == null)
		{
		    throw new StorageServerException("AdminReqHandler:853 - virtual server " + l_vServerName + " not found", p_context);
		}
		FileSystemEntry l_entry = null;
		FileSystemFile l_file = null;
		try{
		    l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		    // Directories and other non-file entries are rejected, not handled.
		    if(l_entry instanceof FileSystemFile){
			    // if possible cast to FileSystemFile
	                    l_file = (FileSystemFile) l_entry;
		    } else {
               	            throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile", p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if(l_xe instanceof StorageServerException){
			throw (StorageServerException) l_xe;
		    } else {
                    	throw new StorageServerException("AdminReqHandler:1031", l_xe, p_context);
		    }
		}
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_file);
		if (m_returnMsg == null) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}
		if (XSSLog.m_bAdminTrace)
               		 XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:854 modifyFilePermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}




	// Internal

	/**
	 * Migrate a single file or a tree of files and folders.
	 *
	 */
	public void migrateContent(HttpServletRequest p_req, Context p_context, HttpJspPage p_servlet) throws StorageServerException, AdminInputException, BridelinException
	{
		// Get the arguments for ease of use.
		String l_from = ServletUtil.getStringParameter(p_req, "localroot","");
		String l_to = ServletUtil.getStringParameter(p_req, "remoteroot","");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver","");
		String l_logFile = ServletUtil.getStringParameter(p_req, "logfile","");
		String l_lastModified = ServletUtil.getStringParameter(p_req, "lastmodified","");
		String l_lastModifiedDay = ServletUtil.getStringParameter(p_req, "day","");
		String l_lastModifiedMonth = ServletUtil.getStringParameter(p_req, "month","");
		String l_lastModifiedYear = ServletUtil.getStringParameter(p_req, "year","");

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if (l_vServer == null)
			throw new StorageServerException("AdminReqHandler:895 = virtual server " + l_vServerName + " not found.",p_context);

		// Overwrite default behavior
		boolean l_overWrite = ServletUtil.getStringParameter(p_req,"overwrite","").equals("on");

		// 0 = retain last modified, 1 = let the OS control it, 2 = set a new last modified time
		int l_lastModifiedFlag = 0;
		long l_lastModifiedTime = 0;

		// validate the l_day, l_month, l_year parameters
		if ( (!l_lastModified.equals("setnewlastmodified")) && (!l_lastModifiedDay.equals("notset") || !l_lastModifiedMonth.equals("notset") || !l_lastModifiedYear.equals("notset")) ) {
			// cannot set the day, month, year if setnewlastmodified is not true
			throw new AdminInputException("AdminReqHandler:1011", "MIGRATION_LASTMODIFIED_ILLEGAL", p_context );

		} else if (l_lastModified.equals("setnewlastmodified")) {
			if (l_lastModifiedDay.equals("notset") || l_lastModifiedMonth.equals("notset") || l_lastModifiedYear.equals("notset")) {
				// must select all 3 if setnewlastmodified is true
				throw new AdminInputException("AdminReqHandler:1019", "MIGRATION_LASTMODIFIED_NOT_SET", p_context);
			}
		}

		if (l_lastModified.equals("setnewlastmodified")) {
			// parse the int parameters
			int l_year = Integer.parseInt(l_lastModifiedYear);
			int l_month = Integer.parseInt(l_lastModifiedMonth) - 1;
			int l_day = Integer.parseInt(l_lastModifiedDay);

			try {
				// create a date with these values and get the milliseconds
				String l_tzString = System.getProperty("user.timezone");
				if (l_tzString==null || l_tzString.equals(""))
				{
					UserBase l_contextUser = p_context.getContextUser();
					if (l_contextUser!=null) l_tzString = l_contextUser.getTimezoneCode();
					if (l_tzString==null || l_tzString.equals("")) l_tzString = "GMT";

				}
				TimeZone l_timezone = TimeZone.getTimeZone(l_tzString);

				GregorianCalendar l_calendar = new GregorianCalendar(l_timezone);
				l_calendar.set(l_year, l_month, l_day, 12,0);
				Date l_date = l_calendar.getTime();
				l_lastModifiedTime = l_date.getTime();
				
				l_lastModifiedFlag = ContentMigration.SETLASTMODIFIEDTOCONSTANT;

			} catch (IllegalArgumentException l_iae) {
				throw new StorageServerException("AdminReqHandler:1043 - Something was wrong with the date entered: " + l_lastModifiedDay + "/" + l_lastModifiedMonth + "/" + l_lastModifiedYear, p_context);
			}


		} else if (l_lastModified.equals("retainlastmodified")) {
			l_lastModifiedFlag = ContentMigration.KEEPLASTMODIFIED;

		} else {
			l_lastModifiedFlag = ContentMigration.CHANGELASTMODIFIEDTOCURRENT;
		}

		if( !l_to.startsWith("/") ) {
			l_to = "/" + l_to;
		}


		FileOutputStream l_logFileOut = null;
		try {
			if (l_logFile != null && !l_logFile.equals("") ) {
				try {
					l_logFileOut = new FileOutputStream(l_logFile,true);
				} catch (FileNotFoundException l_fnfe) {
					throw new AdminInputException("AdminReqHandler:1233", "ERROR_LOG_FILE_NOT_FOUND", l_fnfe, p_context);
				}
			}
		
			try {
				ContentMigration l_contentMigrate = new ContentMigration(l_from, l_to, l_logFileOut, l_vServer, p_context, ((Servlet)p_servlet).getServletConfig().getServletContext(), l_lastModifiedFlag, l_lastModifiedTime, l_overWrite);
				l_contentMigrate.migrateTree();

			} catch (NoSuchParentDirectoryException l_nspde) {
				throw new AdminInputException("AdminReqHandler:1056", "ADMINREQHANDLER_NO_SUCH_PARENT", l_nspde, p_context);
				
			}
		} finally {
			if (l_logFileOut != null) {
				try {
					l_logFileOut.close();
				} catch (IOException l_ioe) {
					XSSLog.logException(XSSLog.ERROR,"AdminReqHandler:920","Failed to close " + l_logFile,l_ioe);
				}
			}
		}

		if (XSSLog.m_bAdminTrace)
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:939 migrateContent","from " + l_from + ", to " + l_to, "By " + p_req.getRemoteAddr());

		m_returnStatus = true;
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_IMPORT_SUCCESS");
	}






	/**
	 * Set the content type and/or owner and/or versioning and/or logging setting of an existing file.
	 */
	public void modifyFile(HttpServletRequest p_req, Context p_context) throws StorageServerException {

		String l_name = ServletUtil.getStringParameter(p_req,"name","");
		String l_vServerName = ServletUtil.getStringParameter(p_req,"vserver","");
		String l_contentType = ServletUtil.getStringParameter(p_req,"contenttype","");
		String l_versioning = ServletUtil.getStringParameter(p_req,"versioning","");
		String l_logging = ServletUtil.getStringParameter(p_req,"logging","");
		String l_ownerPID = InternalAdminUtil.findOwnerPID(p_req,p_context);

		// first find the file
		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if (l_vServer == null)
			throw new StorageServerException("AdminReqHandler:960 - virtual server " + l_vServerName + " not found",p_context);

		FileSystemEntry l_entry = null;
		FileSystemFile l_file = null;
		try {
			l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
			if ( l_entry instanceof FileSystemFile )
				l_file = (FileSystemFile)l_entry;
			else
				throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile",p_context);

		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1031",l_xe,p_context);
		}


		try {
			// now find out if the owner is included and valid
			if (l_ownerPID == null) {
				m_returnStatus = false;
				m_returnMsg = m_returnMsg + InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_INVALIDOWNER");
			} else {
				// if it's the same person forget it

				if (!l_ownerPID.equalsIgnoreCase( l_file.getEntryOwnerPrincipalID() )) {
					l_file.setOwner(l_ownerPID);
				}
			}
		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof EntryPermissionDeniedException ) {
				((ContextImpl)p_context).popException();
				throw new StorageServerException("AdminReqHandler:1048",l_xe,p_context);
			} else {
				throw new StorageServerException("AdminReqHandler:1050",l_xe,p_context);
			}
		}
		// Set the content type
		if (!l_contentType.equals("")) {
			try {
				if (l_contentType.equals(l_file.getFileContentType()) == false) {
					l_file.setFileContentType(l_contentType);
				}
			} catch (BridelinException l_xe)
			{
				if ( l_xe instanceof StorageServerException )
					throw (StorageServerException) l_xe;
				else
					throw new StorageServerException("AdminReqHandler:1061",l_xe,p_context);
			}
		}

		// set the versioning
		if (!l_versioning.equals("")) {
			String l_oldVersioningValue = l_file.isRevisionable() ? "Y" : "N";
			if (l_versioning.equals(l_oldVersioningValue) == false) {
				try {
					l_file.setFileRevisionable(!l_file.isRevisionable());

				} catch (BridelinException l_xe)
				{
					if ( l_xe instanceof StorageServerException )
						throw (StorageServerException) l_xe;
					else
						throw new StorageServerException("AdminReqHandler:1073",l_xe,p_context);
				}
			}
		}

		// set the logging
		if (!l_logging.equals("")) {
			String l_oldLoggingValue = l_file.isLogging() ? "Y" : "N";
			if (l_logging.equals(l_oldLoggingValue) == false) {
				try {
					l_file.setFileLogging(!l_file.isLogging());

				} catch (BridelinException l_xe)
				{
					if ( l_xe instanceof StorageServerException )
						throw (StorageServerException) l_xe;
					else
						throw new StorageServerException("AdminReqHandler:1086",l_xe,p_context);
				}
			}
		}

		// set some status messages
		if (m_returnStatus) {
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_ENTRYMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}

		if (XSSLog.m_bAdminTrace)
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1107 modifyFile",m_returnMsg,"By " + p_req.getRemoteAddr());
	}


	/**
	 * Delete an entry; returns false when the request was already forwarded to another target.
	 */
	public boolean deleteEntry(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws StorageServerException, RecursiveDeleteException, AdminInputException {
		String l_entryName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "toDeleteEntry",""));
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver","");

		// get the vServer and entry
		VirtualServer m_vServer = VirtualServer.find(l_vServerName);
		FileSystemEntry l_entry = null;
		try {
			l_entry = FileSystem.findEntry(m_vServer,l_entryName,true,p_context);

		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1364",l_xe,p_context);
		}

		// now try and delete the entry
		try {
			
			if (l_entry == null) {
				throw new RecursiveDeleteException(p_context);
			}
			l_entry.delete();

		} catch (BridelinException l_xe)
		{
			
			if (l_xe instanceof EntryPermissionDeniedException) {
				((ContextImpl)p_context).popException();
				throw new StorageServerException("AdminReqHandler:1372",l_xe,p_context);
			} else if (l_xe instanceof QuotaExceededException) {
				((ContextImpl)p_context).popException();
				throw new AdminInputException("AdminReqHandler:1198", "DELETE_DIRECTORY_TRASHCAN_FULL", p_context);
			} else if (l_xe instanceof RecursiveDeleteException) {
				throw new AdminInputException("AdminReqHandler:1429", "ERROR_RECURSIVE_DELETE", p_context);
			} else {
				throw new StorageServerException("AdminReqHandler: 1379", l_xe, p_context);
			}
		}

		// report the status
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_ENTRYDELETE_SUCCESS_FORMAT", new String[] { l_vServerName, l_entryName });
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1384 deleteEntry",m_returnMsg,"By " + p_req.getRemoteAddr());

		String l_searchAgain = ServletUtil.getStringParameter(p_req, "searchagain", null);
		if (l_searchAgain != null) {

			HashMap l_params = new HashMap();
			l_params.put("searchagain", l_searchAgain);

			doTarget(m_overriddenTarget, p_req, p_res, m_returnMsg, l_params);
			return false;
		}

		return true;
	}

	
	/**
	 * Modify the settings of a document store.
	 */
	public void modifyDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_displayName = ServletUtil.getStringParameter(p_req, "DISPLAYNAME", "");

		if( l_name.equals("")){
			throw new StorageServerException("AdminReqHandler:1224 - Need doc store name",p_context);
		}

		try{
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);
			l_docStore.setDisplayName(l_displayName, p_context);
			l_docStore.setNewDBUserName( ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
			l_docStore.setNewJDBCConnectionURL( ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
			
			String l_storageName = ServletUtil.getStringParameter(p_req, "STORAGENAME", "");
			String l_temporaryStorageName = ServletUtil.getStringParameter(p_req, "TEMPORARYSTORAGENAME", "");
			StorageLocation l_storageLocation = StorageLocation.find(l_storageName, p_context);
			StorageLocation l_temporaryStorageLocation = StorageLocation.find(l_temporaryStorageName, p_context);

			String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
			String l_storageFilterClass = ServletUtil.getStringParameter(p_req, "STORAGEFILTER", "");

			int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
			int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
			int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
			int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

			boolean l_deleteDaysNever = ServletUtil.getStringParameter(p_req, "DATABASEDELETEDAYSTOGGLE", "FALSE").equalsIgnoreCase("NEVER");
			int l_deleteDays = ServletUtil.getIntParameter(p_req, "DATABASEDELETEDAYS", -1);
			int l_auditDays = ServletUtil.getIntParameter(p_req, "SYSTEMDELETEAUDITDAYS", -1);

			//verify Expiration minutes, Maximum Connections, Minumum Connections and Dead Connection Seconds
			checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);
			if ( l_storageLocation.equals(l_temporaryStorageLocation) )
				throw new AdminInputException("AdminReqHandler:1270", "DOCUMENTSTORE_SETTINGS_SAME_STORAGE_LOCATIONS", p_context);
			if (!l_password.equals("")) {
				l_docStore.setNewDBPassword( l_password, p_context);
			}

			l_docStore.setStorageLocations(p_context, l_storageLocation, l_temporaryStorageLocation);

			l_docStore.setNewConnectionExpirationMinutes(l_expire, p_context);
			l_docStore.setNewMaxConnections(l_max, p_context);
			l_docStore.setNewMinConnections(l_min, p_context);
			l_docStore.setNewConnectionDeadSeconds(l_dead, p_context);

			if (l_deleteDaysNever) {
				l_docStore.setTemporaryStorageDeleteDays(DELETE_NEVER, p_context);
			} else {
				if (l_deleteDays > 0) 
					l_docStore.setTemporaryStorageDeleteDays(l_deleteDays, p_context);
				else
					throw new AdminInputException("AdminReqHandler:1276", "DOCUMENTSTORE_INVALID_DELETE_DAYS", p_context);
			}

			if (l_auditDays >= 0) l_docStore.setNewDeleteAuditDays(l_auditDays, p_context);

			setDocStoreStorageFilter(l_docStore, l_storageFilterClass, p_context);			
			setDocStoreManagement(l_docStore, p_req,p_context);
			
		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:960",l_xe,p_context);
		}
		String l_msgName = l_displayName;
		if (l_msgName.equals(""))
			l_msgName = l_name;
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DOCSTOREMODIFY_SUCCESS_FORMAT",l_msgName);
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1160 modifyDocStore",m_returnMsg,"By " + p_req.getRemoteAddr());
	}

	/**
	 * Start migrating a document store's data to its new storage locations.
	 */
	public void migrateDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if( l_name.equals("")){
			throw new StorageServerException("AdminReqHandler:  Need doc store name",p_context);
		}

		try{
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);
			l_docStore.migrateDataToNewStorageLocations();

		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1189",l_xe,p_context);
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "MIGRATION_STARTED");
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1160 modifyDocStore",m_returnMsg,"By " + p_req.getRemoteAddr());

	}

	/**
	 * Add external storage location.
	 */
	public void addStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException
	{
		// Get the input from the form
		String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation", "");
		String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation", "");
		
		try {
			// Call the API method
			ExternalStorageLocation.create(l_windowsStorageLocation, l_unixStorageLocation, p_context);
		
		} catch (BridelinException l_xe)
		{
			// what was the exception??
			if ( l_xe instanceof DuplicateEntryException )
				throw (DuplicateEntryException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1100", l_xe, p_context);
		}

		// report the status
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_EXTERNALSTORAGEADD_SUCCESS");
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1100 addStorageLocation", m_returnMsg,"By " + p_req.getRemoteAddr());


	}


	public void modifyConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {

		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if( l_name.equals("")) {
			throw (new StorageServerException("AdminReqHandler :600  Need connection pool name", p_context));
		}

		com.bridelin.util.api.ConnectionPool l_connectionPool = null;

		try {
			l_connectionPool = com.bridelin.util.api.ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");
			l_connectionPool.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
			l_connectionPool.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
			l_connectionPool.setNewDBType(ServletUtil.getStringParameter(p_req, "DBTYPE", ""), p_context);

			String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

			if (!l_password.equals("")) l_connectionPool.setNewDBPassword(l_password, p_context);
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1063", l_xe, p_context);
		}

		int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
		int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
		int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
		int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

		checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

		try {
			l_connectionPool.setNewConnectionExpirationMinutes(l_expire, p_context);
			l_connectionPool.setNewMaxConnections(l_max, p_context);
			l_connectionPool.setNewMinConnections(l_min, p_context);
			l_connectionPool.setNewConnectionDeadSeconds(l_dead, p_context);

		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1085", l_xe, p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLMODIFY_SUCCESS_FORMAT", l_connectionPool.getDisplayName());

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( XSSLog.ADMIN_TRACE, "AdminReqHandler:617 modifyConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void createConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {
		String l_cpname = ServletUtil.getStringParameter(p_req, "CPNAME", "");
		if ( l_cpname.equals("") )
			throw new AdminInputException("AdminReqHandler:1399", "CONNECTIONPOOL_NAME_EMPTY", p_context);
		String l_username = ServletUtil.getStringParameter(p_req, "USERNAME", "");
		if ( l_username.equals("") )
			throw new AdminInputException("AdminReqHandler:1404", "CONNECTIONPOOL_DB_USERNAME_EMPTY", p_context);
		String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
		String l_connectionurl = ServletUtil.getStringParameter(p_req, "CONNECTIONURL", "");
		if ( l_connectionurl.equals("") )
			throw new AdminInputException("AdminReqHandler:1411", "CONNECTIONPOOL_DB_URL_EMPTY", p_context);
		String l_dbtype = ServletUtil.getStringParameter(p_req, "DBTYPE", "");

		int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", 0);
		int l_max = ServletUtil.getIntParameter(p_req, "MAX", 0);
		int l_min = ServletUtil.getIntParameter(p_req, "MIN", 0);
		int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", 0);

		checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

		try {
			ConnectionPool.create(l_cpname, l_username, l_password, l_dbtype, l_connectionurl, l_expire, l_max, l_min, l_dead, p_context);
		} catch (BridelinException l_xe) {
			if (XSSLog.m_bInfo)	XSSLog.logException(XSSLog.ADMIN_INFO, "AdminReqHandler:1437", l_xe);
			throw new AdminInputException("AdminReqHandler:1439", "CONNECTIONPOOL_ADD_FAILURE", p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLADD_SUCCESS_FORMAT", l_cpname);

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( XSSLog.ADMIN_TRACE, "AdminReqHandler:663 createConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void deleteConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if (l_name.equals("")) {
			throw (new StorageServerException("AdminReqHandler:675  Need connection pool name", p_context));
		}

		String l_id;

		try {
			l_id = com.bridelin.util.api.ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL").getID();
			com.bridelin.util.api.ConnectionPool.deleteConnectionPool(l_id, p_context);
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1156", l_xe, p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLDELETE_SUCCESS_FORMAT", l_name);

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( XSSLog.ADMIN_TRACE, "AdminReqHandler:679 deleteConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void recoverExternalStorage(HttpServletRequest p_req, Context p_context) throws BridelinException, AdminInputException {
		int count = 0;
		try {
			if (ServletUtil.getStringParameter(p_req, "Recover", "").equals("Recover")) {
				String[] l_storageurls = p_req.getParameterValues("ExternalStorageURL");
				if (l_storageurls != null) {
					for (int i=0;i<l_storageurls.length;i++) {
						if (ServletUtil.getStringParameter(p_req, "chbExtStorage"+i, "").equals("on") ) {
							ExternalStorageLocation l_loc = (ExternalStorageLocation) StorageLocation.find(l_storageurls[i], p_context);
							//OK, look for and recover systems belonging to this location.
							count += RecoveryManager.startRecovery(p_context, l_loc);
						}
					}
				}
			} else {
				count = RecoveryManager.recoverAll(p_context);
			}
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			if (l_xe instanceof AdminInputException)
				throw (AdminInputException) l_xe;

			throw new StorageServerException("AdminReqHandler:1086", l_xe, p_context);
		}

		if (count > 0)  //FIXME Make this a much more meaningfull message.
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_INITIATED");
		else
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( XSSLog.ADMIN_TRACE, "AdminReqHandler:712 recoverExternalStorage", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void externalStorageCheck(HttpServletRequest p_req, Context p_context) throws BridelinException, AdminInputException {
		//FIXME - It would be good to check whether a check / garbage collection is already running.

        //Get the logfile parameter
		String l_logFile = ServletUtil.getStringParameter(p_req, "logfile", "");

		if ( l_logFile.equals("") )
			throw new AdminInputException("AdminReqHandler:1705", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_NEEDED", p_context);

		//Check that the filepath is valid.
		File l_file = new File(l_logFile);

		//Now see if we got a file or a directory.
		if (!l_file.exists()) {
			//No file, check if the parent exists, if so assume that it is ok to create the system file there.
			File l_parent = l_file.getParentFile();
			if ( l_parent == null || !l_parent.exists() )
				throw new AdminInputException("AdminReqHandler:1812", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);
		} else if (!l_file.isFile() || !l_file.canWrite()) {
			throw new AdminInputException("AdminReqHandler:1818", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);
		}
		//OK, file exists, we believe that its ok.

		try {
			if (ServletUtil.getStringParameter(p_req, "Clean", "").equals("Cleanup")) {

				String[] l_storageurls = p_req.getParameterValues("ExternalStorageURL");

				if (l_storageurls == null)
					throw new AdminInputException("AdminReqHandler:1775", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);

				boolean l_checkInProgress = false;
				boolean l_moveOrphans = ServletUtil.getStringParameter(p_req,"moveOrphanedSystems","off").equalsIgnoreCase("on") ? true : false;

				Vector l_pickedStorageVector = new Vector();
				for (int i=0;i < l_storageurls.length; i++) {
					if (ServletUtil.getStringParameter(p_req, "chbExtStorage"+i, "").equals("on") ) {
						l_pickedStorageVector.add(l_storageurls[i]);
						l_checkInProgress = true;
					}
				}

				if ( l_checkInProgress ) {   //If at least one of them is picked...
					String[] l_pickedUrls = new String[l_pickedStorageVector.size()];
					l_pickedUrls = (String[])l_pickedStorageVector.toArray(l_pickedUrls);
					RecoveryManager.ExternalStorageCheck(l_pickedUrls, p_context, l_logFile, l_moveOrphans);
				} else
					throw new AdminInputException("AdminReqHandler:1785", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);
			}
		} catch (BridelinException l_xe) {
			if (l_xe instanceof AdminInputException)
				throw (AdminInputException) l_xe;
			else
				throw l_xe;
		}

		//OK, say that we started.
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ORPHANEDCONTENTREPORT_FORMAT", l_logFile);

		if (XSSLog.m_bAdminTrace) XSSLog.log( XSSLog.ADMIN_TRACE, "AdminReqHandler:1470 cleanupOrphanedContent", m_returnMsg, "By "+p_req.getRemoteAddr());
	}



	/**
	 * This starts true and is only ever set to false in this class, so after any failure it stays
	 * false for this instance.
	 */

	/*
	 * Adds a new user to the system
	 */
	public void addUser(HttpServletRequest p_req, Context p_context)
		throws AdminInputException, StorageServerException, BridelinException
	{
		// Adds a user from request parameters. Name, password, user location and home directory
		// are required. The user is created and registered before the home directory is handled,
		// so home directory errors can occur after the account exists.
		if(!(PrincipalManager.isCreateEnabled()))
		{
			throw new StorageServerException("AdminReqHandler:1513 - create user not enabled by plugin Principal manager",
											 p_context);
		}

		// figure out if we are using XSS's impementations of classes that we need to know about...
		//
		boolean lUsingBridelinImpls =
			Parameters.getUserLifecycleClass().equals("com.bridelin.security.DefaultPrincipalManager");

		// parse out the request parameters and set their default values
		//
		String lNewUsername = ServletUtil.getStringParameter(p_req, "name", "");
		String lPassword = ServletUtil.getStringParameter(p_req, "password", "");
		String lPassword2 = ServletUtil.getStringParameter(p_req, "password2", "");
		// user virtual server (which is where the user exists in the user model)
		String lUserLocation = ServletUtil.getStringParameter(p_req, "userlocation", "");
		// user home virtual server (which is where the users "home" dir lives)
		String lHomeVServerName = ServletUtil.getStringParameter(p_req, "homevserver", "");
		String lHomeDirName = ServletUtil.getStringParameter(p_req, "homedir", "");

		String lFullName = ServletUtil.getStringParameter(p_req, "fullname", lNewUsername);
		String lEmail = ServletUtil.getStringParameter(p_req, "email", "");
		String lLanguage = ServletUtil.getStringParameter(p_req, "language", "en");
		String lTimezone = ServletUtil.getStringParameter(p_req, "timezone", "GMT");
		String lNewUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
		int lDateFormat = ServletUtil.getIntParameter(p_req, "dateformat", 1);

		// this is just the parent directory of the directory "lHomeDirName"
		String lHomeDirParentName = null;

		// there are certain parameters that must be set
		//
		if(lNewUsername.equals("") || lPassword.equals("") || lUserLocation.equals(""))
		{
			throw new AdminInputException("AdminReqHandler:1559",
										  "USER_USERNAME_LOCATION_PASSWORD_REQUIRED",
										  p_context);
		}
		if(lHomeDirName.equals(""))
		{
			throw new AdminInputException("AdminReqHandler:1562",
										  "USER_HOME_DIRECTORY_REQUIRED",
										  p_context);
		}

		// force the new user email address to be ASCII
		//
		try
		{
			lEmail = EmailUtil.asciifyEmailAddress(lEmail);
		}
		catch(Exception l_e)
		{
			throw new AdminInputException("AdminReqHandler:1568",
										  "USER_EMAIL_ASCII_ONLY",
										  p_context);
		}

		// the user virtual server is only checked when using the Bridelin implementations
		//
		if(lUsingBridelinImpls)
		{
			// Only the user's own virtual server is validated, and only for the default principal
			// manager; otherwise the location is passed on as given.
			VirtualServer lUserVServer = VirtualServer.find(lUserLocation);
			if(lUserVServer == null)
			{
				throw new StorageServerException("AdminReqHandler:1551 - Invalid virtual server name", p_context);
			}
		}

		VirtualServer lHomeVServer = VirtualServer.find(lHomeVServerName);
		if(lHomeVServer == null)
		{
			throw new StorageServerException("AdminReqHandler:1551 - Invalid home virtual server name", p_context);
		}

		// normalize the home directory path so that it starts with "/" and does not end with "/"
		//
		if(!(lHomeDirName.startsWith("/")))
		{
			lHomeDirName = "/" + lHomeDirName;
		}
		if(lHomeDirName.endsWith("/"))
		{
			lHomeDirName = lHomeDirName.substring(0, lHomeDirName.length() - 1);
		}
		// The parent name is used only in the message for a missing parent directory.
		lHomeDirParentName = ServletUtil.getParentFullName(lHomeDirName);

		// check that the users password matches their
		// (repeated) password
		//
		if(!(lPassword.equals(lPassword2)))
		{
			throw new AdminInputException("AdminReqHandler: 1572",
										  "USER_UNMATCHED_PASSWORDS",
										  p_context);
		}


		//
		// create and register the new user with
		// the necessary attributes
		//
		byte lEncryptPassword[] = InternalUser.encryptPassword(lPassword);

		UserBase lUser = null;
		boolean lSuccess = false;
		try
		{
			lUser = PrincipalManager.createUnregisteredUser(lNewUsername,
															lUserLocation,
															lEncryptPassword,
															lFullName,
															lHomeDirName,
															lHomeVServer,
															new Integer(lDateFormat),
															lTimezone,
															lLanguage,
															lEmail,
															p_context.getContextUser().getPrincipalID());
			// lSuccess is tested only after the home directory step. A directory can therefore be
			// created, found or built from a template before a false result ends the call with an
			// exception.
			lSuccess = PrincipalManager.registerUser(lUser.getPrincipalID(), lUser.getRegisterUserToken());
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof DuplicatePrincipalException)
			{
				if(XSSLog.m_bInfo)
				{
					// We have to check this, since this method can be called even when not logging at the Info level
					XSSLog.log(XSSLog.ADMIN_INFO, "AdminReqHandler:1480",
							   "Duplicate user '" + lNewUsername + "' on location '" + lHomeVServer.getName() +
							   "' cannot be created.");
				}
				throw new AdminInputException("AdminReqHandler:1593", "ERROR_DUPLICATE_USER", p_context);
			}
			else
			{
				if(l_xe instanceof InvalidIDException)
				{
					throw new AdminInputException("AdminReqHandler:1595", "ERROR_INVALID_USERID", p_context);
				}
				else
				{
					if(l_xe instanceof PasswordException)
					{
						throw new AdminInputException("AdminReqHandler:1597", "ERROR_SHORT_PASSWORD", p_context);
					}
					else
					{
						// unknown BridelinException, convert to StorageServerException
						//
						throw new StorageServerException("AdminReqHandler:1600", p_context);
					}
				}
			}
		}

		FileSystemEntry lHomeDir = null;
		// The status starts as "does not exist" and the branches below replace it.
		// "**dontCreateHomeDir**" keeps this status when no entry is found.
		String lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																   "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXIST_FORMAT",
																   lHomeVServer.getName() + lHomeDirName);
		try
		{
			// Two sentinel names select built-in behavior: create the directory if it is absent,
			// or only look it up. Any other value is looked up as a NewUserTemplate.
			if(lNewUserTemplateName.equals("**createHomeDir**"))
			{
				lHomeDir = FileSystem.findEntry(lHomeVServer, lHomeDirName, false, p_context);
				if(lHomeDir == null)
				{
					// directory does not yet exist, it must now be created
					//
					lHomeDir = createHomeDir(lHomeDirName, lHomeVServer, lUser.getPrincipalID(), p_context);
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_DIRSTATUS_CREATED_FORMAT",
																		lHomeVServer.getName() + lHomeDirName);

				}
				else
				{
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_DIRSTATUS_EXISTS_FORMAT",
																		lHomeVServer.getName() + lHomeDirName);
					// check the read/admin permissions of the new user on the
					// existing directory with that user's own context
					//
					Context lNewUserContext = null;
					try
					{
						// The check runs under the new user's own context because the caller's
						// p_context would report the caller's access to the directory, not the new
						// user's.
						lNewUserContext = ContextFactory.create(lUser, null);
						FileSystemEntry lHomeDirWithCorrectContext =
							FileSystem.findEntry(lHomeVServer, lHomeDirName, false, lNewUserContext);

						boolean lRead = lNewUserContext.isEntryReadable(lHomeDirWithCorrectContext);
						boolean lAdmin = lNewUserContext.isEntryPermissionable(lHomeDirWithCorrectContext);
						String lExtraStatus = "";

						if(!lRead && !lAdmin)
						{
							lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																				  "ADMINREQHANDLER_USERADD_EXTRASTATUS_READORADMIN");
						}
						else
						{
							if(!lRead)
							{
								lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																					  "ADMINREQHANDLER_USERADD_EXTRASTATUS_READ");
							}
							else
							{
								if(!lAdmin)
								{
									lExtraStatus = InternalAdminUtil.translateAdminString(p_req,
																						  "ADMINREQHANDLER_USERADD_EXTRASTATUS_ADMIN");
								}
							}
						}

						if(lExtraStatus.length() > 0)
						{
							lDirStatus += lExtraStatus;
						}

						// Committing and then clearing the reference keeps the finally block from
						// rolling back. Any exception before this point leaves the context set, so
						// it is rolled back instead.
						lNewUserContext.commitContext();
						lNewUserContext = null;
					}
					finally
					{
						if(lNewUserContext != null)
						{
							lNewUserContext.rollbackContext();
						}
					}

				}
			}
			else
			{
				if(lNewUserTemplateName.equals("**dontCreateHomeDir**"))
				{
					lHomeDir = FileSystem.findEntry(lHomeVServer, lHomeDirName, false, p_context);
				}
				else
				{
					String lHomeDirBaseName;
					NewUserTemplate lNewUserTemplate = NewUserTemplate.find(lNewUserTemplateName, p_context);


					//  Create home directory
					//
					String lParentDirPath = FileSystemUtil.getParentFullName(lHomeDirName);
					// Under the root, the template receives the whole path and an empty parent.
					// Deeper paths are split, so "/users/bob" passes "bob" with parent "/users".
					if(lParentDirPath.equals("") || lParentDirPath.equals("/"))
					{
						lNewUserTemplate.getHomeDirectoryTemplate().createForNewUser(lHomeVServer, lUser, lHomeDirName,
																					 lNewUserTemplate.getTrash(), p_context,
																					 "");
					}
					else
					{
						lHomeDirBaseName = FileSystemUtil.getBaseName(lHomeDirName);
						lNewUserTemplate.getHomeDirectoryTemplate().createForNewUser(lHomeVServer, lUser,
																					 lHomeDirBaseName,
																					 lNewUserTemplate.getTrash(), p_context,
																					 lParentDirPath);
					}

					lHomeDir = lUser.getHomeDirectory(p_context);
					lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																		"ADMINREQHANDLER_USERADD_TEMPLATE_USED_FORMAT",
																		new String[]
																		{lHomeVServer.getName() + lHomeDirName, lNewUserTemplateName});
				}
			}
		}
		catch(BridelinException l_xe)
		{
			// A missing parent directory does not abort the call, since the user already exists at
			// this point. The call returns normally with m_returnStatus false and a message naming
			// both the home path and its parent.
			if(l_xe instanceof NoSuchParentDirectoryException)
			{
				m_returnStatus = false;
				lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																	"ADMINREQHANDLER_USERADD_NO_PARENT_DIR_FORMAT",
																	new String[]
																	{lHomeVServer.getName() + lHomeDirName,
																	lHomeVServer.getName() + lHomeDirParentName});
			}
			else
			{
				// Rethrowing here does not reach the catch below, because a catch clause never
				// handles exceptions thrown from a sibling catch; so other BridelinExceptions leave
				// this method unwrapped.
				throw l_xe;
			}
		}
		catch(Exception l_uee)
		{
			// any other failure while creating the home directory
			//
			throw new StorageServerException("AdminReqHandler:1789 - error creating user home directory", l_uee,
											 p_context);
		}

		if(lHomeDir == null)
		{
			if((lDirStatus == null) || (lDirStatus.equals("")))
			{
				lDirStatus = InternalAdminUtil.translateAdminString(p_req,
																	"ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXISTNOTCREATED_FORMAT",
																	lHomeVServer.getName() + lHomeDirName);

			}
		}
		else
		{
			if(!(lHomeDir instanceof FileSystemDirectory))
			{
				lDirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTDIRECTORY");
			}
		}

		if(!(lSuccess))
		{
			throw new StorageServerException("AdminReqHandler:1681 - Could not register new user account.", p_context);
		}

		try
		{
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_SUCCESS_FORMAT",
																 lUser.getDisplayName());
		}
		catch(BridelinException p_xe)
		{
			if(p_xe instanceof StorageServerException)
			{
				throw (StorageServerException)p_xe;
			}
			throw new StorageServerException("Failure to get new user's display name.", p_xe, p_context);
		}


		try
		{
			if(lHomeDir != null)
			{
				// The OWNER@PUBLIC entry on the home directory is made non-deletable. This happens
				// even when the entry found is not a directory.
				AccessControlEntry lAccessControlEntry = lHomeDir.getAccessControlEntry("OWNER@PUBLIC");
				lAccessControlEntry.setDeleteable(false);
			}
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("Failure to set access control on new user directory", l_xe, p_context);
			}
		}


		// The final message is the success text, then two spaces, then the directory status.
		m_returnMsg = m_returnMsg + "  " + lDirStatus;

		if(XSSLog.m_bAdminTrace)
		{
			// We log to the admin log info about adding a user
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1050", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
	}

	/**
	 * Creates a home directory with the new-user quota, a trash folder and quota protection, owned
	 * by p_ownerPrincipalID. The path must start with "/" and have no trailing slash, as addUser
	 * produces.
	 */
	public FileSystemDirectory createHomeDir(String p_homeDirName, VirtualServer p_homeVServer, String p_ownerPrincipalID,
											 Context p_context)
		throws BridelinException
	{
		int lFinalSlashIndex = p_homeDirName.lastIndexOf("/");

		// The path always starts with "/", so index 0 means a single segment. "/bob" becomes a
		// top-level directory, while "/users/bob" is created as "bob" under "/users".
		if(lFinalSlashIndex == 0)
		{
			// this is a top level directory.
			//
			CreateTopLevelDirectoryData lCreateData = new CreateTopLevelDirectoryData(p_homeVServer, p_homeDirName,
					Parameters.getNewUserDocumentStore(), p_ownerPrincipalID);
			lCreateData.setBandwidthQuota(Parameters.getNewUserBandwidthQuotaBytes());
			// The long literals make the product 64-bit, so it cannot overflow int; for example
			// 100 MB gives 104857600 bytes.
			lCreateData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L);
			// The trash lives inside the home directory, for example "/bob/trash".
			lCreateData.setTrashcan(p_homeDirName + "/trash");
			lCreateData.setQuotaProtectedFlag(true);
			FileSystemTopLevelDirectory lDir = FileSystem.createTopLevelDirectory(lCreateData, p_context);
			FileSystemDirectory lDirTop = lDir.getFileSystemDirectory(true, p_context);
			BandwidthAdministrator.changeBandwidthQuotaLimit(lDirTop, Parameters.getNewUserBandwidthQuotaBytes(), p_context);
			return lDirTop;
		}
		else
		{
			// this is a simple, nonTopLevel directory.
			//
			String lParentName = p_homeDirName.substring(0, lFinalSlashIndex);
			String lDirName = p_homeDirName.substring(lFinalSlashIndex + 1);
			CreateDirectoryData lCreateDirData = new CreateDirectoryData(p_homeVServer, lParentName, lDirName,
																		p_ownerPrincipalID);
			lCreateDirData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L);
			lCreateDirData.setQuotaProtectedFlag(true);
			lCreateDirData.setTrashcan(p_homeDirName + "/trash");
			FileSystemDirectory lDir = FileSystem.createDirectory(lCreateDirData, p_context);

			lDir.setOwner(p_ownerPrincipalID);

			return lDir;
		}
	}

	/**
	 * modifies user password, display name, email address, language and timezone attributes. NOTE: username is NOT modified by
	 * this function. use modifyUserName() to accomplish this
	 */
	public void modifyUser(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException
	{
		// Only non-blank values that differ from the current ones are applied, and each attribute
		// also depends on the user model allowing it. The principal ID is required.
		String lPrincipalID = ServletUtil.getStringParameter(p_req, "name", "");
		String lPassword1 = ServletUtil.getStringParameter(p_req, "password", "");
		String lPassword2 = ServletUtil.getStringParameter(p_req, "password2", "");
		String lFullName = ServletUtil.getStringParameter(p_req, "fullname", "");
		String lEmail = ServletUtil.getStringParameter(p_req, "email", "");
		String lLanguage = ServletUtil.getStringParameter(p_req, "language", "");
		String lTimezone = ServletUtil.getStringParameter(p_req, "timezone", "");
		int lDateFormat = ServletUtil.getIntParameter(p_req, "dateformat", -1);

		// checks parameters and makes sure they are filled in correctly
		//
		if(lPrincipalID.equals(""))
		{
			throw new StorageServerException("AdminReqHandler:1756 - Must have principalID parameter", p_context);
		}

		try
		{
			UserBase lUser = null;
			lUser = PrincipalManager.findUser(lPrincipalID);
			if(lUser == null)
			{
				throw new StorageServerException("AdminReqHandler:1761 - Invalid User PrincipalID: " + lPrincipalID,
												 p_context);
			}

			// We modify the password if the fields are not blank
			//
			if(!lPassword1.equals("") && !lPassword2.equals(""))
			{
				if(!(lPassword1.equals(lPassword2)))
				{
					throw new AdminInputException("AdminReqHandler:1768",
												  "USER_UNMATCHED_PASSWORDS",
												  p_context);
				}
				lUser.setAuthenticator(InternalUser.encryptPassword(lPassword1));
			}


			//  We modify the display name if our new value is set, different than our old one, and
			//  this user service supports it
			//
			if(!(lFullName.equals("")) && !(lFullName.equals(lUser.getDisplayName())) &&
			   PrincipalManager.isSetDisplayNameEnabled())
			{
				lUser.setDisplayName(lFullName);
			}


			// modifies email address if PrincipalManager supports it and the address is different
			//
			if(PrincipalManager.isSetEmailEnabled())
			{
				try
				{
					lEmail = EmailUtil.asciifyEmailAddress(lEmail);
				}
				catch(Exception l_e)
				{
					throw new AdminInputException("AdminReqHandler:1784",
												  "USER_EMAIL_ASCII_ONLY",
												  p_context);
				}
				// Unlike the other fields, a blank email is not skipped: whatever
				// asciifyEmailAddress returns is stored when it differs from the current address.
				if(!(lEmail.equals(lUser.getEmailAddress())) && PrincipalManager.isSetEmailEnabled())
				{
					lUser.setEmailAddress(lEmail);
				}
			}

			// do user admin settings for webui compatable user model
			//
			if(PrincipalManager.isWebUICompatibleUser())
			{
				if(!(lLanguage.equals("")) && !(lLanguage.equals(lUser.getLanguageCode())))
				{
					lUser.setUserLanguageCode(lLanguage, p_context);
				}
				if(!(lTimezone.equals("")) && !(lTimezone.equals(lUser.getTimezoneCode())))
				{
					lUser.setUserTimezoneCode(lTimezone, p_context);
				}
				// -1 is the value when "dateformat" is absent, and it means the format stays
				// unchanged.
				if((lDateFormat != -1) && (lDateFormat != lUser.getDateFormatCode()))
				{
					lUser.setUserDateTimeFormat(lDateFormat);
				}
			}

			// builds return information
			//
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT",
																 new String[]{lUser.getID(), lUser.getLocation()});
		}
		catch(NumberFormatException l_nfe)
		{
			throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context);
		}
		catch(AdminInputException l_aie)
		{
			throw l_aie;
		}
		catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("AdminReqHandler:1220", l_xe, p_context);
			}
		}

		if(XSSLog.m_bAdminTrace)
		{
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1170 modifyUser", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
	}

	/* changes the user name and, based on user input, the user's home directory.
	 */
	public boolean modifyUserName(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
		throws StorageServerException, AdminInputException
	{
		String lPrincipalID = ServletUtil.getStringParameter(p_req, "name", "");
		String lNewUserName = ServletUtil.getStringParameter(p_req, "newusername", "");
		// Only the new home directory name is decoded with httpSafe2String; the other parameters
		// are used as sent.
		String lNewHomeDirName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""));
		String lNewHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
		boolean lCreateNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
		boolean lMoveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
		boolean lDeleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
		boolean lForce = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

		// gets user as specified from parameter
		//
		if(lPrincipalID.equals(""))
		{
			throw new StorageServerException("AdminReqHandler:1773 - Must have principalID parameter", p_context);
		}
		boolean lResult = true;

		UserBase lUser = null;
		String lUserVServerName = "";
		try
		{
			lUser = PrincipalManager.findUser(lPrincipalID);
			if(lUser == null)
			{
				throw new WFSSecurityException("AdminReqHandler:1781 - Invalid user principalID: " + lPrincipalID);
			}
			// grab the virtual server data
			//
			lUserVServerName = lUser.getLocation();
			VirtualServer lUserVServer = VirtualServer.find(lUserVServerName);
			if(lUserVServer == null)
			{
				throw new StorageServerException("AdminReqHandler:1787 - Invalid user virtual server: " + lUserVServerName,
												 p_context);
			}

			// modifies the user name if the new user name is set and differs from the current user name
			//
			if(!(lNewUserName.equals(lUser.getID())) && !lNewUserName.equals(""))
			{
				UserBase lExistingUser = PrincipalManager.findUser(lNewUserName, lUserVServerName);
				if(lExistingUser != null)
				{
					if(XSSLog.m_bInfo)
					{
						// We have to check this, since this method can be called even when not logging at
						// the Info level
						XSSLog.log(XSSLog.ADMIN_INFO, "AdminReqHandler:1795",
								   "Username '" + lNewUserName + "' on location '" + lUserVServerName +
								   "' already exists.");
					}
					throw new AdminInputException("AdminReqHandler:1853", "USER_NAME_ALREADY_EXISTS_FORMAT",
												  new String[]{lNewUserName}, p_context);
				}

				// If mod username not a feature supported by this user model, this operation is not
				// allowed and will throw;
				//
				if(!PrincipalManager.isSetUserIDEnabled())
				{
					throw new StorageServerException(
						"AdminReqHandler:1805 - Trying to modify username when not support by user model",
						p_context);
				}
				lUser.setID(lNewUserName);
			}

			// The home directory step runs whether or not the name changed, and its result becomes
			// the return value.
			lResult = internalModifyUserHomeDir(p_req, p_res, lNewHomeDirName, lNewHomeVServerName, lCreateNewHome,
												lMoveContent, lDeleteOldHome, lForce, lUser, p_context);
		}
		catch(AdminInputException l_aie)
		{
			// Any failure sets m_returnStatus to false before propagating.
			m_returnStatus = false;
			throw l_aie;
		}
		catch(BridelinException l_xe)
		{
			m_returnStatus = false;
			if(l_xe instanceof InvalidIDException)
			{
				throw new AdminInputException("AdminReqHandler:2081", "ERROR_INVALID_USERID", p_context);
			}

			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			else
			{
				throw new StorageServerException("AdminReqHandler:1820", l_xe, p_context);
			}
		}

		if(XSSLog.m_bAdminTrace)
		{
			XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1825 modifyUserName", m_returnMsg,
					   "By " + p_req.getRemoteAddr());
		}
		return lResult;
	}



    
    ////////////////////
    // FIELDS
    ////////////////////

    // this string collects the success or error messages as the admin request handler progresses
    
    
    /**
     * This method only collects parameter data from p_req; internalModifyUserHomeDir() is called to perform the actual work
     * 
     * @param   p_req   the request
     * @param   p_res   the response
     * @throws  AdminInputException
     * @throws  StorageServerException
     */
    public boolean modifyUserHomeDir(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
        throws StorageServerException, AdminInputException
    {
        String l_newHomeDirName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""));
        String l_newHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");            
        boolean l_createNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
        boolean l_moveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
        boolean l_deleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1845 modifyUserHomeDir", m_returnMsg, "By " + p_req.getRemoteAddr());
        return internalModifyUserHomeDir(p_req, p_res, l_newHomeDirName,
                                         l_newHomeVServerName, 
                                         l_createNewHome, l_moveContent, 
                                         l_deleteOldHome, l_force, null, p_context);
    }
    
    /**
     * Deletes the user named by the request.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     */
    public void deleteUser(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        try
        {
            UserBase l_user = PrincipalManager.findUser(l_name);
            String l_id = l_user.getID();
            String l_location = l_user.getLocation();
            PrincipalManager.deleteUser(l_user);
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERDELETE_SUCCESS_FORMAT", new String[]{l_id, l_location});
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:34", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1180 deleteUser", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Creates a global group and adds the selected users to it.
     * The request carries numbered username and uservserver parameters; the non-empty ones are collected here.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     * @throws  AdminInputException
     */

    public void addGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupLocation = ServletUtil.getStringParameter(p_req, "vserver", null);
        String l_description = ServletUtil.getStringParameter(p_req, "description", "");
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 5);
        if (l_name.equals(""))
            throw new AdminInputException("AdminReqHandler:1941", "GROUP_CREATE_NAME_EMPTY", p_context);
        Collection l_users = new LinkedList();
        Collection l_invalidUsernames = new LinkedList();
        boolean l_invalidUserFound = false;
        GlobalGroup l_group = null;
        try
        {
            for (int i=0; i<l_numusers;++i)
            {
                String l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, "");
                if (!l_username.equals("")) // check when the block is empty or not
                {
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if (l_tempUser != null)
                        l_users.add(l_tempUser);
                    else
                    {
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            throw new StorageServerException("AdminReqHandler:2188 - " + l_xe.getMessage(), l_xe, p_context);
        }
        if (l_invalidUserFound)
        {
            //reset the target of the forwarding
            overrideTarget("creategroup.jsp");
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                 "ADMINREQHANDLER_GLOBALGROUPADD_INVALIDUSERS");
            Iterator l_it = l_invalidUsernames.iterator();
            while (l_it.hasNext())
                m_returnMsg = m_returnMsg + ServletUtil.string2HttpSafe((String)l_it.next()) + " ";
        }
        else //do the creation
        {
            try
            {
                l_group = PrincipalManager.createGlobalGroup(l_name, l_groupLocation, l_description, PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
            }catch(DuplicatePrincipalException l_dgme){
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_GROUP_ALREADY_EXISTS_FORMAT",
                                              new String[]{l_name, l_groupLocation}, p_context);
            }catch(BridelinException l_xe){
                if (l_xe instanceof StorageServerException)
                    throw (StorageServerException)l_xe;
                throw new StorageServerException("AdminReqHandler:2213 - " + l_xe.getMessage(), l_xe, p_context);
            }
            try
            {
                p_req.setAttribute("principalid", l_group.getPrincipalID());
                Iterator l_it = l_users.iterator();
                while (l_it.hasNext())
                {
                    UserBase l_currentUser = (UserBase)l_it.next();
                    l_group.addMember(l_currentUser);
                }
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                     "ADMINREQHANDLER_GLOBALGROUPADD_SUCCESS_FORMAT",
                                                                     new String[]{l_group.getID(), l_group.getLocation()});
            }catch(DuplicatePrincipalException l_dgme){
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
            }catch(BridelinException l_xe){
                if (l_xe instanceof StorageServerException)
                    throw (StorageServerException)l_xe;
                throw new StorageServerException("AdminReqHandler:2235 - "+ l_xe.getMessage(), l_xe, p_context);
            }
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:2240 addGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Deletes the global group named by the request.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     */
    public void deleteGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        try
        {
            GlobalGroup l_group = PrincipalManager.findGlobalGroup(l_groupID);
            String l_id = l_group.getID();
            String l_location = l_group.getLocation();
            PrincipalManager.deleteGlobalGroup(l_group);
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                 "ADMINREQHANDLER_GLOBALGROUPDELETE_SUCCESS_FORMAT",
                                                                 new String[]{l_id, l_location});
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1597", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1601 deleteGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Resets which file the request is forwarded to.
     * @param p_newTarget   The path of the new file that you want the request to be forwarded to
     */
    public void overrideTarget(String p_newTarget)
    {
        m_overriddenTarget = p_newTarget;
    }

    /**
     * Changes the description of a global group when it differs from the existing one.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     */
    public void modifyGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        ServletUtil.getStringParameter(p_req, "name", "");
        String l_existingDescription = ServletUtil.getStringParameter(p_req, "description", "");
        String l_newDescription = ServletUtil.getStringParameter(p_req, "newdescription", "");
        GlobalGroup l_group = null;
        try
        {
            l_group = PrincipalManager.findGlobalGroup(l_groupID);
            if( (l_existingDescription.equals(l_newDescription) == false) && (l_group != null) )
            {
                l_group.setDescription(l_newDescription);
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                     "ADMINREQHANDLER_GLOBALGROUP_DESCRIPTIONCHANGED");
            }
        }
        catch(BridelinException l_xe)
        {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1630", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1635 modifyGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }
    
    /**
     * Adds the users named by the request to a global group.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     * @throws  AdminInputException
     */
    public void addUsersToGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 3);
        try
        {
            Collection l_users = new LinkedList();
            String l_username;
            String l_userLocation;
            Collection l_invalidUsernames = new LinkedList();
            boolean l_invalidUserFound = false;
            for (int i=0; i<l_numusers; ++i)
            {
                l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                if (!l_username.equals(""))
                {
                    l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, null);
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if (l_tempUser != null)
                        l_users.add(l_tempUser);
                    else
                    {
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
            if (l_invalidUserFound)
            {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                     "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDUSERS");
                Iterator l_it = l_invalidUsernames.iterator();
                while (l_it.hasNext())
                    m_returnMsg = m_returnMsg + ServletUtil.string2HttpSafe((String)l_it.next()) + " ";
            }
            else
            {
                if(l_users.size() != 0)
                {
                    GlobalGroup l_group = PrincipalManager.findGlobalGroup(l_groupID);
                    if (l_group != null)
                    {
                        Iterator l_it = l_users.iterator();
                        while(l_it.hasNext())
                        {
                            UserBase l_currentUser = (UserBase)l_it.next();
                            l_group.addMember(l_currentUser);
                        }
                        m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                             "ADMINREQHANDLER_GLOBALGROUPMODIFY_ADDUSERS_FORMAT",
                                                                             l_group.getID());
                    }
                    else
                        m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                             "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                                             ServletUtil.string2HttpSafe(l_name));
                }
            }
        }
        catch (DuplicatePrincipalException l_dgme)
        {
            throw new AdminInputException("AdminReqHandler:2135", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof AdminInputException)
                throw (AdminInputException)l_xe;
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            throw new StorageServerException("AdminReqHandler:1704", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1708 addUsersToGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Removes the users whose checkboxes are checked from a global group.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     * @throws  AdminInputException
     */
    public void removeUsersFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        UserBase  l_currentUser;
        String    l_groupName;
        String    l_groupID        = "";
        String    l_username       = "";
        String    l_userLocation   = "";
        int       numChecked       = 0;
        String[]  l_checkedBoxes   = null;
        l_groupName = ServletUtil.getStringParameter(p_req, "name", "");
        l_groupID   = ServletUtil.getStringParameter(p_req, "principalid", "");
        l_checkedBoxes = p_req.getParameterValues("usercheckbox");
        if (l_checkedBoxes != null)
        {
            numChecked = l_checkedBoxes.length;
            int checkedBoxNumber;
            try
            {
                GlobalGroup l_group = PrincipalManager.findGlobalGroup(l_groupID);
                if (l_group == null)
                    throw new StorageServerException("AdminReqHandler:2276 - Group " + l_groupName + " doesn't exist.", p_context);
                for (int i = 0; i < numChecked; ++i)
                {
                    checkedBoxNumber = Integer.parseInt(l_checkedBoxes[i]);
                    l_username = ServletUtil.getStringParameter(p_req, "username" + checkedBoxNumber, "");
                    l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + checkedBoxNumber, "");
                    l_currentUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if (l_currentUser != null)
                        l_group.removeMember(l_currentUser.getPrincipalID());
                }
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                     "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSERS_FORMAT",
                                                                     l_group.getID());
            }
            catch(BridelinException l_xe)
            {
                if(l_xe instanceof StorageServerException)
                    throw (StorageServerException)l_xe;
                throw new StorageServerException("AdminReqHandler:2188", l_xe, p_context);
            }
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1761 removeUsersFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }
    
    /**
     * Removes a single user, given by username and user location, from a global group.
     * m_returnMsg is set to the result message.
     * 
     * @param   p_req   the request
     * @throws  StorageServerException
     * @throws  AdminInputException
     */
    public void removeSingleUserFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException
    {
        String l_groupName  = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupID    = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_username = ServletUtil.getStringParameter(p_req, "username", null);
        String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver", null);
        try
        {
            UserBase l_user = PrincipalManager.findUser(l_username, l_userLocation);
            if (l_user != null)
            {
                GlobalGroup l_group = PrincipalManager.findGlobalGroup(l_groupID);
                if (l_group != null)
                {
                    l_group.removeMember(l_user.getPrincipalID());
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                         "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSER_FORMAT",
                                                                         l_username);
                }
                else
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                                         "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                                         ServletUtil.string2HttpSafe(l_groupName));
            }
        }
        catch(BridelinException l_xe)
        {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException)l_xe;
            throw new StorageServerException("AdminReqHandler:2221", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:1800 removeSingleUserFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }


    /**
     * Modifies the parameters of the default server group and the global parameters
     */
    public void modifyParameters(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context) throws StorageServerException, AdminInputException {
        //get a list of all the parameters that are coming back.  all of the parameters that we are looking
        //for start with "Bridelin."
        Enumeration l_newParams = p_req.getParameterNames();

        //see if the user asked for the "default" server group, this is the only one they can
        //access from the default group page
        String l_serverGroupName = ServletUtil.getStringParameter(p_req, "name", "");
        ServletUtil.getStringParameter(p_req, "target", "");
        // Only the "default" group is accepted here. Other groups go through modifySGParameters.
        if ( !l_serverGroupName.equals("default") )
{
		throw new StorageServerException("AdminReqHandler:2238 - This function only handles 'default' parameters", p_context);
		}

        ServerGroup l_thisSG = null;
        boolean l_changeFlag = false;
        boolean l_invalidFlag = false;
        try {
            l_thisSG = ServerGroup.find(l_serverGroupName, p_context);
        } catch (BridelinException l_xe) {
            // StorageServerException passes through unchanged. Any other BridelinException is
            // wrapped so callers only see the declared exception types.
            if ( l_xe instanceof StorageServerException )
                throw (StorageServerException)l_xe;

            //otherwise, mask the exception and move on
            throw new StorageServerException("AdminReqHandler:1301", l_xe, p_context);
        }

        //loop through all the parameters
        while ( l_newParams.hasMoreElements() ) {
            String l_paramName = (String) l_newParams.nextElement();
            try {
                //is this a standard parameter?
                if ( l_paramName.startsWith("Bridelin.") ) {
                    //find out Parameter Index of this parameter
                    int l_paramIndex = ParameterData.getParameterIndex(l_paramName);
                    //find out if this is a global or server group parameter
                    boolean l_isGlobal = ParameterData.isGlobalParameter( l_paramIndex );

                    Parameter l_param;
                    if ( l_isGlobal )
                        l_param = Parameters.getGlobalParameter(l_paramIndex);
                    else
                        l_param = l_thisSG.getServerGroupParameter(l_paramIndex);

                    String l_newParamValue = ServletUtil.getStringParameter(p_req, l_paramName, "");
                    String l_oldParamValue = l_param.getValue();

                    //if this is the Multiple User Search, special case for the main parameter
                    //- forms send this with the parameter name of "SEARCH_SCOPE"
                    if ( l_param.getName().equals("Bridelin.Security.MultipleUserLocationSearch") ) {
                        // The value under the parameter's own name wins. "SEARCH_SCOPE" is read
                        // only when that value is missing or empty.
                        if ( l_newParamValue == null || l_newParamValue.equals("") ) {
                            l_newParamValue = ServletUtil.getStringParameter(p_req, "SEARCH_SCOPE", "");
                        }
                    }

                    if ( l_param.getName().equals("Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds") ) {
                        l_newParamValue = determineSubscriptionsDefaultExpiration(p_req, l_newParamValue);
                        //an empty value signals a problem with data entry
                        if ( l_newParamValue.equals("") ) {
                            l_invalidFlag = true;
                            // An entry the subscription expiration step cannot turn into a value
                            // skips this parameter only. It is not stored, it does not set the
                            // change flag, and the remaining request parameters are still
                            // processed.
                            continue;
                        }
                    }

                    if ( l_param.getName().equals("Bridelin.StorageServer.NotificationMinimumDelaySeconds") ) {
                        //user enters minutes, we store seconds
                        try {
                             // The form field is in minutes and the stored value is in seconds, so
                             // "5" becomes "300". A non-numeric entry is reported as an input
                             // error.
                             l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue)*60);
                        } catch(NumberFormatException l_nfe) {
                            throw new AdminInputException("AdminReqHandler:2664", "ADMINREQHANDLER_SUBSCRIPTIONS_DELAY_NOT_NUMBER", p_context);
                        }
                    }

                    if ( l_param.getName().equals("Bridelin.Security.NewUserIntervalBandwidthQuotaBytes") ) {
                        try {
                            double l_MBsOfMaxSpace = Double.parseDouble(l_newParamValue);

                            // Convert MB into bytes (multiply by 2 to the 20th)
                            l_newParamValue = Long.toString((long)(l_MBsOfMaxSpace * 1048576));
                        } catch(NumberFormatException l_nfe) {
                            throw new AdminInputException("AdminReqHandler:2853", "ADMINREQHANDLER_DEFAULT_BANDWIDTH_QUOTA_NOT_NUMBER", p_context);
                        }
                    }

                    //have they changed the value?
                    if ( !l_newParamValue.equals(l_oldParamValue) ) {
                        //reset the LDAP user implementation if the old LDAP type was 0
                        if ( l_param.getName().equals("Bridelin.Ldap.Type") && Integer.parseInt(l_param.getValue()) == Parameters.LDAP_TYPE_UNDEFINED)
                            setLdapUserImpl(p_context);

                        if ( l_param.getName().equals(SESSIONLIFECYCLE) ) {
                            clearSessionTable(p_context);
                        }

                        if ( l_param.getName().equals(USERLIFECYCLE) ||
                             l_param.getName().equals(SESSIONLIFECYCLE) ) {
                            if ( !isLifecycleClassValid(l_param.getName(), l_newParamValue, p_context) ) {
                                throw new AdminInputException("AdminReqHandler:2297", "ADMINREQHANDLER_PARAMETERS_LIFECYCLE_INVALID", new String[]{l_param.getName()}, p_context);
                            }
                        }
                        l_param.setParameterValue(l_newParamValue, p_context);
                    }
                    // This is reached for every recognised "Bridelin." parameter, whether or not its
                    // value differed from the stored one.
                    l_changeFlag = true;
                } //done w/regular parameters



                //if this is a custom log class, handle it
                else if ( l_paramName.startsWith("CustomLogName.") ) {
                    //get the custom log class name
                    String l_customLogClass = l_paramName.substring("CustomLogName.".length());
                    String l_value = ServletUtil.getStringParameter(p_req, l_paramName, "");
                    boolean l_booleanValue = false;
                    if (l_value.equals("true"))
                        l_booleanValue = true;

                    if(CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_customLogClass, l_booleanValue))
                        l_changeFlag = true;

                }
            } catch (BridelinException l_xe) {
                // An input error or storage error stops the whole loop. Parameters handled earlier
                // in this request have already been set and stay set. Any other BridelinException is
                // wrapped before it is thrown.
                if ( l_xe instanceof AdminInputException )
                    throw (AdminInputException)l_xe;
                if ( l_xe instanceof StorageServerException )
                    throw (StorageServerException)l_xe;

                //otherwise, mask the exception and move on
                throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
            }

        }



        //if there are any invalid fields, send them a message
        m_returnMsg = "";
        if ( l_invalidFlag ) {
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_INVALIDENTRIES");
            m_returnMsg += "  ";
        }
        if ( l_changeFlag ) {
            m_returnStatus = true;

            //they might have gotten here from the "default server group" page
            if ( ServletUtil.getStringParameter(p_req, "target", "").equals("defaultservergroup.jsp") ) {
                m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_DEFAULTSUCCESS");

                //see if there are other server groups to propagate changes to
                try {
                    ServerGroup[] l_serverGroups =  ServerGroup.getAllServerGroups(p_context);
                    // More than one group means groups other than "default" exist that may also
                    // need the change.
                    if(l_serverGroups.length > 1)
                        m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_MAYBEOTHERSGSUCCESS");
                } catch (BridelinException l_xe) {
                    if ( l_xe instanceof StorageServerException )
                        throw (StorageServerException)l_xe;

                    //otherwise, mask the exception and move on
                    throw new StorageServerException("AdminReqHandler:1356", l_xe, p_context);
                }
            }

            else
                m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_GLOBALSUCCESS");

        } else {
            m_returnStatus = false;
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:2104 modifyParameters",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
}



    /**
      * This method modifies the path to the storage location.
      */
    public void modifyStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation1", "");
        String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation1", "");
        String l_storageName = ServletUtil.getStringParameter(p_req, "storageName", "");

        //find the external storage location and modify it
        try {

                StorageLocation l_sl = StorageLocation.find(l_storageName, p_context);
                // A missing location or a database location is rejected before the cast below, so
                // only external locations reach the path setters.
                if(l_sl == null || l_sl instanceof DatabaseStorageLocation) {
                    throw new StorageServerException("AdminReqHandler:12033", p_context);
                }
                ExternalStorageLocation l_esl = (ExternalStorageLocation) l_sl;
                l_esl.setUnixStorageLocation(l_unixStorageLocation, p_context);
                l_esl.setWindowsStorageLocation(l_windowsStorageLocation, p_context);


        } catch (BridelinException l_xe) {
            if ( l_xe instanceof StorageServerException )
                throw (StorageServerException)l_xe;
            if ( l_xe instanceof AdminInputException )
                throw (AdminInputException)l_xe;

            //otherwise, mask the exception and move on
            throw new StorageServerException("AdminReqHandler:1483", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGEMODIFY_SUCCESS");
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:1110 modifyStorageLocation",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
}


    public void modifySGParameters(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context) throws StorageServerException, AdminInputException {
        ServerGroup l_thisSG = null;
        String l_serverGroupName = ServletUtil.getStringParameter(p_req, "name", "default");
        try {
            l_thisSG = ServerGroup.find(l_serverGroupName, p_context);
        } catch (BridelinException l_xe) {
            if ( l_xe instanceof StorageServerException )
                throw (StorageServerException)l_xe;

            //otherwise, mask the exception and move on
            throw new StorageServerException("AdminReqHandler:1405", l_xe, p_context);
        }

        //see what can be modified for this group
        Vector l_SGParams = getServerGroupParameterNames();
        // Each name is routed by prefix. Custom log names go to the custom log handler, and every
        // other name is treated as a regular server group parameter.
        boolean l_changeFlag = false;
        for ( int i = 0;i < l_SGParams.size();i++ ) {
            String l_paramName = (String)l_SGParams.get(i);
            if ( l_paramName.startsWith("CustomLogName.") ) {
                if ( handleCustomLogClassParameter(p_context, p_req, l_thisSG, l_paramName) ) {
                    l_changeFlag = true;
                }
            }
            else {
                if ( handleRegularSGParam(p_context, p_req, l_thisSG, l_paramName) ) {
                    l_changeFlag = true;
                }
            }
        }

        // l_changeFlag is set when any parameter was changed. The text is
        // appended to any message already held by this handler.
        if ( l_changeFlag ) {
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_SGSUCCESS_FORMAT", l_serverGroupName);
        } else {
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:2183 modifySGParameters",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
}

    //show the target page with the common request parameters and the message
	protected static void doTarget(String p_target, HttpServletRequest p_req, HttpServletResponse p_res, String p_msg) {
           doTarget(p_target, p_req, p_res, p_msg, null);
        }

	// Allow additional parameters to be passed into the page
	protected static void doTarget(String p_target, HttpServletRequest p_req, HttpServletResponse p_res, String p_msg, HashMap p_parameters) {
		String l_target = ServletUtil.getStringParameter(p_req, "target", "index.html");
		// A non-null target passed by the caller overrides the "target" request parameter.
		if(p_target != null) {
			l_target = p_target;
		}
		String l_principalID = ServletUtil.getStringParameter(p_req, "principalid", "");
                // When the request has no "principalid" parameter, the request attribute of that
                // name is used instead.
                if ( l_principalID.equals("") )
                    l_principalID = (String) p_req.getAttribute("principalid");


		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_entry = ServletUtil.getStringParameter(p_req, "entry","");
		HashMap l_fullParameters = new HashMap();
		if (p_parameters != null) {
                   // Caller-supplied entries are copied first, so the five standard keys put below
                   // replace any caller entry with the same name.
                   l_fullParameters.putAll(p_parameters);
                }
		l_fullParameters.put("name",l_name);
		l_fullParameters.put("entry",l_entry);
		l_fullParameters.put("principalid", l_principalID);
		l_fullParameters.put("vserver", l_vServerName);
		l_fullParameters.put("msg", p_msg);

		InternalAdminUtil.showPage(p_res, l_fullParameters, l_target);
	}

    /**
      * This method changes the value of a server group parameter or a global parameter.
      * Compare with modifySGParameters, which changes the values of ALL the parameters
      * listed by server group.
      * It throws an AdminInputException if the parameter name is unknown.
      */
    public void modifySingleParameter(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
        String l_serverGroupName = ServletUtil.getStringParameter(p_req, "servergroup", "default");
        String l_paramName = ServletUtil.getStringParameter(p_req, "parametername", "");
        String l_paramValue = ServletUtil.getStringParameter(p_req, "parametervalue", null);

        //If the parameter name is null, only report that nothing was modified.
        if(l_paramName == null) {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }

        //Otherwise:
        else {
            l_paramName = l_paramName.trim();
            //If the parameter value is null, set it to "", and otherwise trim it.
            l_paramValue = (l_paramValue == null) ? "" : l_paramValue.trim();

            //Find the server group
            ServerGroup l_thisSG = null;
            try {
                l_thisSG = ServerGroup.find(l_serverGroupName, p_context);
            } catch(StorageServerException l_sse) {
                throw l_sse;
            } catch(BridelinException l_xe) {
                throw new StorageServerException("AdminReqHandler:1405", l_xe, p_context);
            }

            //Get the server group parameters so that you can check if the specified parameter name is there.
            Vector l_SGParams = getServerGroupParameterNames();

            Parameter l_param = null;
            int l_paramIndex = -1;
            try {
                //Get the parameter index or return an exception.
                l_paramIndex = ParameterData.getParameterIndex(l_paramName);
            } catch(InternalException l_ie) {
                // An unknown name is reported as an input error that carries the name, rather than
                // an internal failure.
                throw new AdminInputException("AdminReqHandler:2490", "BAD_PARAMETER_NAME", new String[]{l_paramName}, p_context);
            }
            try {
                //If this is a server group parameter, get it, otherwise get it as a global parameter.
                if(l_SGParams.contains(l_paramName)) {
                    l_param = l_thisSG.getServerGroupParameter(l_paramIndex);
                } else {
                    l_param = Parameters.getGlobalParameter(l_paramIndex);
                }
               //Set the parameter's new value (if it is invalid, we will get an
               //exception back and report it).
               l_param.setParameterValue(l_paramValue, p_context);
            } catch(StorageServerException l_sse) {
                throw l_sse;
            } catch(AdminInputException l_aie) {
                throw l_aie;
            } catch (BridelinException l_xe) {
                throw new StorageServerException("AdminReqHandler:2354", l_xe, p_context);
            }
        }
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:2356 modifySingleParameter",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
    }

    /**
     * read a quota value from request parameters
     * returns -1 if the request parameters specify an unlimited use of quota
     */
    public static long readQuotaFromRequest(HttpServletRequest req) throws Exception {
	long quota=-1L;
	String newQuotaParm = ServletUtil.getStringParameter(req, "quota", "");
	String newLimitedQuotaParm =
	    ServletUtil.getStringParameter(req, "use_quota", "unlimited");
        // Any value other than "unlimited" means a limit applies. When "use_quota" is absent, the
        // quota is unlimited.
        if(!newLimitedQuotaParm.equals("unlimited")) {
	    // The multiplication is done in long, so 5 gives 5242880 bytes. An empty or non-numeric
	    // "quota" makes parseInt throw, and a negative number is rejected just below.
	    quota = Integer.parseInt(newQuotaParm)*1024L*1024L;
	    if(quota<0) {
	        throw new Exception();
	    }
	}
	return quota;
    }

    /**
     * read a bandwidth quota value from request parameters
     * returns -1 if the request parameters specify an unlimited use of bandwidth
     */
    public static long readBandwidthFromRequest(HttpServletRequest req) throws Exception {
	long bandwidth=-1L;
	String newBandwidthParm = ServletUtil.getStringParameter(req, "bandwidth", "");
	String newLimitedBandwidthParm =
	    ServletUtil.getStringParameter(req, "use_bandwidth", "unlimited");
        if(!newLimitedBandwidthParm.equals("unlimited")) {

                // The level check comes first, so the message string is built only when file-system entry trace
                // logging is on.
                if ( XSSLog.isEnabled(XSSLog.FILE_SYS_ENTRY_TRACE) ) {
                            XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "AdminReqHandler:2992", "The bandwidth param's value is '" + newBandwidthParm + "'");
                }

	    // Same conversion as the quota: 2 gives 2097152 bytes. Negative input throws.
	    bandwidth = Integer.parseInt(newBandwidthParm)*1024L*1024L;
	    if(bandwidth<0) {
	        throw new Exception();
	    }
	}
	return bandwidth;
    }



    /**
     * Creates a new SMB share and commits the Context.
     * p_req     - the request object
     * p_context - the Context object
     *
     * This method uses the following request parameters:
     * name      - the virtual server this share is being added to
     * sharename - the name of the share to add
     * dirname   - the "top" of the directory that will be shared
     * comment   - the (optional) short description for the share
     */

    public void addSMBShare(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        // The order of checks matters: ASCII share name, required fields, existing virtual server,
        // no slashes, existing folder, no duplicate share. Only then are the share added, the
        // context committed and the SMB server restarted.
        String l_shareName, l_dirName, l_vsName, l_comment;
        try {
            l_shareName = ServletUtil.getASCIIStringParameter(p_req, "sharename", "");
        } catch(ServletParameterFormatException l_spfe) {
            throw new AdminInputException("AdminReqHandler:2944", "SMB_SHARE_NAME_NOT_ASCII", l_spfe, p_context);
        }

        l_dirName = ServletUtil.getStringParameter(p_req, "dirname", "");
        l_vsName = ServletUtil.getStringParameter(p_req, "name", "");
        l_comment = ServletUtil.getStringParameter(p_req, "comment", "");

        //The share, VS and folder names cannot be empty.
        if(l_shareName.length() == 0 || l_dirName.length() == 0 || l_vsName.length() == 0) {
            // Only the first missing field is reported, checked in the order share name, folder,
            // virtual server.
            throw new AdminInputException("AdminReqHandler:2542", (l_shareName.length() == 0) ? "SMB_NEED_SHARENAME" : ((l_dirName.length() == 0) ? "SMB_NEED_DIR" : "SMB_NEED_VS"), p_context);
        }

        //Get the VS and check that it exists.
        VirtualServer l_vs = VirtualServer.find(l_vsName);
        // The found virtual server must have exactly the requested name. A server returned under a
        // different name is treated as not found.
        if(l_vs == null || !l_vs.getName().equals(l_vsName)) {
            throw new AdminInputException("AdminReqHandler:2547", "SMB_NO_VS", p_context);
        }

        //No slashes.
        if(l_shareName.indexOf('/') > -1 || l_shareName.indexOf('\\') > -1) {
            throw new AdminInputException("AdminReqHandler:2822", "SMB_NO_SLASHES", p_context);
        }

        //Prepend a slash to the name of the directory if it does not already have one.
        if(!l_dirName.startsWith("/")) {
            l_dirName = "/" + l_dirName;
        }

        //Normalize l_dirName so it does not have a slash at the end of it.
        if(!l_dirName.equals("/") && l_dirName.endsWith("/")) {
            l_dirName = l_dirName.substring(0, l_dirName.length() - 1);
        }

        //Check that l_dirName actually corresponds to a directory in this VS.
        FileSystemEntry l_fs = null;
        try {
            l_fs = FileSystem.findEntry(l_vs, l_dirName, false, p_context);
        } catch(BridelinException l_xe) {
            throw new StorageServerException("AdminReqHandler:2408", l_xe, p_context);
        }
        if(l_fs == null) {
            throw new AdminInputException("AdminReqHandler:2517", "SMB_NO_DIR", p_context);
        }

        //Add the share to the VS.
        try {
            //Check that the share doesn't already exist.
            if(SMBShare.findShare(p_context, l_shareName, l_vs) != null) {
                // The share name is upper-cased in this message.
                throw new AdminInputException("AdminReqHandler:2523", "SMB_SHARE_ALREADY_EXISTS_FORMAT", new String[] {l_shareName.toUpperCase(), l_vs.getName()}, p_context);
            }
            SMBShare.addShare(p_context, l_shareName, l_vs, l_dirName, l_comment);
        } catch(BridelinException l_xe) {
            if(l_xe instanceof AdminInputException) {
                throw (AdminInputException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:2430", l_xe, p_context);
        }

        //Commit the Context.
        try {
            // Commit comes before the restart. A commit failure throws, and the SMB server is then
            // not restarted.
            p_context.commitContext();
        } catch(BridelinException l_xe) {
            throw new StorageServerException("AdminReqHandler:2438", l_xe, p_context);
        }
        //Restart the SMB server so that the share goes live in the running server.
        SMBBridelinServer.getInstance().restart();

        //Success!
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "SMB_NEW_SHARE_SUCCESS_FORMAT", l_shareName);
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:2412",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
        return;
    }

    /**
     * Removes a SMB share and commits the Context.
     * p_req     - the request object
     * p_context - the Context object
     *
     * This method uses the following request parameters:
     * name      - name of the virtual server from which to remove the share
     * sharename - the name of the share to remove
     */

    public void deleteSMBShare(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_shareName, l_vsName;
        l_shareName = ServletUtil.getStringParameter(p_req, "sharename", "");
        l_vsName = ServletUtil.getStringParameter(p_req, "name", "");

        //The share and VS names cannot be empty.
        if(l_shareName.length() == 0 || l_vsName.length() == 0) {
            // When both names are missing, only the missing share name is reported.
            throw new AdminInputException("AdminReqHandler:2553", (l_shareName.length() == 0) ? "SMB_NEED_SHARENAME" : "SMB_NEED_VS", p_context);
        }

        //Get the VS and check that it exists.
        VirtualServer l_vs = VirtualServer.find(l_vsName);
        // As when adding, the found virtual server's name must match the requested one exactly.
        if(l_vs == null || !l_vs.getName().equals(l_vsName)) {
            throw new AdminInputException("AdminReqHandler:2559", "SMB_NO_VS", p_context);
        }

        //Delete the share in the VS.
        try {
            //Check that the share exists.
            SMBShare l_share = SMBShare.findShare(p_context, l_shareName, l_vs);
            if(l_share == null) {
                // Deleting a share that does not exist is an input error, not a silent success.
                throw new AdminInputException("AdminReqHandler:2566", "SMB_NOT_EXISTS_FORMAT", new String[] {l_shareName.toUpperCase(), l_vs.getName()}, p_context);
            }
            l_share.delete(p_context);
        } catch(BridelinException l_xe) {
            if(l_xe instanceof AdminInputException) {
                throw (AdminInputException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:2467", l_xe, p_context);
        }

        //Commit the Context.
        try {
            p_context.commitContext();
        } catch(BridelinException l_xe) {
            throw new StorageServerException("AdminReqHandler:2438", l_xe, p_context);
        }
        //Restart the SMB server so that the share goes down in the running server.
        SMBBridelinServer.getInstance().restart();

        //Success!
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "SMB_DELETE_SHARE_SUCCESS_FORMAT", l_shareName);
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE,"AdminReqHandler:2412",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
        return;
    }



	/**
	 * These class names are written into the global parameters by setLdapUserImpl.
	 */
	private static String DIRSVC_PRINCIPALMANAGER="com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
	private static String DIRSVC_SESSIONMANAGER="com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";

	/**
	 * This holds the success message of the last completed request on this handler instance. It
	 * starts out empty.
	 */

	private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        // The entry is cast to FileSystemFile, so this action must only be given file entries.
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(true);
        }
    };
    private static RecursiveDirectoryTraversal.EntryAction SET_VERSIONING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            ((FileSystemFile) p_entry).setFileRevisionable(false);
        }
    };

    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_TRUE = new RecursiveDirectoryTraversal.EntryAction()
    {
        // The entry is cast to FileSystemFile, so this action must only be given file entries.
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            //Force access logging on.
            ((FileSystemFile) p_entry).setFileLogging(true);
        }
    };
    private static RecursiveDirectoryTraversal.EntryAction SET_ACCESS_LOGGING_FALSE = new RecursiveDirectoryTraversal.EntryAction()
    {
        public void performAction(FileSystemEntry p_entry)
            throws BridelinException
        {
            //Turn off access logging.
            ((FileSystemFile) p_entry).setFileLogging(false);
        }
    };

 

	
	/** used to modify a SMB share */
	public void modifySMBShare(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException
		{
		String l_shareName = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vsName = ServletUtil.getStringParameter(p_req, "vserver", "");		
		String l_dirName = ServletUtil.getStringParameter(p_req, "dirname", "");
		String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");
		
		if (l_shareName.length() == 0 || l_vsName.length() == 0 || l_dirName.length() == 0)
		    {
		    // The message is chosen in a fixed order, share name first, then directory, then
		    // virtual server, even though the condition tests the virtual server before the
		    // directory. With all three empty, the user sees SMB_NEED_SHARENAME.
		    throw new AdminInputException("AdminReqHandler:2639", ((l_shareName.length() == 0) ?
		    "SMB_NEED_SHARENAME" : (l_dirName.length() == 0) ? "SMB_NEED_DIR" : "SMB_NEED_VS"), p_context);
	    	}
		
		
		//validate the virtual server name.
		VirtualServer l_vs = VirtualServer.find(l_vsName);
		// The lookup result must also carry exactly the requested name. A match under any other
		// name is rejected as SMB_NO_VS.
		if(l_vs == null || l_vs.getName().equals(l_vsName) == false)
			{
			throw new AdminInputException("AdminReqHandler:2644", "SMB_NO_VS", p_context);
			}
			
			
		//make sure the name for the new directory in the server is properly formatted.
		if (l_dirName.startsWith("/") == false) l_dirName = "/"+l_dirName;
		// Paths are normalised to a leading slash and no trailing slash, so "docs/" becomes
		// "/docs". This is the form both the lookup and the stored share use.
		if(l_dirName.endsWith("/") == true) l_dirName = l_dirName.substring(0, l_dirName.length()-1);
		
		//verify that the directory that this share points to exists
		FileSystemEntry l_fs=null;
		try{l_fs = FileSystem.findEntry(l_vs, l_dirName, false, p_context);}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2502", l_xe, p_context);}
		if(l_fs == null)
			{
			throw new AdminInputException("AdminReqHandler:2616", "SMB_NO_DIR", p_context);
			}
			
		// create the new share.
		try
			{
			SMBShare l_share = SMBShare.findShare(p_context, l_shareName, l_vs);
			// A modify deletes any share with this name on this virtual server and adds it again.
			// When no share exists yet, this simply creates it.
			if(l_share != null)		//then delete the original one
				{
				l_share.delete(p_context);
				}
			SMBShare.addShare(p_context, l_shareName, l_vs, l_dirName, l_comment);
			}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2504", l_xe, p_context);}
		
		// The commit comes before the SMB server restart. If the commit fails, the exception skips
		// the restart, the success message and the log entry.
		try{p_context.commitContext();}
		catch(BridelinException l_xe)
			{ throw new StorageServerException("AdminReqHandler:2438", l_xe, p_context);}
			
		SMBBridelinServer.getInstance().restart();
		// m_returnMsg is set only when every step above has succeeded. A failed call leaves the
		// previous message in place.
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "SMB_MODIFY_SHARE_SUCCESS_FORMAT", l_shareName);
		if (XSSLog.m_bAdminTrace)
		    {
	        // The trace entry records the requester's remote address alongside the message.
	        XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:2412", m_returnMsg, "By "+((ServletRequest) p_req).getRemoteAddr());
		    }
		}
	
	public void modifySMBParams(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context)
	    throws StorageServerException, AdminInputException
	    {
	    // The generic server-group parameters are applied first. The bind-address reset below then
	    // overrides whatever they set.
	    modifySGParameters(p_req, p_servlet, p_context);
	    
	    //for resetting the bind address values.
	    String l_serverGroupName = ServletUtil.getStringParameter(p_req,
	        "name", "default");
	    
	    ServerGroup l_sg = null;
	    // A StorageServerException from the lookup is rethrown as is, and any other
	    // BridelinException is wrapped.
	    try{l_sg = ServerGroup.find(l_serverGroupName, p_context);}
	    catch(BridelinException l_xe) { throw (l_xe instanceof StorageServerException) ?
	    	(StorageServerException) l_xe : new StorageServerException("AdminReqHandler:1405", l_xe, p_context);}
    	
    	
	    String l_usedefault = ServletUtil.getStringParameter(p_req,
	        "usedefault", "");
	    // Only the exact value "true" resets the bind address, which it does by storing an empty
	    // value.
	    if (l_usedefault.equals("true"))
	    	{
		    try{
		    	Parameter l_bindAddressParm = l_sg.getServerGroupParameter(Parameters.SMB_BIND_ADDRESS);
		    	l_bindAddressParm.setParameterValue("", p_context);
			   }
	    	catch(BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:3071", l_xe, p_context); }
	    	}
	    }



	
	
	/**
	 * Both compute methods only queue actions on this single traversal. Nothing is written until
	 * traverse() runs, so the queuing calls must come first.
	 */
	private void overrideInitialDefaultSettings(HttpServletRequest p_req, FileSystemDirectory p_dir, Context p_context)
        throws BridelinException
        {
        RecursiveDirectoryTraversal l_traversal = new RecursiveDirectoryTraversal(p_dir, true, RecursiveDirectoryTraversal.DEPTH_0, RecursiveDirectoryTraversal.TRAVERSE_BY_PRELOAD);
        computeDefaultVersioning(l_traversal, p_req, (DirectoryEntry) p_dir, p_context);
        computeDefaultAccessLogging(l_traversal, p_req, (DirectoryEntry) p_dir, p_context);
        l_traversal.traverse();
        }
    

    
    
    
    private static void computeDefaultVersioning(RecursiveDirectoryTraversal p_propsTraversal,
        HttpServletRequest p_req,
        DirectoryEntry p_dir,
        Context p_context)
        throws BridelinException
        {
        Hashtable l_defaultVersioningParamToPropValueMap = new Hashtable();
        l_defaultVersioningParamToPropValueMap.put("ON", "true");
        l_defaultVersioningParamToPropValueMap.put("OFF", "false");

        String l_defaultVersioningParamValue = null;
        boolean l_defaultVersioningChange = false;

        Hashtable l_defaultVersioningWriteableParamToPropValueMap = new Hashtable();
        l_defaultVersioningWriteableParamToPropValueMap.put("Y", "true");
        l_defaultVersioningWriteableParamToPropValueMap.put("N", "false");
        
        String l_defaultVersioningWriteableParamValue = null;
        boolean l_defaultVersioningWriteableChange = false;

        boolean l_force = true;
        try
            {
            
            try
                {
                // The form's fallback is derived from the property default. A default of "true"
                // gives "ON", and anything else gives "OFF".
                l_defaultVersioningParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedversioning", 
                    ("true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()) ? "ON" : "OFF"),
                    l_defaultVersioningParamToPropValueMap,
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName(),
                    l_force);
                    l_defaultVersioningChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                // An unchanged value is not an error. It only means nothing is queued for this
                // property.
                l_defaultVersioningChange = false;
                }
		
            try
                {
                l_defaultVersioningWriteableParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedversioningwriteable", 
                    ("true".equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()) ? "Y" : "N"),
                    l_defaultVersioningWriteableParamToPropValueMap,
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
                    l_force);
                l_defaultVersioningWriteableChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultVersioningWriteableChange = false;
                }

            }
        catch(ModificationCollisionException l_mce) 
            {
            // A concurrent change to the directory's properties is reported to the user as an
            // input error, not a storage failure.
            throw new AdminInputException("AdminReqHandler:3430", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context);
            }

        ChangePropertiesEntryAction l_directoryEntryAction = null;
        // A change to either property sets both flags, so both blocks below run. They share the
        // one action created here, which stays null when neither property changed.
        if (l_defaultVersioningChange == true || l_defaultVersioningWriteableChange == true)
            {
            l_defaultVersioningChange = true;
            l_defaultVersioningWriteableChange = true;
            l_directoryEntryAction = new ChangePropertiesEntryAction();
            p_propsTraversal.addEntryAction(l_directoryEntryAction, RecursiveDirectoryTraversal.ACTS_ON_DIRECTORIES_ONLY);
            }

        if (l_defaultVersioningChange == true)
            {
            String l_defaultVersioningPropValue = (String)l_defaultVersioningParamToPropValueMap.get(l_defaultVersioningParamValue);
            // A value equal to the property default is removed rather than stored, so only
            // non-default values are stored explicitly. For example, with a default of "false",
            // choosing OFF maps to "false" and deletes the property.
            if (l_defaultVersioningPropValue.equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName()); 
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue);
                }

            boolean l_on = l_defaultVersioningPropValue.equals("true");

            // Besides the directory property, every file reached by the traversal has its
            // revisionable flag set to the new value.
            p_propsTraversal.addEntryAction(l_on ? SET_VERSIONING_TRUE : SET_VERSIONING_FALSE, 
             RecursiveDirectoryTraversal.ACTS_ON_FILES_ONLY);
            }

        if (l_defaultVersioningWriteableChange == true)
            {
            String l_defaultVersioningWriteablePropValue =
                (String)l_defaultVersioningWriteableParamToPropValueMap.get(l_defaultVersioningWriteableParamValue);
            
            if (l_defaultVersioningWriteablePropValue.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName());
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue);
                }
            }
        }
    




    private static void computeDefaultAccessLogging(RecursiveDirectoryTraversal p_propsTraversal,
        HttpServletRequest p_req,
        DirectoryEntry p_dir,
        Context p_context)
        throws BridelinException
        {
        /*
        This method validates the default access logging properties and then queues set operations
        for the children if needed.
        */
        
        
        Hashtable l_defaultAccessLoggingParamToPropValueMap = new Hashtable();
        l_defaultAccessLoggingParamToPropValueMap.put("ON", "true");
        l_defaultAccessLoggingParamToPropValueMap.put("OFF", "false");

        String l_defaultAccessLoggingParamValue = null;
        boolean l_defaultAccessLoggingChange = false;

        Hashtable l_defaultAccessLoggingWriteableParamToPropValueMap = new Hashtable();
        l_defaultAccessLoggingWriteableParamToPropValueMap.put("Y", "true");
        l_defaultAccessLoggingWriteableParamToPropValueMap.put("N", "false");
        
        String l_defaultAccessLoggingWriteableParamValue = null;
        boolean l_defaultAccessLoggingWriteableChange = false;

        boolean l_force = true;
        try
            {
            
            try
                {
                // The form's fallback is derived from the property default. A default of "true"
                // gives "ON", and anything else gives "OFF".
                l_defaultAccessLoggingParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedaccesslogging", 
                    ("true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()) ? "ON" : "OFF"),
                    l_defaultAccessLoggingParamToPropValueMap,
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(),
                    l_force);
                    l_defaultAccessLoggingChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultAccessLoggingChange = false;
                }



            try
                {
                
                l_defaultAccessLoggingWriteableParamValue = ServletUtil.computeParameterValue(p_req, p_dir, "forcedaccessloggingwriteable", 
                    ("true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()) ? "Y" : "N"),
                    l_defaultAccessLoggingWriteableParamToPropValueMap,
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),
                    l_force);
                l_defaultAccessLoggingWriteableChange = true;
                }
            catch(ParameterValueUnchangedException l_ignore)
                {
                l_defaultAccessLoggingWriteableChange = false;
                }

            }
        catch(ModificationCollisionException l_mce) 
            {
            throw new AdminInputException("AdminReqHandler:3534","FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context);
            }

        ChangePropertiesEntryAction l_directoryEntryAction = null;
        // A change to either property sets both flags, so both blocks below run. They share the
        // one action created here, which stays null when neither property changed.
        if (l_defaultAccessLoggingChange == true || l_defaultAccessLoggingWriteableChange == true)
            {
            l_defaultAccessLoggingChange = true;
            l_defaultAccessLoggingWriteableChange = true;
            l_directoryEntryAction = new ChangePropertiesEntryAction();
            p_propsTraversal.addEntryAction(l_directoryEntryAction, RecursiveDirectoryTraversal.ACTS_ON_DIRECTORIES_ONLY);
            }

        if (l_defaultAccessLoggingChange == true)
            {
            String l_defaultAccessLoggingPropValue = (String)l_defaultAccessLoggingParamToPropValueMap.get(l_defaultAccessLoggingParamValue);
            // A value equal to the property default is removed rather than stored, so only
            // non-default values are stored explicitly. For example, with a default of "false",
            // choosing OFF maps to "false" and deletes the property.
            if (l_defaultAccessLoggingPropValue.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()); 
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue);
                }

            boolean l_on = l_defaultAccessLoggingPropValue.equals("true");

            // Besides the directory property, every file reached by the traversal has its logging
            // flag set to the new value.
            p_propsTraversal.addEntryAction(l_on ? SET_ACCESS_LOGGING_TRUE : SET_ACCESS_LOGGING_FALSE, 
             RecursiveDirectoryTraversal.ACTS_ON_FILES_ONLY);
            }

        if (l_defaultAccessLoggingWriteableChange == true)
            {
            String l_defaultAccessLoggingWriteablePropValue =
                (String)l_defaultAccessLoggingWriteableParamToPropValueMap.get(l_defaultAccessLoggingWriteableParamValue);
            
            if (l_defaultAccessLoggingWriteablePropValue.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()))
                {
                l_directoryEntryAction.deleteProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), 
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName());
                }
            else
                {
                l_directoryEntryAction.setProperty(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue);
                }
            }
        }
    








	
	 //Set the storage filter of the document store.
	 //  1. if the class name is not empty, try to instantiate this class.
	 //  	  a. If it can't be instantiated, throw an AdminInputException
	 //        containing the name of the class.
	 //  	  b. else set the filter to the new instance.
	 //  2. Else clear the filter.
	 private void setDocStoreStorageFilter( DocumentStore p_docstore,  String p_newStorageFilterClassName, Context  p_context )
	     throws BridelinException
	 	{
	 	//get current filter name
	 	StorageFilter l_docstoreFilter = p_docstore.getStorageFilter();
	 	String l_filterName = "";
	 	if (l_docstoreFilter != null) l_filterName = l_docstoreFilter.getClass().getName();
	 	
	 	//only act when the filter class changes
	 	if (!p_newStorageFilterClassName.equals(l_filterName))
	 	    {
	 	    // The permission check applies only when the filter would actually change.
	 	    if (!p_docstore.canSetStorageFilter(p_context))
		 		{
		 		throw new AdminInputException("AdminReqHandler:1620","DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_EMPTY", p_context);
		 		}
		 	Class l_filterClass= null;
		 	StorageFilter l_newFilter = null;
	 	    if ( ! p_newStorageFilterClassName.equals("") )
	 	        {
	 	        try
	 	        	{	         
	 	        	// The class must be loadable and have a usable no-argument constructor, and
	 	        	// its instance must be a StorageFilter. Any failure, including the cast,
	 	        	// becomes an input error naming the class.
	 	        	l_filterClass = Class.forName(p_newStorageFilterClassName);
	 	        	l_newFilter = (StorageFilter)l_filterClass.newInstance();
	 	        	}
	 	        catch (Exception l_e)
	 	        	{                      
	 	        	throw new AdminInputException("AdminReqHandler:1615", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_VALID",
	 	        	    new String[]{p_newStorageFilterClassName}, p_context);       
	 	        	}     
	 	        }	    
	 	    // For an empty class name l_newFilter stays null, which clears the filter.
	 	    p_docstore.setStorageFilter(l_newFilter, p_context);
	 	    }
	   }


	/**
	 * Writes, for every server group, the comma-separated names of the document stores it manages,
	 * adding or removing p_docStore according to that group's checkbox. At least one group must be
	 * checked.
	 */
	private void setDocStoreManagement(DocumentStore p_docStore, HttpServletRequest p_req,
                                       Context p_context) throws BridelinException
	    {
	    // Look up each server group if the check box for that server group has
	    // been checked. If yes, then set this instance to be managed by that group.
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        boolean l_isAtLeastOneChecked = false; // Has one server group ever been checked?
        for (int i = 0; i < l_serverGroups.length; ++i) {
            String l_paramName = "SG_" + ServletUtil.string2HttpSafe(l_serverGroups[i].getName());
            // An unchecked checkbox is not submitted at all, so a missing parameter defaults to
            // "off". Only the exact value "on" counts as checked.
            String l_managesDocStore = ServletUtil.getStringParameter(p_req, l_paramName, "off");
            boolean l_bIsManager = (l_managesDocStore.equals("on"));

            if (l_bIsManager)
                l_isAtLeastOneChecked = true;

            /*
            For easy comparison, convert the List of DocumentStores into a Set so we can
            add or remove it appropriately.

            A set is a Collection that cannot contain duplicate elements.
            */
            DocumentStore[] l_docstores = ((ServerGroupImpl)l_serverGroups[i]).getManagedDocumentStores(p_context);
            HashSet l_docStoreSet = new HashSet(Arrays.asList(l_docstores));

            // If user said this instance should be managed by this groups, it
            // means we need to add a reference to this DocumentStore.
            // Else, user is taking away the association, we need to remove it.
            if (l_bIsManager)
                l_docStoreSet.add(p_docStore);
            else
                l_docStoreSet.remove(p_docStore);

            // The set is iterated as a HashSet, so the order of names in the list is not fixed. An
            // empty set yields "".
            String l_docStoreNameString = "";
            for (Iterator l_iter = l_docStoreSet.iterator(); l_iter.hasNext();)
                {
                DocumentStore l_docStore = (DocumentStore)l_iter.next();
                String l_docStoreName = l_docStore.getName();
                if (!l_docStoreNameString.equals(""))
                    l_docStoreNameString = l_docStoreNameString + ",";
                l_docStoreNameString = l_docStoreNameString + l_docStoreName;
                }
            Parameter l_param = l_serverGroups[i].getServerGroupParameter(Parameters.STORAGE_MANAGED_DOCUMENT_STORES);
            l_param.setParameterValue(l_docStoreNameString, p_context);
            if (XSSLog.m_bAdminTrace)
                {
                XSSLog.log(XSSLog.ADMIN_TRACE, "AdminReqHandler:2415 setDocStoreManagement to "+l_docStoreNameString,
                    "By "+((ServletRequest) p_req).getRemoteAddr());                
                }
            }
        // There must be at least one server group that manages the DocumentStore.
        // If no check box was found to be checked, then abort.
        if (!l_isAtLeastOneChecked)
            throw new AdminInputException("AdminReqHandler:2726", "DOCUMENTSTORE_AT_LEAST_ONE_SERVER_GROUP", p_context);
	    }


    public static void setLdapUserImpl(Context app_ctx) throws BridelinException
        {
        PrincipalManagerBase principalManager = InstanceManager.getPrincipalManagerBaseInstance();
        
        // The two class parameters are rewritten only when the current principal manager is not
        // already a directory-service one.
        if (!(principalManager instanceof DirectoryServicePrincipalManager))
            {
            Parameter userClass      =  Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
            userClass.setParameterValue(DIRSVC_PRINCIPALMANAGER, app_ctx);

            Parameter sessionClass =  Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
            sessionClass.setParameterValue(DIRSVC_SESSIONMANAGER, app_ctx);
            }

        // The session table is cleared on every call, whether or not the parameters above were
        // changed.
        clearSessionTable(app_ctx);
        }



// User/Session Manager names (and such), for use in determining
// which user model has been chosen.
/**
 * The standard pair is what setStandardUserImpl writes. Together with the directory-service pair,
 * it is what setCustomUserModel refuses. Matching is by exact, case-sensitive string equality.
 */
private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";
private static String STANDARD_SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";  
	


/**
 * A private hashmap for storing the LDAP connection parameters of the user model wizard.
 */


/**
 * Resets the user model to the standard one and cleans up the
 * data associated with the old user model.
 *
 * @param p_context - the server startup context object.
 */
private void setStandardUserImpl(Context p_context) throws BridelinException
  {
  // Both manager classes are set first, then the domains are removed and the LDAP type is reset.
  // Session rows go last, since rows written under the previous session manager are no longer
  // valid once the classes change.
  Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
  l_userClass.setParameterValue(STANDARD_PRINCIPALMANAGER, p_context);
  
  Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
  l_sessionClass.setParameterValue(STANDARD_SESSIONMANAGER, p_context);

  // now delete all the domain objects.
  LdapAdminHandler.deleteAllDomains(p_context);
    
  // set the ldap flag to NO LDAP.
  IntegerParameter l_ldapType = ((IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_TYPE));
  l_ldapType.setIntValue(Parameters.LDAP_TYPE_UNDEFINED, p_context);

  // and finally, delete the old session rows.
  clearSessionTable(p_context);
  }


/**
 * Handler code for the user model wizard start page: resets to the standard
 * user model if that was chosen, and stores the submitted LDAP connection
 * parameters.
 *
 * @param p_req
 * @param p_context
 * @throws AdminInputException
 * @throws BridelinException
 */
private void
dispatchUserModelWizard(HttpServletRequest p_req, Context p_context)
  throws AdminInputException, BridelinException
  {
  // first of all, get the target out.
  String l_target = ServletUtil.getStringParameter(p_req, "target", null);
  // A missing target is reported as a StorageServerException, not as an input error for the page.
  if (l_target == null)
    throw new StorageServerException("AdminReqHandler:2480 - No target given from user model start page.", p_context);

  // if we are specifying one of these pages, we need to
  // reset the user model to the standard one.
  if (l_target.equals("usermodel_wizard_showbuiltinusermodel.jsp")) {
    // reset user model & clean up class-global ldap structures.
    setStandardUserImpl(p_context);
    }
    
  // get ldap connection parameters, store them temporarily in the hashmap
  // for the transaction.
  String l_serverURL    = ServletUtil.getStringParameter(p_req, "ServerURL", ""); 
  // The port is kept as text and is not checked here. A non-number only shows up when a defaults
  // generator is built from it.
  String l_serverPort   = ServletUtil.getStringParameter(p_req, "ServerPort", "389"); 
  // set to 'false' if not given.
  boolean l_useSSL = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN    = ServletUtil.getStringParameter(p_req, "AppUserDN", "");     
  String l_appPassword  = ServletUtil.getStringParameter(p_req, "AppPassword", "");   
  String l_domainDN     = ServletUtil.getStringParameter(p_req, "domainDN", "");      
  
  // now, build the parameters into a hashmap.
  if (m_parameters == null) m_parameters = new HashMap();
  // The map is created once per handler and then reused. All six keys are overwritten on every
  // call, so no value from an earlier submission survives.
  m_parameters.put("ServerURL",   l_serverURL);
  m_parameters.put("ServerPort",  l_serverPort);
  // Stored as text so that every value in the map is a string, like the pass-through maps built in
  // the choose methods.
  m_parameters.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
  m_parameters.put("AppUserDN",   l_appUserDN);
  m_parameters.put("AppPassword", l_appPassword);
  m_parameters.put("domainDN",    l_domainDN);
  }


/**
 * This method will set a user model when the 'showcustom' radio
 * button was checked.
 *
 * @param p_req - the request that was passed to the server/page.
 * @param p_context - the server startup context.
 * @throws AdminInputException
 * @throws BridelinException
 */
private void
setCustomUserModel(HttpServletRequest p_req, Context p_context)
  throws AdminInputException, BridelinException
  {
  // get the parameters that should have been submitted.
  String l_principalManagerClass = ServletUtil.getStringParameter(p_req, "PrincipalManagerClass", null);
  String l_sessionManagerClass   = ServletUtil.getStringParameter(p_req, "SessionManagerClass", null);
  String l_useLdapFlag           = ServletUtil.getStringParameter(p_req, "UseLdap", null);

  // if they were left blank, throw an input exception.
  if (l_principalManagerClass == null || l_sessionManagerClass == null || l_useLdapFlag == null) {
    // All three fields are required. The page gets an input error rather than a server failure.
    throw new AdminInputException("AdminReqHandler:2507", "USERMODEL_CUSTOM_EMPTY_CLASS", p_context);
    }

  // we also check to see if the user has entered only *STANDARD* serving classes.
  if ( (l_principalManagerClass.equals(DIRSVC_PRINCIPALMANAGER)  || l_principalManagerClass.equals(STANDARD_PRINCIPALMANAGER)) 
     &&(l_sessionManagerClass.equals(DIRSVC_SESSIONMANAGER) || l_sessionManagerClass.equals(STANDARD_SESSIONMANAGER)) )
    {
    // throw exception.
    throw new AdminInputException("AdminReqHandler:2516", "USERMODEL_CUSTOM_STANDARD_CLASSES", p_context);
    } 

  // now set the request parameters.
  Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
  // Reached only when at least one class lies outside the standard and directory-service names;
  // one custom class paired with a built-in one is accepted.
  l_userClass.setParameterValue(l_principalManagerClass, p_context);
  Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
  l_sessionClass.setParameterValue(l_sessionManagerClass, p_context);
  IntegerParameter l_useLdap = ((IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_TYPE));

  // check this parameter and set the ldap type according to the truth value of it,
  // so that we don't have to check the actual serving classes.
  if(l_useLdapFlag.equalsIgnoreCase("true")){
    // default it up to directory service if we set this one.
  	l_useLdap.setIntValue(Parameters.LDAP_TYPE_CUSTOM, p_context);  
  } else {
  	// Any value other than "true" in any letter case, such as "yes" or "1", sets the LDAP type to
  	// 0.
  	l_useLdap.setIntValue(Parameters.LDAP_TYPE_UNDEFINED, p_context);  
  }
 
  // now that we've set some things, clean up the session table since 
  // it may now be of an incompatible type.
  clearSessionTable(p_context);
  }  

/**
 * This method is called if the user has chosen some sort of Active-Directory-style
 * user model.  This will basically do every thing related to setting that model,
 * except for setting the internal flags.
 *
 * @param p_req - the page's request object
 * @param p_res - the page's response object
 * @param p_context - the server startup context.
 * @returns false if there was an error and the user has been given the option
 *          to correct and continue.
 * @throws BridelinException
 */
private boolean
chooseActiveDirectoryDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
  throws BridelinException
  {
  // Get all of the directory service information from the page
  String l_serverURL         = ServletUtil.getStringParameter(p_req, "ServerURL", "");
  String l_serverPort        = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
  boolean l_useSSL           = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN         = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
  String l_appPassword       = ServletUtil.getStringParameter(p_req, "AppPassword", "");
  String l_forestRootDomain  = ServletUtil.getStringParameter(p_req, "domainDN", "");
    
  // The generator is built inside the try below. These three hold its outcome so that every error
  // path shares one reporting step.
  ActiveDirectoryDefaultsGenerator l_generator = null;
  boolean l_hasError = false;
  String l_errorString = "";
  
  // now, attempt to create a generator obj with these parameters.
  try
    {
    l_generator = new ActiveDirectoryDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
    }
  catch (AuthenticationException p_ate) // login credentials were bad
    {
    // javax.naming.AuthenticationException is a subclass of NamingException, so this catch must
    // stay ahead of the NamingException catch; placed after it, this clause would be unreachable
    // and rejected by the compiler.
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (com.bridelin.security.api.AuthenticationException p_ae) // login credentials were bad
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (NamingException p_ne) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }
  catch (WFSSecurityException p_wse) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }  
  catch (NumberFormatException p_nfe) // l_serverPort contains a non-number
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
    }
  // now, if nothing bad happened, check the domain DN string as well.
  if (l_hasError == false && l_forestRootDomain.equals("")) {
  // there was an error, but it is recoverable by entering the root domain
    l_hasError = true;
    // Checked only when the connection succeeded, so a connection error is reported first and only
    // one message is ever shown. An empty DN would otherwise become the root domain object below.
    l_errorString = "USERMODEL_WIZARD_NO_FOREST_ROOT_DOMAIN";
    }
  
  // On any error, no parameter, domain or session row has been touched yet. The confirm page
  // offers a way back into the wizard with the submitted values.
  if (l_hasError) {
  // there was an error, but it is recoverable by correcting the error AND re-entering their login parameters.
    
    // now, redispatch. 
    // this will do the following:
    //   -give a correction notice dialog
    //   -pass off to usermodel_wizard_activedirectory.jsp if they correct themselves on
    //    the previous page, or pass off to xyc_dirsvcparams.jsp if they exit the wizard

    // first, create the hashmap of things we got.
    HashMap l_passThroughParams = new HashMap();
    // These are the same six keys that dispatchUserModelWizard puts in m_parameters, so the target
    // page reads both sources by the same names.
    l_passThroughParams.put("ServerURL",   l_serverURL);
    l_passThroughParams.put("ServerPort",  l_serverPort);
    l_passThroughParams.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
    l_passThroughParams.put("AppUserDN",   l_appUserDN);
    l_passThroughParams.put("AppPassword", l_appPassword);
    l_passThroughParams.put("domainDN",    l_forestRootDomain);    

    // now we're ready to gen the confirm page.
    InternalAdminUtil.showConfirmPage
        (p_req, p_res,
         l_errorString,                                     // the main error statement for bad usrm settings
         "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM",    // title is fixed
         null,                                              // no message
         "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD",        // redispatch back to the usermodel wizard
         "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD",           // exit the wizard
         "usermodel_wizard_activedirectory.jsp",           // this is where we want to go
         "xyc_dirsvcparams.jsp",                           // this is where we choose exit from
         l_passThroughParams,                              // this is the map to pass through to the target
         "CATEGORY_SITE_MANAGEMENT",                       // this is the category to put this in
         "SUBCATEGORY_USERMODEL",                          // this is the subcategory to put this in.
         null,                                             // iconPath
         "UserModelWizardStartPage");                      // this is to whom to report this error
         
    return false;
    }        
 
  // at this point, everything should have validated, so set the
  // parameters to the defaults as determined by this directory service.
  try
    {
    // l_generator is non-null here, because every path that leaves it null sets l_hasError and
    // returns above.
    l_generator.setDefaultParameterValues(p_context);
    }
  // catch this here so we can write the bad url & port to the page for them to fix.
  catch (WFSSecurityException p_wse) // ldap server incorrect at this point
    {
    // This failure skips the confirm page and shows the input page directly. The password is not
    // among the values passed back, so it has to be entered again. Existing domain objects are
    // still in place, since they are only replaced after this step succeeds.
    LdapAdminHandler.showActiveDirectoryInputPage(p_req, p_res, l_serverURL, l_serverPort, 
                                                  l_useSSL, l_appUserDN, l_forestRootDomain, 
                                                  "USERMODEL_WIZARD_BAD_LDAP_SERVER");
    return false;                                              
    }
  
  // delete any domain objects we may have on the server.
  LdapAdminHandler.deleteAllDomains(p_context);
  // make an active directory root domain object out of the forest root domain.
  Domain.createDomain(l_forestRootDomain, l_forestRootDomain, l_forestRootDomain, "ACTIVE_DIR_ROOT_DOMAIN", p_context);
  
  // don't set a user model, or an LDAP usage property.
  return true;
  }


/**
 * This method is called if the user has chosen some sort of "lesser" LDAP
 * user model.  This will basically do every thing related to setting that model,
 * except for setting the internal flags.
 *
 * @param p_req - the page's request object
 * @param p_res - the page's response object
 * @param p_context - the server startup context.
 * @returns false if there was an error and the user has been given the option
 *          to correct and continue.
 * @throws BridelinException
 */
private boolean
chooseOtherLDAPDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
  throws BridelinException
  {
  // Get all of the directory service information from the page
  String l_serverURL    = ServletUtil.getStringParameter(p_req, "ServerURL", "");
  String l_serverPort   = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
  boolean l_useSSL      = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
  String l_appUserDN    = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
  String l_appPassword  = ServletUtil.getStringParameter(p_req, "AppPassword", "");
  String l_defaultUserDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");
    
  GenericLdapDefaultsGenerator l_generator = null;
  boolean l_hasError = false;
  String l_errorString = "";
  
  // now, attempt to create a generator obj with these parameters.
  try
    {
    l_generator = new GenericLdapDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
    }
  catch (AuthenticationException p_ate) // login credentials were bad
    {
    // Must stay ahead of the NamingException catch for the same reason as in
    // chooseActiveDirectoryDefaults, since javax.naming.AuthenticationException extends it.
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (com.bridelin.security.api.AuthenticationException p_ae) // login credentials were bad
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
    }
  catch (NamingException p_ne) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }
  catch (WFSSecurityException p_wse) // ldap server incorrect
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
    }    
  catch (NumberFormatException p_nfe) // l_serverPort contains a non-number
    {
    l_hasError = true;
    l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
    }
  // now, if nothing bad happened, check the domain DN string as well.
  if (l_hasError == false && l_defaultUserDomain.equals("")) {
  // there was an error, but it is recoverable by entering the default domain
    l_hasError = true;
    // Checked only when the connection succeeded, so a connection error takes precedence. An empty
    // DN would otherwise become the default domain object below.
    l_errorString = "USERMODEL_WIZARD_NO_DEFAULT_USER_DOMAIN";
    }
  
  if (l_hasError) {
  // there was an error, but it is recoverable by correcting the error AND re-entering their login parameters.
    
    // now, redispatch. 
    // this will do the following:
    //   -give a correction notice dialog
    //   -pass off to usermodel_wizard_otherldap.jsp if they correct themselves on
    //    the previous page, or pass off to xyc_dirsvcparams.jsp if they exit the wizard

    // first, create the hashmap of things we got.
    HashMap l_passThroughParams = new HashMap();
    l_passThroughParams.put("ServerURL",   l_serverURL);
    l_passThroughParams.put("ServerPort",  l_serverPort);
    l_passThroughParams.put("SSLFlag",     (l_useSSL == true) ? "true" : "false");
    l_passThroughParams.put("AppUserDN",   l_appUserDN);
    l_passThroughParams.put("AppPassword", l_appPassword);
    l_passThroughParams.put("domainDN", l_defaultUserDomain);    

    // now we're ready to gen the confirm page.
    InternalAdminUtil.showConfirmPage
        (p_req, p_res,
         l_errorString,                                     // the main error statement for bad usrm settings
         "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM",    // title is fixed
         null,                                              // no message
         "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD",        // redispatch back to the usermodel wizard
         "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD",           // exit the wizard
         "usermodel_wizard_otherldap.jsp",                 // this is where we want to go
         "xyc_dirsvcparams.jsp",                           // this is where we choose exit from
         l_passThroughParams,                              // this is the map to pass through to the target
         "CATEGORY_SITE_MANAGEMENT",                       // this is the category to put this in
         "SUBCATEGORY_USERMODEL",                          // this is the subcategory to put this in.
         null,                                             // iconPath
         "UserModelWizardStartPage");                      // this is to whom to report this error
         
    return false;
    }        
 
  // at this point, everything should have validated, so set the
  // parameters to the defaults as determined by this directory service.
  try
    {
    // l_generator is non-null here, because every path that leaves it null sets l_hasError and
    // returns above.
    l_generator.setDefaultParameterValues(p_context);
    }
  // catch this here so we can write the bad url & port to the page for them to fix.
  catch (WFSSecurityException p_wse) // ldap server incorrect at this point
    {
    // Same handling as the Active Directory path: the input page is shown without the password,
    // and existing domains are left as they are.
    LdapAdminHandler.showOtherLdapInputPage(p_req, p_res, l_serverURL, l_serverPort, 
                                            l_useSSL, l_appUserDN, l_defaultUserDomain, 
                                            "USERMODEL_WIZARD_BAD_LDAP_SERVER");
    return false;                                              
    }
  
  // delete any domain objects we may have on the server.
  LdapAdminHandler.deleteAllDomains(p_context);
  // get the default domain parameter, and make a default domain object out of it.
  Domain.createDomain(l_defaultUserDomain, l_defaultUserDomain, l_defaultUserDomain, "DEFAULT_USER_DOMAIN", p_context);
  
  // don't set a user model, or an LDAP usage property.
  return true;
  }


/**
 * This method ensures that a) there is no problem with the class being passed in
 * as the lifecycle parameter, and b) that that class being passed in is of the
 * appropriate type for this server when LDAP is enabled.
 *
 * @param p_paramName
 * @param p_newValue
 * @param p_context - the server startup context
 */
private boolean
isLifecycleClassValid(String p_paramName, String p_newValue, Context p_context)
  {
  // first, check to see if there is even an ldap lifecycle class to worry about.
  boolean l_isLdapEnabled = (Parameters.getLdapType() != Parameters.LDAP_TYPE_UNDEFINED);
  // With the LDAP type at 0, any value passes, including a class name that does not exist.
  if (!l_isLdapEnabled) return true; // we're not enabled, so they are fine.

  // This stays false for any other parameter name, so while LDAP is enabled only the two lifecycle
  // parameters can pass.
  boolean l_valid = false;
  // now, which class type are we checking?
  try
    {
    if (p_paramName.equals(USERLIFECYCLE)) {
      // The class is loaded and built through its no-arg constructor only to test its type, so
      // constructor side effects run. A class that is not a PrincipalManagerBase fails the cast
      // with a ClassCastException, which is not caught here.
      PrincipalManagerBase l_new = (PrincipalManagerBase)Class.forName(p_newValue).newInstance();
      if (l_new instanceof DirectoryServicePrincipalManager)
        l_valid = true;
      }
    else if (p_paramName.equals(SESSIONLIFECYCLE)) {
      SessionManagerBase l_new = (SessionManagerBase)Class.forName(p_newValue).newInstance();
      if (l_new instanceof DirectoryServiceSessionManager)
        l_valid = true;
      }
    }
  // if we got errors, the class obviously wasn't valid.
  catch (ClassNotFoundException l_e) {}
  catch (IllegalAccessException l_e) {}
  catch (InstantiationException l_e) {}

  return l_valid;
  }


/**
 * Determine the subscriptions default expiration value, intercepting
 * page-local parameters as appropriate.
 *
 * @param p_req - the request being executed in the page.
 * @param p_newParamValue - the new value entered into the parameter's box (allows -1 to go on through)
 * @return the string form of the value to set the params
 */
private String
determineSubscriptionsDefaultExpiration(HttpServletRequest p_req, String p_newParamValue)
  {
  // For example, "-1" comes back unchanged, while "30", "" or null all yield the request's
  // "expirationinput" value, or "" if that field is absent. A non-numeric value makes parseInt
  // throw NumberFormatException, which is not caught here.
  if (p_newParamValue != null && !p_newParamValue.equals("")) {
    int l_newParamIntValue = Integer.parseInt(p_newParamValue);
    if (l_newParamIntValue == -1) return p_newParamValue; // don't tamper with -1, that's Infinite.
    }  
  return ServletUtil.getStringParameter(p_req, "expirationinput", "");
  }


/**
 * Clear the session table (since the session rows that exist may have come from the
 * previous session management method).
 *
 * @param p_context - the server startup context.
 */
private static void
clearSessionTable(Context p_context)
  throws StorageServerException
  {
  JDBCConnection l_dbcon = null;
  // now, go down and delete ALL the SESSIONS rows -- since this is called from when we
  // change the server mode entirely, all old session rows will no longer be valid.
  try
    {
    // The context must be a ContextImpl; any other Context fails the cast.
    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(SESSIONMANAGER);
    // Removes every session row, whichever session manager wrote it.
    l_sessionFactorySql.deleteAllSessionRows(l_dbcon);
    }
  catch(InternalException l_ie)
    {
    // The InternalException is kept as the cause along with its message.
    throw new StorageServerException(l_ie.getMessage(), l_ie, p_context);
    }
  }
  

/**
 * Load the names of the server group parameters, plus one "CustomLogName." entry
 * for each custom log class.
 *
 * @returns a vector containing all of the parameter names that could have values on the server group-level.
 */
private static Vector
getServerGroupParameterNames()
  {
  Vector l_SGParams = ParameterData.getServerGroupParameters();
  
  // now add the customlog classes too.
  String[] customLogClasses = CustomLog.getCustomLogClasses();
  for (int i=0; i<customLogClasses.length; i++) {
    // handleCustomLogClassParameter strips this prefix again to recover the class name.
    l_SGParams.add("CustomLogName." + customLogClasses[i]);
    }
  
  return l_SGParams;
  }

/**
 * Set the trace-on property of a custom log class from the appropriate submissions on the
 * selected log page.
 *
 * @param p_context
 * @param p_req - the request
 * @param p_sg - the server group to modify on.
 * @param p_paramName - the name of the particular log trace-on property we're handling.
 * @throws StorageServerException
 */
private boolean
handleCustomLogClassParameter(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName)
  throws StorageServerException
  {
  // Precondition: p_paramName starts with "CustomLogName.", as built by
  // getServerGroupParameterNames. For "CustomLogName.a.B" the class name is "a.B".
  String l_className = p_paramName.substring("CustomLogName.".length());
  boolean l_changeFlag = false;
  // the change flag comes from the result of the set calls below.
  
  // Now, pull the value from the request - it may or may not be set on the
  // page.  If not, then just use the value from the server group.
  try
    {
    String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "");
    boolean l_newBoolean; // set up the boolean to update.  keep values same when we aren't writing.
    // An empty or missing field keeps the current flag. Any non-empty value other than "true"
    // turns tracing off.
    if (!l_paramValue.equals("")) {
      l_newBoolean = l_paramValue.equals("true");
      }
    else {
      // use the trace on value that is already set.
      l_newBoolean = CustomLog.getCustomLogTraceOnValue(p_sg, l_className, p_context);
      }
    
    // on the default server group, set the default for all inheriters.
    if (p_sg.getName().equals("default")) {
      // The default group has no inheritance, so its isDefault_ checkbox is never read.
      if (CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_className, l_newBoolean)==true)
        l_changeFlag = true;
      }
    else {
      // A missing checkbox means the value is not inherited.
      String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
      boolean l_inheritanceBool = l_inheritanceStr.equals("true");
      
      // The setter's result is the only source of the change flag.
      if (CustomLog.setCustomLogTraceOnValue(p_sg, l_className, l_newBoolean, l_inheritanceBool, p_context))
        l_changeFlag = true;
      }

  } // end try for parameter set
  catch (BridelinException l_xe)
    {
    // cast to a storage serv ex
    if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
    // StorageServerException passes through as is; any other Bridelin exception is wrapped.
    throw new StorageServerException("AdminReqHandler:2673", l_xe, p_context);
    }
 
  return l_changeFlag;
  }

/**
 * Apply the submitted value and inheritance setting of a regular server group parameter.
 *
 * @param p_context
 * @param p_req - the request
 * @param p_sg - the server group to modify on.
 * @param p_paramName - the name of the particular parameter we're handling.
 * @throws StorageServerException
 * @throws AdminInputException
 * @returns whether or not the parameter was actually changed.
 */
private static boolean
handleRegularSGParam(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName)
  throws StorageServerException, AdminInputException
  {
  boolean l_changeFlag = false;
  
  // Get the form values and apply them IF they are different than the current values.
  Parameter l_param;
  try
    {
    int l_paramIndex = ParameterData.getParameterIndex(p_paramName);
    l_param = p_sg.getServerGroupParameter(l_paramIndex);
    }
  catch (BridelinException l_xe)
    {
    throw new StorageServerException("AdminReqHandler:2180 Bad parameter name or unloaded parameter " + p_paramName, p_context);
    } 

  if (l_param == null) throw new StorageServerException("AdminReqHandler:2683 - parameter '"+ p_paramName + "' could not be loaded", p_context);

  // check the previous inheritance setting.
  boolean l_inheritanceBool = false;  // if it's not set it isn't inherited.
  // Captured before any change, so the later comparison sees the state the page was built from,
  // not the one set just below.
  boolean l_currentInheritance = l_param.isInherited(); // current inheritance, to see if it changed.
  if (!p_sg.getName().equals("default")) 
    { 
    String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
    if (l_inheritanceStr.equals("true")) l_inheritanceBool = true;

    // Turning inheritance on is applied here, before and apart from the value field, so a checked
    // box takes effect even when the request carries no value for this parameter. Turning it off
    // is only done further down, after the new value is stored, and only if the value field was
    // submitted.
    if (l_inheritanceBool && !l_currentInheritance)
      {
      // we can safely change the value here (setting it to default).
      try
        {
        l_param.setInherited(l_inheritanceBool, p_context);
        l_changeFlag = true;
        }
      catch(BridelinException l_xe)
        {
        // cast to a storage serv ex
        if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
        throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
        }
      } 
    } // end inheritance block

  // now get the param value.  Compare it to the previous
  String l_oldParamValue = l_param.getValue();

  // The sentinel default tells an absent field apart from one submitted empty; only a present
  // field, even an empty one, can change the value or clear inheritance.
  String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "XY_NO_PARAMETER_FOUND");
  if (!l_paramValue.equals("XY_NO_PARAMETER_FOUND"))
    {
    String l_newParamValue = ServletUtil.getStringParameter(p_req, p_paramName, "");

    try
      {
      // set the value if it changed.
      if (!l_newParamValue.equals(l_oldParamValue)) 
        {
        l_param.setParameterValue(l_newParamValue, p_context);
        l_changeFlag = true;
        }
      // act on the inheritance checkbox as needed.
      if (!p_sg.getName().equals("default") && (l_inheritanceBool != l_currentInheritance)) 
        {
        l_param.setInherited(l_inheritanceBool, p_context);
        l_changeFlag = true;
        }
      } // end try for parameter set
    catch (BridelinException l_xe)
      {
      // cast to a storage serv ex
      if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
      // An AdminInputException is rethrown unwrapped so the caller still gets it as an input
      // error; other Bridelin exceptions are wrapped.
      if (l_xe instanceof AdminInputException) throw (AdminInputException)l_xe;
      throw new StorageServerException("AdminReqHandler:2719", l_xe, p_context);
      }
    }
    // True if the value or the inheritance flag was written at any point above.
    return l_changeFlag;
  }

  /**
   * Runs the virus rescan by calling the AdminUtil method.
   *
   * @param p_req is the request.
   * @param p_context is the context object.
   */
   private void virusRescan(HttpServletRequest p_req, Context p_context)
     {
     // The result replaces any earlier message.
     m_returnMsg = AdminUtil.virusRescan(p_req);
     }
  
     




    private static final String SESSIONLIFECYCLE = "Bridelin.Security.HttpSessionLifecycleClass";
    private static final String USERLIFECYCLE = "Bridelin.Security.UserLifecycleClass";
    private static final String SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/AdminReqHandler.java,v 42.46 2004/11/03 21:08:20 devuser Exp $");

    /**
     * Each of these traversal actions casts the entry to FileSystemFile, so a directory passed to
     * one throws ClassCastException.
     */




    private void modifyVirusScanParameters(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        boolean l_wasVirusScanningEnabled = Parameters.isVirusScanningEnabled();

        //change virus scanning enabled parameter if necessary
        boolean l_isVirusScanningToBeEnabled = InternalAdminUtil.getBooleanParameter(p_req, "Bridelin.VirusScan.Enabled", Boolean.FALSE);
        // Each setting is written only when it differs from the stored value.
        if(l_wasVirusScanningEnabled != l_isVirusScanningToBeEnabled)
        {
            Parameter l_param = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_ENABLED);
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
        StringArrayParameter l_virusScanningServerGroupParam = (StringArrayParameter) Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS);
        if(!l_virusScanningServerGroupParam.getValue().equals(l_newValue))
            l_virusScanningServerGroupParam.setParameterValue(l_newValue, p_context);

        //change virus scanner class if necessary
        String l_virusScanClass = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.Class", "");
        // An empty class selection falls back to the free-text custominput field.
        if(l_virusScanClass == null || l_virusScanClass.equals("")) //fall back to the custom input field
            l_virusScanClass = ServletUtil.getStringParameter(p_req, "custominput", "");
        Parameter l_virusScanClassParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_CLASS);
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
        Parameter l_templateParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE);
        if(!l_templateParam.getValue().equals(l_template))
            l_templateParam.setParameterValue(l_template, p_context);
        Parameter l_directoryParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY);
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
