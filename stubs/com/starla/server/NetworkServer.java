/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.server;

/** A server that starts and stops; here it only records whether it is active. */
public abstract class NetworkServer
{
	private volatile boolean m_active;

	public abstract void startServer() throws java.io.IOException;

	public abstract void shutdownServer(boolean p_immediate);

	public boolean isActive()
	{
		return m_active;
	}

	protected void setActive(boolean p_active)
	{
		m_active = p_active;
	}
}
