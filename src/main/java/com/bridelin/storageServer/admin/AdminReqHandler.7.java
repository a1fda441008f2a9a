package com.bridelin.storageServer.admin;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminReqHandler {

    
    ////////////////////
    // FIELDS
    ////////////////////

    // this string collects the success or error messages as the admin request handler progresses
    private String                  m_returnMsg = "";
    private String                  m_overriddenTarget = null;
    
    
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1845 modifyUserHomeDir", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1180 deleteUser", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:2240 addGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1601 deleteGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1635 modifyGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1708 addUsersToGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1761 removeUsersFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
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
        if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1800 removeSingleUserFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
    }
}
