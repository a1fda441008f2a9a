/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

public class DeviceContext
{
	private final String m_name;
	private boolean m_available = true;

	public DeviceContext(String p_name)
	{
		m_name = p_name;
	}

	public String getDeviceName()
	{
		return m_name;
	}

	public boolean isAvailable()
	{
		return m_available;
	}

	public void CloseContext()
	{
		m_available = false;
	}
}
