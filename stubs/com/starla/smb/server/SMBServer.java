/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import com.starla.server.NetworkServer;

/** Holds the configuration it was given; opens no socket. */
public class SMBServer extends NetworkServer
{
	private final ServerConfiguration m_config;

	public SMBServer(ServerConfiguration p_config) throws java.io.IOException
	{
		m_config = p_config;
	}

	public ServerConfiguration getConfiguration()
	{
		return m_config;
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
