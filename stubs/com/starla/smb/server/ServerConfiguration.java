/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import java.net.InetAddress;
import java.util.Vector;

import com.starla.debug.Debug;
import com.starla.smb.DialectSelector;

/** The settings of an SMB server: names, addresses, protocols, shares, authenticator and share mapper. */
public class ServerConfiguration
{
	/** Server type bits announced: workstation (0x1) and server (0x2). */
	private static final int DEFAULT_SERVER_TYPE = 0x3;

	private String m_name;
	private InetAddress m_smbBind;
	private InetAddress m_netBIOSBind;
	private String m_broadcastMask;
	private String m_domain;
	private final Vector m_aliases = new Vector();
	private final DialectSelector m_dialects = new DialectSelector();
	private boolean m_hostAnnouncer;
	private boolean m_netBIOSSMB;
	private boolean m_tcpipSMB;
	private Debug m_debug;
	private boolean m_netBIOSDebug;
	private boolean m_hostAnnounceDebug;
	private int m_sessionDebug;
	private Authenticator m_authenticator;
	private ShareMapper m_shareMapper;
	private final SharedDeviceList m_shares = new SharedDeviceList();
	private int m_serverType = DEFAULT_SERVER_TYPE;

	public ServerConfiguration()
	{
	}

	public String getServerName() { return m_name; }
	public void setServerName(String p_name) { m_name = p_name; }
	public InetAddress getSMBBindAddress() { return m_smbBind; }
	public void setSMBBindAddress(InetAddress p_addr) { m_smbBind = p_addr; }
	public InetAddress getNetBIOSBindAddress() { return m_netBIOSBind; }
	public void setNetBIOSBindAddress(InetAddress p_addr) { m_netBIOSBind = p_addr; }
	public String getBroadcastMask() { return m_broadcastMask; }
	public void setBroadcastMask(String p_mask) { m_broadcastMask = p_mask; }
	public String getDomainName() { return m_domain; }
	public void setDomainName(String p_domain) { m_domain = p_domain; }
	public void addAliasName(String p_alias) { m_aliases.add(p_alias); }
	public Vector getAliasNames() { return m_aliases; }
	public DialectSelector getEnabledDialects() { return m_dialects; }
	public boolean hasHostAnnouncer() { return m_hostAnnouncer; }
	public void setHostAnnouncer(boolean p_on) { m_hostAnnouncer = p_on; }
	public boolean hasNetBIOSSMB() { return m_netBIOSSMB; }
	public void setNetBIOSSMB(boolean p_on) { m_netBIOSSMB = p_on; }
	public boolean hasTcpipSMB() { return m_tcpipSMB; }
	public void setTcpipSMB(boolean p_on) { m_tcpipSMB = p_on; }
	public Debug getDebug() { return m_debug; }
	public void setDebug(Debug p_debug) { m_debug = p_debug; }
	public void setNetBIOSDebug(boolean p_on) { m_netBIOSDebug = p_on; }
	public void setHostAnnounceDebug(boolean p_on) { m_hostAnnounceDebug = p_on; }
	public int getSessionDebugFlags() { return m_sessionDebug; }
	public void setSessionDebugFlags(int p_flags) { m_sessionDebug = p_flags; }
	public Authenticator getAuthenticator() { return m_authenticator; }
	public void setAuthenticator(Authenticator p_auth) { m_authenticator = p_auth; }
	public ShareMapper getShareMapper() { return m_shareMapper; }
	public void setShareMapper(ShareMapper p_mapper) { m_shareMapper = p_mapper; }
	public SharedDeviceList getShares() { return m_shares; }
	public int getServerType() { return m_serverType; }
}
