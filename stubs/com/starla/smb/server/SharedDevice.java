/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

/** A share: name, type (0 = disk), device context and comment. */
public class SharedDevice
{
	private final String m_name;
	private final int m_type;
	private final DeviceContext m_context;
	private String m_comment;

	protected SharedDevice(String p_name, int p_type, DeviceContext p_context)
	{
		m_name = p_name;
		m_type = p_type;
		m_context = p_context;
	}

	public String getName()
	{
		return m_name;
	}

	public int getType()
	{
		return m_type;
	}

	public DeviceContext getContext()
	{
		return m_context;
	}

	public String getComment()
	{
		return m_comment;
	}

	public void setComment(String p_comment)
	{
		m_comment = p_comment;
	}

	public String toString()
	{
		return "[" + m_name + ",type=" + m_type + "]";
	}
}
