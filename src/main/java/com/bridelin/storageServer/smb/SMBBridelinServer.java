package com.bridelin.storageServer.smb;

import com.starla.netbios.server.NetBIOSNameServer;
import com.starla.server.NetworkServer;
import com.starla.smb.mailslot.HostAnnouncer;
import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.ClientInfoFactory;
import com.starla.smb.server.SMBServer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Holds a single SMB server, its host announcers and the NetBIOS name server, and starts or stops
 * them together as the configuration requires.
 */
public class SMBBridelinServer
{
	public static SMBBridelinServer getInstance()
	{
		// This is null only while this class's static initialisation is still in progress, for
		// example when an earlier static initialiser calls back here.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	/**
	 * if SMB is enabled,
	 * if the smb server is not yet started or changes are detected
	 * start the SMB server
	 */
	public void startIfNecessary()
	{
		if (!ServerGroup.getCurrentServerGroup().isSMBEnabled()) {
			// return silently, no need for explanations when SMB is off.
			return;
		}

		SMBConfiguration l_config = new SMBConfiguration();
		// A fresh configuration is compared with the last one started. Only a first call, a
		// difference or a failed last start triggers a full stop and start.
		if ((m_config == null) || (!l_config.equals(m_config))) {
			m_config = l_config;
			startRunning(l_config);
		} else {
			if (XSSLog.m_bAdminTrace)
				XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinServer:25", "No change");
		}
	}

	/** 
	 * force the SMB server to stop and start again, even if the
	 * configuration has not changed.
	 */
	public void restart()
	{
		// Clearing the remembered configuration makes the comparison in startIfNecessary fail, so
		// the servers always restart.
		m_config = null;
		startIfNecessary();
	}

	/**
	 * shut down the SMB server and name server
	 */
	public synchronized void stopRunning()
	{
		// If m_server is null, nothing was started, and the announcers and name server are not
		// touched either.
		if (m_server == null) 
			return;
		if (XSSLog.m_bAdminTrace)
			XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinServer:94", "Requesting SMB server shutdown"); 

		if (m_announcers != null) {
			// Entries are null for virtual servers that had no shares, so they are skipped.
			for (int i = 0; i < m_announcers.length; i++) {
				if (m_announcers[i] != null) {
					m_announcers[i].shutdownAnnouncer();	
					m_announcers[i] = null;
				}
			}
		}

		if (m_nameServer != null) {
			m_nameServer.shutdownServer(true);
			m_nameServer = null;
		}

		if (m_server != null) {
			m_server.shutdownServer(false);
			int l_waits = 0;
			// This waits at most 20 sleeps of 100 ms, about 2 seconds. An interrupt only cuts one
			// sleep short and still counts as a wait.
			while ( ( ((NetworkServer) m_server).isActive()) && (l_waits++ < MAX_SHUTDOWN_WAITS)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException l_ie) {}
			}
			if (((NetworkServer) m_server).isActive()) 
				XSSLog.log(XSSLog.ADMIN_ERROR, "SMBBridelinServer:106", "Unable to shut down SMB server");
			else if (XSSLog.m_bAdminTrace)
				XSSLog.log(XSSLog.ADMIN_INFO, "SMBBridelinServer:110", "SMB server shut down");
			// The reference is cleared even if the server is still active, so a later stop will
			// not wait on it again.
			m_server = null;
		}
	}

	/**
	 * start the SMB server, a host announcer for each virtual server with shares,
	 * and the NetBIOS name server
	 */
	private synchronized void startRunning(SMBConfiguration p_config)
	{
		// Any running servers are stopped first, so that ports and announcers are released before
		// new ones are created.
		stopRunning();
		try {
			ClientInfoFactory l_factory = SMBBridelinClientInfoFactory.getInstance();
			// @see com.starla.smb.server.ClientInfo#setFactory
			ClientInfo.setFactory(l_factory);
			m_server = new SMBServer(p_config);
			if (XSSLog.m_bAdminTrace)
				XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinServer:66", "Starting SMB server");
			m_server.startServer();

			VirtualServer[] l_vs = VirtualServer.findVirtualServers();
			// Array slots line up with the virtual server indexes. A slot stays null when that
			// server has no shares.
			m_announcers = new HostAnnouncer[l_vs.length];
			for (int i = 0; i < l_vs.length; i++) {
				// Here m_config is the same object as p_config, because startIfNecessary assigns
				// it before calling this.
				if (m_config.getSMBSharesForHost(l_vs[i]).numberOfShares() > 0) {
					m_announcers[i] = new HostAnnouncer();
					m_announcers[i].addHostName(l_vs[i].getNetBIOSName());
					m_announcers[i].setDomain(p_config.getDomainName());
					m_announcers[i].setComment(l_vs[i].getName());
					m_announcers[i].setBindAddress(p_config.getSMBBindAddress());
					m_announcers[i].setBroadcastAddress(p_config.getBroadcastMask());
					m_announcers[i].setServerType(p_config.getServerType());
					m_announcers[i].start();
					if (XSSLog.m_bAdminTrace)
						XSSLog.log(XSSLog.ADMIN_TRACE, "SMBServer:93", "Starting announcer for " + l_vs[i].getNetBIOSName()); 
				}
			}
			m_nameServer = new NetBIOSNameServer(p_config);
			m_nameServer.startServer();
			// This is a fixed two-second pause after the name server starts and before aliases are
			// added. An interrupt ends it early.
			try { Thread.sleep(2000); } catch (InterruptedException l_ie) {}

			// see if we need to add any alias names and associate with the machine
			Vector l_names = p_config.getAliasNames();
			for (int i = 0; i < l_names.size(); i++) {
				String l_alias = (String) l_names.get(i);
				// Each alias is registered under two NetBIOS suffixes: 0x20, the file server
				// service, and 0x00, the workstation name.
				addName(l_alias, (char) 0x20, p_config.getSMBBindAddress());
				addName(l_alias, (char) 0x0, p_config.getSMBBindAddress());
				if (XSSLog.m_bAdminTrace)
					XSSLog.log(XSSLog.ADMIN_TRACE, "SMBBridelinServer:111", "Adding '" + l_alias + "' to the " +
						"NetBIOS name server");
			}
		} catch (BindException l_be) {
			// BindException must be caught before IOException because it is a subclass of it.
			// Components started before the failure stay referenced, and the next stopRunning
			// shuts them down.
			XSSLog.log(XSSLog.ADMIN_ERROR, "SMBBridelinServer:138", "Failed to start SMB server, address binding " +
				"exception: " + l_be.getMessage());
			m_config = null;
		} catch (IOException l_ioe) {
			XSSLog.logException(XSSLog.ADMIN_ERROR, "SMBBridelinServer:85", "Failed to start SMB server:", l_ioe);
			m_config = null;
		}
	}

	/**
	 * add an alias for this service
	 * @param p_alias - a NetBIOS-compatible machine name to map to this server.
	 * @param p_type - the NetBIOS name type code.
	 * @param p_addr - the network address for this name
	 */
	private void addName(String p_alias, char p_type, InetAddress p_addr)
		throws IOException
	{
		com.starla.netbios.NetBIOSName l_netBIOSName;
		// With no bind address, the name is registered without an explicit host address.
		if (p_addr == null) {
			l_netBIOSName = new com.starla.netbios.NetBIOSName(p_alias, p_type, false);
		} else {
			l_netBIOSName = new com.starla.netbios.NetBIOSName(p_alias, p_type, false, 
				p_addr.getHostAddress());
		}	
		m_nameServer.AddName(l_netBIOSName);
	}

	private SMBBridelinServer()
	{
	}

	// RCS field
	private static final String RCSVersion   = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/SMBBridelinServer.java,v 42.1 2004/07/21 04:22:53 dev_a Exp $");
///////////////////////////////////////////////////////////////////////////
//                         PRIVATE VARIABLES                             //
///////////////////////////////////////////////////////////////////////////
	private SMBServer m_server;
	private SMBConfiguration m_config;
	private HostAnnouncer[] m_announcers;	// one per virtual server
	private NetBIOSNameServer m_nameServer;
	private static final int MAX_SHUTDOWN_WAITS = 20;	// 2 seconds max wait
	
///////////////////////////////////////////////////////////////////////////
//                         STATIC VARIABLES                              //
///////////////////////////////////////////////////////////////////////////
	private static SMBBridelinServer m_singleton = new SMBBridelinServer();
}
