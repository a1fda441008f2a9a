/*
 * Holds the SMB client's candidate principals and the authentication outcome recorded for each. At
 * construction the supplied user name is looked up in every user location, and the unauthenticated
 * principal is used when none match. Callers such as the share mapper then record outcomes with
 * setAuthSuccessful, which drops failed principals from the candidate set, and read the single
 * resolved principal with getUser. The server and authentication algorithm fields are plain
 * holders set and read by other code.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.SMBServer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.XSSLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SMBBridelinClientInfo extends ClientInfo
{
    protected SMBBridelinClientInfo(String p_user, byte[] p_password)
    {
        super(p_user, p_password);
	configureUsers();
    }

    /**
     * True only once setAuthSuccessful(user, true) has been recorded for a principal still in the
     * candidate set; right after construction the status table is empty, so this is false.
     */
    protected boolean didAuthSucceed()
    {
        
	return getAuthSuccessfulCount() > 0;
    }

    protected int getAuthSuccessfulCount()
    {
       int l_count = 0;

       UserBase[] l_users = getUsers();

       for (int i = 0; i < l_users.length; i++)
       {
           UserBase l_user = l_users[i];

           Boolean l_status = (Boolean) m_authStatus.get(l_user);

           // Status values are only ever the Boolean.TRUE and Boolean.FALSE constants, so identity
           // comparison matches; a principal with no recorded status counts as not authenticated.
           if (l_status == Boolean.TRUE)
               ++l_count;
       }
      
       return l_count;
    }

    protected void setAuthSuccessful(UserBase p_user, boolean p_outcome)
    {
	if (p_outcome)
	{
	    m_users.add(p_user);
	    m_authStatus.put(p_user, Boolean.TRUE);
	}
	else
	{
	    // A failed principal leaves the candidate set, so later getUsers and getUser calls no
	    // longer see it, while its FALSE status stays in the table.
	    m_users.remove(p_user);
	    m_authStatus.put(p_user, Boolean.FALSE);
	}
    }

    protected UserBase getUser()
    {
        UserBase[] l_users = getUsers();

        // A principal is returned only when exactly one candidate remains and it is authenticated
        // or is the unauthenticated principal; zero or several candidates give null.
        if (l_users.length == 1)
        {
            UserBase l_user = l_users[0];

            Boolean l_status = (Boolean) m_authStatus.get(l_user);

            if (l_status == Boolean.TRUE || isUnauthenticatedPrincipal())
                return l_user;
        }
       
        return null;
    }

    protected UserBase[] getUsers()
    {
	return (UserBase[])m_users.toArray(new UserBase[] {});
    }

    protected boolean isUnauthenticatedPrincipal()
    {
	return m_users.size() == 1 &&
	       m_users.contains(PrincipalManager.getUnauthenticatedPrincipal());
    }

    protected SMBServer getServer()
    {
        return m_server;
    }

    protected void setServer(SMBServer p_server)
    {
        m_server = p_server;
    }

    protected int getAuthAlg()
    {
        return m_authAlg;
    }

    protected void setAuthAlg(int p_authAlg)
    {
        m_authAlg = p_authAlg;
    }

    private void configureUsers()
    {


        Set l_users = Collections.synchronizedSet(new HashSet());
        Hashtable l_authStatus = new Hashtable();

        
        String l_username = getUserName();
   	
        
        if (l_username != null && l_username.length() > 0)
        {
            
	    String[] l_locations = PrincipalManager.getUserLocations();
 
            for (int i = 0; i < l_locations.length; i++)
            {
                String l_location = l_locations[i];

                UserBase l_user = null;

                try
                {
                    l_user = PrincipalManager.findUser(l_username, l_location);
                }
                catch (BridelinException l_xe)
                {
                    XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBBridelinClientInfo:122", l_xe);
                }

                if (l_user != null)
                    l_users.add(l_user);
            }
        }

        
        // Falling back to the unauthenticated principal keeps the candidate set non-empty right
        // after construction.
        if (l_users.size() == 0) 
        {
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinClientInfo:138", 
                    "Unable to find user '" + l_username + "'");
            
            l_users.add(PrincipalManager.getUnauthenticatedPrincipal());
        }


        synchronized (m_users)
        {

            // Both fields are replaced together, so the status table starts empty for the newly
            // found principals.
            m_authStatus = l_authStatus;
            m_users = l_users;
        }

    }

    private Set m_users = java.util.Collections.synchronizedSet(new HashSet());
    private java.util.Hashtable m_authStatus = new java.util.Hashtable();

    private int m_authAlg;
    private com.starla.smb.server.SMBServer m_server;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBBridelinClientInfo.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
