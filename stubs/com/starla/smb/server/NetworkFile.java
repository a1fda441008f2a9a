/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import java.io.IOException;

/** An open file of a disk share: its details and the abstract file operations. */
public abstract class NetworkFile
{
	private String m_name;
	private String m_fullName;
	private int m_attributes;
	private long m_creationDate;
	private long m_modifyDate;
	private int m_fileId;
	private long m_fileSize;
	private int m_grantedAccess;

	public NetworkFile(String p_name)
	{
		m_name = p_name;
	}

	public abstract void openFile(boolean p_create) throws IOException;

	public abstract int readFile(byte[] p_buf, int p_len, int p_pos, long p_fileOff) throws IOException;

	public abstract void writeFile(byte[] p_buf, int p_len, int p_pos, long p_fileOff) throws IOException;

	public abstract long seekFile(long p_pos, int p_typ) throws IOException;

	public abstract void flushFile() throws IOException;

	public abstract void truncateFile(long p_size) throws IOException;

	public abstract void closeFile() throws IOException;

	public abstract long currentPosition() throws IOException;

	public abstract boolean isEndOfFile() throws IOException;

	public void setAttributes(int p_attributes)
	{
		m_attributes = p_attributes;
	}

	public int getFileAttributes()
	{
		return m_attributes;
	}

	public void setCreationDate(long p_date)
	{
		m_creationDate = p_date;
	}

	public long getCreationDate()
	{
		return m_creationDate;
	}

	public void setModifyDate(long p_date)
	{
		m_modifyDate = p_date;
	}

	public long getModifyDate()
	{
		return m_modifyDate;
	}

	public void setFileId(int p_id)
	{
		m_fileId = p_id;
	}

	public int getFileId()
	{
		return m_fileId;
	}

	public void setFileSize(long p_size)
	{
		m_fileSize = p_size;
	}

	public long getFileSize()
	{
		return m_fileSize;
	}

	public void setFullName(String p_name)
	{
		m_fullName = p_name;
	}

	public String getFullName()
	{
		return m_fullName;
	}

	public void setName(String p_name)
	{
		m_name = p_name;
	}

	public String getName()
	{
		return m_name;
	}

	public void setGrantedAccess(int p_access)
	{
		m_grantedAccess = p_access;
	}

	public int getGrantedAccess()
	{
		return m_grantedAccess;
	}
}
