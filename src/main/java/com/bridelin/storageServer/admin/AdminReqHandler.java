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
                if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:162", "Action=" + l_action);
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
            XSSLog.logException(37, "AdminReqHandler:148", l_e);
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:10", m_returnMsg, "By " + p_req.getRemoteAddr());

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
        if (l_protocol!=2 && l_port == -1)
        {
            // Default ports when none was given
            if (l_protocol == 0)
                l_port = 80;
            else if (l_protocol == 1)
                l_port = 443;
            else
                throw new AdminInputException("AdminReqHandler:260", "NETWORKADDRESS_ADD_REQUIRES_HOST_AND_PROTOCOL", p_context);
        }
        // An unknown virtual server is a StorageServerException, not an input error. The name is
        // appended to the message with no separating space.
        VirtualServer l_vServer = VirtualServer.find(l_vServerName); if (l_vServer==null) throw new StorageServerException("AdminReqHandler:267 - Cannot find Virtual Server" + l_vServerName, p_context );

        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:40", "addNetworkAddress to " + l_vServerName + " ("+l_host+","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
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

        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:266", "setPrimaryNetworkAddress for "+l_vServerName+" (" + l_host + ","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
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
            if (!l_bFound && XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:284", "did not match any existing network addresses - primary not changed.");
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
        if (l_protocol!=2 && l_port == -1) throw new StorageServerException("AdminReqHandler:342 - Must enter port (a number)", p_context);
        VirtualServer l_vServer = VirtualServer.find(l_vServerName); if (l_vServer==null) throw new StorageServerException("AdminReqHandler:346 - Cannot find Virtual Server", p_context);

        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:50", "deleteNetworkAddress to "+ l_vServerName + " (" + l_host + ","+l_port+","+l_protocol+")", "By " + p_req.getRemoteAddr());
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

        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:80 addLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:100 deleteLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:120 addServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:140 deleteServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

}
