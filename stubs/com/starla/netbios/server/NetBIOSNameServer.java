/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.netbios.server;

import java.util.Vector;

import com.starla.netbios.NetBIOSName;
import com.starla.server.NetworkServer;
import com.starla.smb.server.ServerConfiguration;

/** Keeps the names added to it; answers no name queries on the network. */
public class NetBIOSNameServer extends NetworkServer
{
	private final ServerConfiguration m_config;
	private final Vector m_names = new Vector();

	public NetBIOSNameServer(ServerConfiguration p_config) throws java.io.IOException
	{
		m_config = p_config;
	}

	public void AddName(NetBIOSName p_name) throws java.io.IOException
	{
		m_names.add(p_name);
	}

	public Vector getNames()
	{
		return m_names;
	}

	public void startServer()
	{
		setActive(true);
	}

	public void shutdownServer(boolean p_immediate)
	{
		setActive(false);
	}
}
