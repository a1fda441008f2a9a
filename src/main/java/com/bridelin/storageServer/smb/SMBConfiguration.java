/*
 * Builds the SMB server configuration from the current server group and the known virtual servers,
 * all inside the constructor through internalInit. It sets the NetBIOS name and aliases, the bind
 * and broadcast addresses, the workgroup, debug flags and protocols. It also installs an
 * SMBAuthenticator and an SMBShareMapper. It then publishes every SMBShare in the server-wide
 * share list and in a per-virtual-server SharedDeviceList kept in m_shareHash. equals compares two
 * configurations by name, addresses, domain, debug level and their shares in order.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.DialectSelector;
import com.starla.smb.server.DiskSharedDevice;
import com.starla.smb.server.InvalidConfigurationException;
import com.starla.smb.server.ServerConfiguration;
import com.starla.smb.server.SharedDevice;
import com.starla.smb.server.SharedDeviceList;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Configure SMB after ServerGroup is configured.
 */
public class SMBConfiguration extends ServerConfiguration {

    /**
     * All setup runs in the constructor, so ServerGroup and VirtualServer state must already be
     * available when an instance is created.
     */
    public SMBConfiguration()
    {
        super();
        internalInit();
    }

    /**
     * Return the debug level.
     */
    public int getDebugLevel()
    {
    	return m_debugLevel;
    }

    /**
     * Return all published SMB shares.
     */
    public SMBShare[] getSMBShares()
    {
    	return m_shares;
    }

    /**
     * Return all published SMB shares for the given host.
     */
    public SharedDeviceList getSMBSharesForHost(VirtualServer p_vs)
    {
    	// Returns null for a virtual server that was not found when internalInit ran, since only
    	// those servers were given a list.
    	return (SharedDeviceList) m_shareHash.get(p_vs);
    }

    /**
     * Perform a simple comparison.
     */
    public boolean equals(Object p_obj)
    {
    	boolean l_test = false;
    	// Requires exactly the same runtime class; an instance of a subclass never compares equal.
    	if(p_obj != null && p_obj.getClass().equals(getClass())) {
    		SMBConfiguration l_sc = (SMBConfiguration) p_obj;
    		// The share arrays must both be null, or have equal length and match element by
    		// element in the same order.
    		l_test = safeEquals(getServerName(), l_sc.getServerName()) &&
    		    safeEquals(getSMBBindAddress(), l_sc.getSMBBindAddress()) &&
		    safeEquals(getBroadcastMask(), l_sc.getBroadcastMask()) &&
		    safeEquals(getDomainName(), l_sc.getDomainName()) &&
		    (getSMBShares() == null ? l_sc.getSMBShares() == null :
		     l_sc.getSMBShares() != null && getSMBShares().length == l_sc.getSMBShares().length) &&
		    getDebugLevel() == l_sc.getDebugLevel();
    		SMBShare[] l_thatShare = l_sc.getSMBShares();
    		for(int i = 0; l_test && l_thatShare != null && i < l_thatShare.length; i++) {
    			l_test &= getSMBShares()[i].equals(l_thatShare[i]);
    		}
    	}
    	return l_test;
    }

    private void internalInit()
    {
        // load the NetBIOS name
	//
        setServerName( VirtualServer.getDefaultVirtualServer().getNetBIOSName() );

	// sort out the bind address
	//
	ServerGroup l_sg = ServerGroup.getCurrentServerGroup();
	InetAddress l_bind = l_sg.getSMBBindAddress();
	InetAddress l_netmask = l_sg.getSMBNetmask();
	// Without both a bind address and a netmask, no bind address is set and the all-ones broadcast
	// mask is used.
	if(l_bind != null && l_netmask != null) {
	    setSMBBindAddress(l_bind);
	    setBroadcastMask(computeBroadcastAddress(l_bind, l_sg.getSMBNetmask()));
	} else {
	    setBroadcastMask("255.255.255.255");
	}

	// Clear the NetBIOS bind address
	//
	setNetBIOSBindAddress(null);

	// Set workgroup
	//
	setDomainName(l_sg.getSMBWorkgroup());

	// Set the JLAN debug level
	//
	try {
	// The parameter is cast to IntegerParameter. If reading it throws, m_debugLevel stays 0 and
	// the debug setup below is skipped.
	setDebugLevel(((IntegerParameter)
		       l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL)).
	              getIntValue());
	} catch (BridelinException l_xe) {
	    XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBConfiguration:124", "Unable to set debug level", l_xe);
	}

	// Add any additional aliases names
	//
	VirtualServer[] l_vs = VirtualServer.findVirtualServers();
	for (int i = 0; i < l_vs.length; i++) {
	    addAliasName(l_vs[i].getNetBIOSName());
	    // Each virtual server gets an empty list up front so that the share loop below can add to
	    // it.
	    m_shareHash.put(l_vs[i], new SharedDeviceList());
	}

	// Add an SMB dialect
	//
	DialectSelector l_dialects = getEnabledDialects();
	l_dialects.AddDialect(7);

	// Disable host announcing
	//
	setHostAnnouncer(false);

	// Protocols and debug switches
	//
	setNetBIOSSMB(true);
	setTcpipSMB(true);
	// The debug level is a bit field: 0x400000 turns on host announce debug, 0x200000 turns on
	// NetBIOS debug, and the low 21 bits become the session flags. For example, 0x200005 enables
	// NetBIOS debug with session flags 5.
	if (getDebugLevel() > 0) {
	    setDebug(new JLanDebug());
	    if ((getDebugLevel() & NETBIOS_DEBUG_MASK) > 0) setNetBIOSDebug(true);
	    if ((getDebugLevel() & HOST_ANNOUNCE_DEBUG_MASK) > 0) setHostAnnounceDebug(true);
	    setSessionDebugFlags(getDebugLevel() & SESSION_DEBUG_MASK);
	}

	// Our authenticator
	//
	setAuthenticator(new SMBAuthenticator());

	// Configure shares
	//
	SMBShareMapper l_sm = new SMBShareMapper();
	try
	{
    	// If initialization throws, the mapper is not installed, but it is still used below to
    	// create the share devices.
    	l_sm.initializeMapper( this, new NameValueList() );
    	setShareMapper( l_sm );
    } catch (InvalidConfigurationException l_ice) {
        XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBConfiguration:96", "Unable to initialize mapper; arbitrary SMB shares will function", l_ice);
    }

	try {
	    // If getAllShares throws, m_shares stays null and no share is published. If a later step
	    // throws, the shares already added stay published.
	    m_shares = SMBShare.getAllShares();
	    for (int i = 0; i < m_shares.length; i++) {
		// The SMBShareMapper generates the modified share name on
		// the fly, so we have to call createSharedDevice to obtain
		// it.
		//
		DiskSharedDevice l_diskDev =
		    l_sm.createSharedDevice(m_shares[i].getName(), m_shares[i].getVirtualServer(),
					    m_shares[i].getDirectory());

		l_diskDev.setComment(m_shares[i].getComment());
		// Each device is added to both the server-wide share list and its own virtual server's
		// list.
		getShares().addShare(l_diskDev);
		SharedDeviceList l_sdl =
		    (SharedDeviceList) m_shareHash.get(m_shares[i].getVirtualServer());
		l_sdl.addShare(l_diskDev);
	    }
	} catch (BridelinException l_ie) {
	    XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBConfiguration:109", "Unable to advertise shares", l_ie);
	}
    }

    private void setDebugLevel(int p_debugLevel)
    {
    	m_debugLevel = p_debugLevel;
    }

    /**
     * Compute a broadcast address based on an IP address and subnet
     * mask.  Do not assume that the IP address is in successive dotted
     * quad form or that the subnet mask is in CIDR form.
     */
    private String computeBroadcastAddress(InetAddress p_ip, InetAddress p_subnet)
    {
    	// A null IP falls back to the local host's address.
    	byte[] l_ip = p_ip != null ? p_ip.getAddress() : findAnInterfaceAddress().getAddress();
    	byte[] l_sn = p_subnet.getAddress();
    	String l_broadcast = "";
    	for (int i = 0; i < l_ip.length && i < l_sn.length; i++) {
    		// keep only the network bits
    		l_ip[i] &= l_sn[i];
    		// set all host bits to get the broadcast address
    		l_ip[i] |= ~l_sn[i];
    		if (l_broadcast.length() > 0) l_broadcast += ".";
    		l_broadcast += l_ip[i] & 0xff;
    	}

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "SMBConfiguration:209", "Computed broadcast address " + l_broadcast);
        }
    	return l_broadcast;
    }

    private InetAddress findAnInterfaceAddress() {
        InetAddress l_address = null;
        try {
            String l_hostname = InetAddress.getLocalHost().getHostName();
            // A host name of localhost counts as a failure, and the method returns null.
            if ( l_hostname.equals("localhost") ) {
                XSSLog.log(XSSLog.ADMIN_ERROR, "SMBConfiguration:216", "Unable to obtain interface address from " + l_hostname);
            }
            else {
                l_address = InetAddress.getByName(l_hostname);
                if (XSSLog.m_bAdminTrace) {
                    XSSLog.log(XSSLog.ADMIN_TRACE, "SMBConfiguration:220", "Obtaining interface address from " + l_hostname);
                }
            }
        }
        catch ( IOException l_ioe ) {
            XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBConfiguration:224", "Unable to obtain interface address", l_ioe);
        }
        return l_address;
    }

    private boolean safeEquals(Object p_a, Object p_b) {
	// Two nulls are equal; for a null and a non-null value, the non-null side's equals decides.
	return p_a != null ? p_a.equals(p_b) : (p_b == null ? true : p_b.equals(p_a));
    }

    private int m_debugLevel;

    private SMBShare[] m_shares;

    //
    // Per-virtual-host share list
    //
    private Hashtable m_shareHash = new Hashtable();

    private static final int HOST_ANNOUNCE_DEBUG_MASK = 0x400000;
    private static final int NETBIOS_DEBUG_MASK = 0x200000;
    private static final int SESSION_DEBUG_MASK = 0x1FFFFF;

    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBConfiguration.java,v 42.1 2004/01/13 00:03:57 jsmith Exp $" );
}
