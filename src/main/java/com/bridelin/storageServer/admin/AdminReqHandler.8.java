package com.bridelin.storageServer.admin;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletParameterFormatException;
import com.bridelin.util.api.ServletUtil;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Handler state is m_returnStatus and m_returnMsg. The modify methods report their outcome through
 * these fields rather than through return values.
 */
public class AdminReqHandler {
    private boolean m_returnStatus = true;
    private String m_returnMsg = "";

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
                            l_newParamValue = Integer.toString((int)(l_MBsOfMaxSpace * 1048576));
                        } catch(NumberFormatException l_nfe) {
                            throw new AdminInputException("AdminReqHandler:2853", "ADMINREQHANDLER_DEFAULT_BANDWIDTH_QUOTA_NOT_NUMBER", p_context);
                        }
                    }

                    //have they changed the value?
                    if ( !l_newParamValue.equals(l_oldParamValue) ) {
                        //reset the LDAP user implementation if the old LDAP type was 0
                        if ( l_param.getName().equals("Bridelin.Ldap.Type") && Integer.parseInt(l_param.getValue()) == 0)
                            setLdapUserImpl(p_context);

                        if ( l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass") ) {
                            clearSessionTable(p_context);
                        }

                        if ( l_param.getName().equals("Bridelin.Security.UserLifecycleClass") ||
                             l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass") ) {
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
            XSSLog.log(35,"AdminReqHandler:2104 modifyParameters",m_returnMsg,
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
            XSSLog.log(35,"AdminReqHandler:1110 modifyStorageLocation",m_returnMsg,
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
        for ( int i = 0;i < l_SGParams.size();i++ ) {
            String l_paramName = (String)l_SGParams.get(i);
            if ( l_paramName.startsWith("CustomLogName.") ) {
                if ( handleCustomLogClassParameter(p_context, p_req, l_thisSG, l_paramName) ) {
                    m_returnStatus = true;
                }
            }
            else {
                if ( handleRegularSGParam(p_context, p_req, l_thisSG, l_paramName) ) {
                    m_returnStatus = true;
                }
            }
        }

        // m_returnStatus starts true and is never set to false in this method. The text is
        // appended to any message already held by this handler.
        if ( m_returnStatus ) {
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_SGSUCCESS_FORMAT", l_serverGroupName);
        } else {
            m_returnMsg += InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }
        if(XSSLog.m_bAdminTrace)
            XSSLog.log(35,"AdminReqHandler:2183 modifySGParameters",m_returnMsg,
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
            XSSLog.log(35,"AdminReqHandler:2356 modifySingleParameter",m_returnMsg,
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

                // The level check comes first, so the message string is built only when level 17
                // logging is on.
                if ( XSSLog.isEnabled(17) ) {
                            XSSLog.log(17, "AdminReqHandler:2992", "The bandwidth param's value is '" + newBandwidthParm + "'");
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
            XSSLog.log(35,"AdminReqHandler:2412",m_returnMsg,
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
            XSSLog.log(35,"AdminReqHandler:2412",m_returnMsg,
                                  "By "+ p_req.getRemoteAddr());
        return;
    }

}
