/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

/** One client session: its id, the client information and the NetBIOS name it called. */
public class SMBSrvSession
{
	private final int m_id;
	private final ClientInfo m_client;
	private final String m_target;

	public SMBSrvSession(int p_id, ClientInfo p_client, String p_targetNetBIOSName)
	{
		m_id = p_id;
		m_client = p_client;
		m_target = p_targetNetBIOSName;
	}

	public boolean hasTargetNetBIOSName()
	{
		return m_target != null;
	}

	public String getTargetNetBIOSName()
	{
		return m_target;
	}

	public ClientInfo getClientInformation()
	{
		return m_client;
	}

	public int getSessionId()
	{
		return m_id;
	}
}
