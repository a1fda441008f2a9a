/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import java.util.Enumeration;
import java.util.Vector;

/** Shares by name; share names compare without case. */
public class SharedDeviceList
{
	private final Vector m_shares = new Vector();

	public SharedDeviceList()
	{
	}

	public synchronized boolean addShare(SharedDevice p_share)
	{
		if (findShare(p_share.getName()) != null)
			return false;
		m_shares.add(p_share);
		return true;
	}

	public synchronized SharedDevice findShare(String p_name)
	{
		for (int i = 0; i < m_shares.size(); i++) {
			SharedDevice l_share = (SharedDevice) m_shares.get(i);
			if (l_share.getName().equalsIgnoreCase(p_name))
				return l_share;
		}
		return null;
	}

	public Enumeration enumerateShares()
	{
		return ((Vector) m_shares.clone()).elements();
	}

	public int numberOfShares()
	{
		return m_shares.size();
	}
}
