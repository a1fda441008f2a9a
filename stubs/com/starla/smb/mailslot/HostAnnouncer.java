/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.mailslot;

import java.net.InetAddress;
import java.util.Vector;

/** Holds the host announcement settings and waits until shut down; sends no announcement. */
public class HostAnnouncer extends Thread
{
	private final Vector m_names = new Vector();
	private String m_domain;
	private String m_comment;
	private InetAddress m_bindAddress;
	private String m_broadcast;
	private int m_serverType;
	private volatile boolean m_shutdown;

	public HostAnnouncer()
	{
		setDaemon(true);
		setName("HostAnnouncer");
	}

	public void addHostName(String p_name)
	{
		m_names.add(p_name);
	}

	public void setDomain(String p_domain)
	{
		m_domain = p_domain;
	}

	public void setComment(String p_comment)
	{
		m_comment = p_comment;
	}

	public void setBindAddress(InetAddress p_addr)
	{
		m_bindAddress = p_addr;
	}

	public void setBroadcastAddress(String p_addr)
	{
		m_broadcast = p_addr;
	}

	public void setServerType(int p_type)
	{
		m_serverType = p_type;
	}

	public void shutdownAnnouncer()
	{
		m_shutdown = true;
		interrupt();
	}

	public void run()
	{
		while (!m_shutdown) {
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException l_ie) {}
		}
	}
}
