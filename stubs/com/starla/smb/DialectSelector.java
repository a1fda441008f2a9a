/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb;

import java.util.BitSet;

/** The set of SMB dialects a server accepts. */
public class DialectSelector
{
	private final BitSet m_dialects = new BitSet();

	public void AddDialect(int p_dialect)
	{
		m_dialects.set(p_dialect);
	}

	public boolean hasDialect(int p_dialect)
	{
		return m_dialects.get(p_dialect);
	}
}
