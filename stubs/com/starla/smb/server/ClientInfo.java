/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

/** The logon name and password a client sent. */
public class ClientInfo
{
	private static ClientInfoFactory s_factory;

	private final String m_user;
	private final byte[] m_password;
	private byte[] m_ansiPassword;

	protected ClientInfo(String p_user, byte[] p_password)
	{
		m_user = p_user;
		m_password = p_password;
	}

	public static void setFactory(ClientInfoFactory p_factory)
	{
		s_factory = p_factory;
	}

	/** Builds the client information of a session setup through the factory set, if any. */
	public static ClientInfo createInfo(String p_user, byte[] p_password)
	{
		return s_factory != null ? s_factory.createInfo(p_user, p_password) : new ClientInfo(p_user, p_password);
	}

	public String getUserName()
	{
		return m_user;
	}

	public byte[] getPassword()
	{
		return m_password;
	}

	public boolean hasANSIPassword()
	{
		return m_ansiPassword != null;
	}

	public byte[] getANSIPassword()
	{
		return m_ansiPassword;
	}

	public void setANSIPassword(byte[] p_password)
	{
		m_ansiPassword = p_password;
	}
}
