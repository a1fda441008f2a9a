/*
 * Maps SMB share requests to shared devices per virtual server and client principal. findShare
 * resolves the target host to a virtual server, narrows the client's candidate principals to that
 * server, and returns either an advertised share from the configuration or a dynamic share built
 * from PathMapper output. Dynamic shares are kept per session in an SMBSharedDeviceCache so
 * repeated connects reuse one device, and deleteShares closes their contexts. initializeMapper
 * must run first, since it sets the configuration and path mapper that findShare and getShareList
 * use.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.DiskSharedDevice;
import com.starla.smb.server.InvalidConfigurationException;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.ServerConfiguration;
import com.starla.smb.server.ShareMapper;
import com.starla.smb.server.SharedDevice;
import com.starla.smb.server.SharedDeviceList;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.util.Enumeration;


public class SMBShareMapper
    implements ShareMapper
{
    /**
     * The configuration is cast to SMBConfiguration, so any other ServerConfiguration type fails
     * here with ClassCastException.
     */
    public void initializeMapper(ServerConfiguration p_config, NameValueList p_nvl)
        throws InvalidConfigurationException
    {
        m_config = (SMBConfiguration) p_config;
	m_debug = false;
	m_pm = new PathMapper();
    }

    public final boolean hasDebug()
    {
        return m_debug;
    }

    public SharedDevice findShare(String p_toHost,
			          String p_name,
			          int p_typ,
			          SMBSrvSession p_sess,
			          boolean p_create)
	throws Exception
    {
        SharedDevice l_share = null;
	try
	{
            // Because && binds tighter than ||, a null host always takes the session's target
            // NetBIOS name, while an empty host does so only when the session has one.
            if (p_toHost == null || p_toHost.length() == 0 &&
                p_sess.hasTargetNetBIOSName())
                p_toHost = p_sess.getTargetNetBIOSName();

            if (XSSLog.m_bAdminTrace)
                XSSLog.log (XSSLog.ADMIN_TRACE,
                            "SMBShareMapper:91",
                            "Received smb request for '"+p_name
                            +"' on host '"+(p_toHost==null?"<null>":p_toHost)+"'");

            // IPC$ is matched case-insensitively and returned from the server-wide share list
            // before any authentication check.
            if (p_name != null && p_name.toUpperCase().equals(ADMIN_SHARE))
            {
                return m_config.getShares().findShare(p_name);
            }
           
	    SMBBridelinClientInfo l_clientInfo;
	    l_clientInfo = (SMBBridelinClientInfo) p_sess.getClientInformation();
            if (l_clientInfo == null)
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:120", "The client information could not be determined.");
            
                return null;
            }
            else if (!l_clientInfo.didAuthSucceed())
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:120",
                        "Returning null since auth did not succeed " + p_name);
               return null;
            }
            else
            {
            
		UserBase[] l_users = l_clientInfo.getUsers();
                VirtualServer l_vs = getVirtualServerFromRequestHost(p_toHost);

		// With several candidates, each stays authenticated only if its location equals the
		// virtual server name, and mismatches are removed; candidates from locations A and B on
		// virtual server B leave just B, which getUser then returns.
		if (l_users.length != 1)
		{
			
		    for (int i = 0; i < l_users.length; i++)
                    {
			l_clientInfo.setAuthSuccessful(l_users[i], l_users[i].getLocation().equals(l_vs.getName()));
		    }
       	        }
		else
		{
	            // A single candidate from another location is rejected unless cross-server login
	            // is enabled; otherwise it is marked authenticated, including the unauthenticated
	            // principal.
	            if (!Parameters.getCrossServerLoginEnabledFlag() && !l_users[0].getLocation().equals(l_vs.getName()))
	            {
                        if (XSSLog.m_bAdminTrace)
                            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:130", "Access denied to '" + l_users[0].getPrincipalID() + "because cross-server-login is not enabled.");

                        l_clientInfo.setAuthSuccessful(l_users[0], false);

		        return null;
		    }
                    else
                    {
               	        l_clientInfo.setAuthSuccessful(l_users[0], true);
   		    }	
		}
               

		UserBase l_user;
		// Null here when several candidates share the server's location or none remains.
		if ((l_user = l_clientInfo.getUser()) == null)
		{
		    XSSLog.log(XSSLog.ADMIN_ERROR, "SMBShareMapper:140", "The user could not be unambiguously determined or authenticated.");
            	    return null;
        	}

        
        	// Share names are compared upper-cased; any type other than 0 or -1 skips both
        	// lookups, so the method returns null for it.
        	String l_uname = p_name.toUpperCase();
        
        	// -1 matches any share type
		if ( p_typ == 0 || p_typ == -1) {
        	    SharedDeviceList l_hostShares = m_config.getSMBSharesForHost(l_vs);
        	    l_share = l_hostShares == null ? null : l_hostShares.findShare(l_uname);
            	    if ( l_share != null) 
            	    {
		        // Here p_typ is 0 or -1, so a mismatch can only reject an advertised share for a
		        // type-0 request whose share has another type.
		        if (p_typ != -1 && l_share.getType() != p_typ)
		        {
			    l_share = null;
                            
			    if (XSSLog.m_bAdminTrace)
                                XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:133", "Wrong type advertised share for "+p_name);
		        }
                    	else
                    	{
				if (XSSLog.m_bAdminTrace)
		    		    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:134", "Using advertised share for "+p_name);
                	}
            	    }
			
               	    if (l_share == null)
               	    {
	            	// The path mapper is shared by all sessions and holds its last mapping result,
	            	// so map and the following isMappedDirectory and getMappedEntryName reads must
	            	// happen under one lock.
	            	synchronized (m_pm) {
	            	m_pm.map(l_vs, l_uname, l_clientInfo.getUser());


		    	if ( m_pm.isMappedDirectory()) 
		    	{
                
			    // Dynamic shares are looked up only in this session's cache entry, so two sessions
			    // mapping the same directory each get their own device.
			    l_share = m_shareCache.get( p_sess, m_pm.getMappedEntryName());
                    		if ( l_share != null) 
                    		{

			    	    if (XSSLog.m_bAdminTrace)
					XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:136", "Reusing existing dynamic share for "+p_name);
                        	}
                        	else if ( p_create)
                        	{

				    if (XSSLog.m_bAdminTrace)
				    	XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:138", "Creating dynamic share for "+p_name);
		    
				    // The mapped entry name serves as both the share name and the base directory
				    // handed to the device context.
				    l_share = createSharedDevice(m_pm.getMappedEntryName(), l_vs, m_pm.getMappedEntryName());

				    m_shareCache.put( p_sess, l_share);
			    }
                            else
                            {
			    	if ( XSSLog.m_bAdminTrace)
				    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:140", "No share for "+p_name);
                            }
	    	        }
	            	}
           	    }
		}
		if ( XSSLog.m_bAdminTrace) 
		{
	    	    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:169",
	               (l_share == null?"Return [null]" : "Returning share " + l_share.getName()) +
	               " for user " + l_user.getPrincipalID());
		}

    	        return l_share;
    	    }

    	}
	catch (Exception l_e)
	{
            // Every exception from the lookup is logged and then rethrown unchanged to the caller.
            XSSLog.logException (XSSLog.ADMIN_ERROR, "SMBShareMapper:171",
                                 "Failure", l_e);

            throw l_e;
  	}
    }

    /**
     * Closes the context of each dynamic share cached for the session; a session that never
     * created one has no cache entry and returns at once.
     */
    public void deleteShares(SMBSrvSession p_sess)
    {
        SharedDeviceList shares = m_shareCache.getAll( p_sess);
        if (shares == null)
             return;

        Enumeration dyndynEnum = shares.enumerateShares();
        SharedDevice shr;
        while( dyndynEnum.hasMoreElements()){
            shr = (SharedDevice) dyndynEnum.nextElement();
            shr.getContext().CloseContext();

            if (XSSLog.m_bAdminTrace)
                XSSLog.log( XSSLog.ADMIN_TRACE, "SMBShareMapper:205",
                    "Deleted dynamic share " + shr);
        }
    }

    /**
     * Lists only the shares configured for the host's virtual server, not the per-session dynamic
     * ones; null from the configuration becomes an empty list.
     */
    public SharedDeviceList getShareList(String p_host, SMBSrvSession p_sess)
    {
        if (p_host == null || p_host.length() == 0 && p_sess.hasTargetNetBIOSName())
            p_host = p_sess.getTargetNetBIOSName();

        VirtualServer l_vs = getVirtualServerFromRequestHost(p_host);

        SharedDeviceList l_sdl = m_config.getSMBSharesForHost(l_vs);

        return l_sdl == null ? new SharedDeviceList() : l_sdl;
    }

    public void closeMapper()
    {
    }

    /**
     * Every share uses the one SMBDiskDriver instance; null is returned, after logging, when the
     * device context cannot be built.
     */
    protected DiskSharedDevice createSharedDevice(String p_shareName, 
	    VirtualServer p_vs, String p_directoryName)
    {

        SMBDiskDriver l_disk = SMBDiskDriver.getInstance();
        SMBBridelinDeviceContext l_devCtx = null;

        try
        {
            l_devCtx = new SMBBridelinDeviceContext( p_shareName, p_vs, p_directoryName);
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException (XSSLog.ADMIN_ERROR, "SMBShareMapper:149", l_xe);

            return null;
        }
        DiskSharedDevice l_share = new DiskSharedDevice( p_shareName, l_disk, l_devCtx, 8);
        return l_share;
    }

    /**
     * Resolves a host in three steps: the upper-cased host against each virtual server's NetBIOS
     * name, then against SMB-protocol network addresses, then the default virtual server. A
     * leading backslash drops the first two characters, so two backslashes followed by FILES1
     * become FILES1.
     */
    private VirtualServer getVirtualServerFromRequestHost(String p_host)
    {
        VirtualServer[] l_vss = VirtualServer.findVirtualServers();
        String l_host = p_host == null ? "" : p_host.toUpperCase();
        if (l_host.startsWith("\\"))
            l_host = l_host.substring(2 );

        for (int i = 0; i < l_vss.length; i++)
        {
            // NetBIOS names are compared as stored, so only names held in upper case can match the
            // upper-cased host.
            if (l_vss[i].getNetBIOSName().equals(l_host))
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:262", "Matched NetBIOS name '" + l_host + "' to virtual server '" + l_vss[i].getName() + "'");

                return l_vss[i];
            }
        }
        
        
        try {

            for (int i=0; i < l_vss.length; i++)
            {
                NetworkAddress[] l_nas = l_vss[i].findAllNetworkAddresses();
                for (int j = 0; j < l_nas.length; j++)
                {
                    // protocol 2 is an smb address
                    if (l_nas[j].getProtocol() == NetworkAddress.SMB_PROTOCOL &&
                        l_nas[j].getHost().toUpperCase().equals(l_host))
                    {
                        if (XSSLog.m_bAdminTrace)
                            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:281", "Matched smb network address '" + l_host + "' to " + "virtual server '" + l_vss[i].getName() + "'");

                        return l_vss[i];
                    }
                }
            }
        }
        catch (BridelinException l_xe)
        {
            // A lookup error ends the address scan early and falls through to the default virtual
            // server.
            XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBShareMapper:279", l_xe);
        }

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBShareMapper:264", "Failed to match UNC '"
                  + l_host + "' to a virtual server; " + "returning default virtual server.");

        return VirtualServer.getDefaultVirtualServer();
    }

    private SMBConfiguration m_config;
    /**
     * Per-session dynamic shares, filled by findShare and read by deleteShares.
     */
    private SMBSharedDeviceCache m_shareCache = new SMBSharedDeviceCache();
    private boolean m_debug = false;
    private PathMapper m_pm;

    private static final String ADMIN_SHARE = "IPC$";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBShareMapper.java,v 42.0 2003/12/05 01:58:34 devuser Exp $");
}
