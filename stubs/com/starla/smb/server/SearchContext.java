/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

/** A directory search in progress. */
public abstract class SearchContext
{
	private String m_searchString;

	public SearchContext()
	{
	}

	public void setSearchString(String p_search)
	{
		m_searchString = p_search;
	}

	public String getSearchString()
	{
		return m_searchString;
	}

	public abstract int getResumeId();

	public abstract boolean hasMoreFiles();

	public abstract boolean nextFileInfo(SMBSrvFileInfo p_info);

	public abstract String nextFileName();

	public abstract boolean restartAt(int p_resumeId);

	public abstract boolean restartAt(SMBSrvFileInfo p_info);
}
