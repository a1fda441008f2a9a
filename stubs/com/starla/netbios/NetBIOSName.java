/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.netbios;

/** A NetBIOS name with its type suffix, group flag and optional address. */
public class NetBIOSName
{
	private final String m_name;
	private final char m_type;
	private final boolean m_group;
	private final String m_address;

	public NetBIOSName(String p_name, char p_type, boolean p_group)
	{
		this(p_name, p_type, p_group, null);
	}

	public NetBIOSName(String p_name, char p_type, boolean p_group, String p_ipAddr)
	{
		m_name = p_name.toUpperCase();
		m_type = p_type;
		m_group = p_group;
		m_address = p_ipAddr;
	}

	public String getName()
	{
		return m_name;
	}

	public char getType()
	{
		return m_type;
	}

	public boolean isGroupName()
	{
		return m_group;
	}

	public String getIPAddress()
	{
		return m_address;
	}

	public String toString()
	{
		return m_name + "<" + Integer.toHexString(m_type) + ">" + (m_address == null ? "" : "/" + m_address);
	}
}
