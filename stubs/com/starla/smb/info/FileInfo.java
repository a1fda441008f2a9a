/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.info;

/** Details of one file or directory; a date of 0 means none. */
public class FileInfo
{
	private String m_path;
	private String m_name;
	private long m_size;
	private int m_attributes;
	private long m_creation;
	private long m_modify;
	private int m_fileId;

	public FileInfo()
	{
	}

	public int getFileAttributes()
	{
		return m_attributes;
	}

	public void setFileAttributes(int p_attributes)
	{
		m_attributes = p_attributes;
	}

	public boolean hasCreationDateTime()
	{
		return m_creation != 0L;
	}

	public long getCreationDateTime()
	{
		return m_creation;
	}

	public void setCreationDateTime(long p_time)
	{
		m_creation = p_time;
	}

	public boolean hasModifyDateTime()
	{
		return m_modify != 0L;
	}

	public long getModifyDateTime()
	{
		return m_modify;
	}

	public void setModifyDateTime(long p_time)
	{
		m_modify = p_time;
	}

	public int getFileId()
	{
		return m_fileId;
	}

	public void setFileId(int p_id)
	{
		m_fileId = p_id;
	}

	public long getSize()
	{
		return m_size;
	}

	public void setSize(long p_size)
	{
		m_size = p_size;
	}

	public String getPath()
	{
		return m_path;
	}

	public void setPath(String p_path)
	{
		m_path = p_path;
	}

	public String getFileName()
	{
		return m_name;
	}

	public void setFileName(String p_name)
	{
		m_name = p_name;
	}

	public String toString()
	{
		return "[" + m_path + "," + m_name + ",size=" + m_size + ",attr=0x" + Integer.toHexString(m_attributes) + "]";
	}
}
