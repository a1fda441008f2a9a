/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

/** A disk share; hands out the disk driver that serves its files. */
public class DiskSharedDevice extends SharedDevice
{
	private final DiskInterface m_driver;
	private final int m_attributes;

	public DiskSharedDevice(String p_name, DiskInterface p_driver, DiskDeviceContext p_context, int p_attributes)
	{
		super(p_name, 0, p_context);
		m_driver = p_driver;
		m_attributes = p_attributes;
	}

	public DiskInterface getDiskInterface()
	{
		return m_driver;
	}

	public DiskDeviceContext getDiskContext()
	{
		return (DiskDeviceContext) getContext();
	}

	public int getAttributes()
	{
		return m_attributes;
	}
}
