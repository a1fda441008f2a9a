package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * This class encapsulates the data needed to create a new file system entry 
 * and populate its contents.
 */
public class CreateDirectoryData
{
	/**
	 * Quotas are stored as Long so that null can mean "not set". The constructor and field
	 * defaults leave both quotas null until a setter is called.
	 */
	protected VirtualServer m_virtualServer;
	
	protected String m_parentEntryName;
	
	protected String m_name;
	
	protected Long m_quota;
	
	protected Long m_bandwidthQuota;
	
	protected boolean m_overwrite;
	
	protected String m_ownerPrincipalID;
	
	protected String m_trashcan;
	
	protected boolean m_quotaProtected;
	
	protected String m_childInheritOnCreate;

	public CreateDirectoryData(VirtualServer p_virtualServer, String p_parentEntryName, String p_name, String p_ownerPrincipalID)
	{
		m_virtualServer = p_virtualServer;
		m_parentEntryName = p_parentEntryName;
		m_name = p_name;
		m_ownerPrincipalID = p_ownerPrincipalID;
		m_overwrite = false;
		m_quota = null;
		m_trashcan = null;
		m_quotaProtected = false;
		m_childInheritOnCreate = null;
	}
	
	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}
	
	public String getParentEntryName()
	{
		return m_parentEntryName;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public Long getQuota()
	{
		return m_quota;
	}
	
	public Long getBandwidthQuota()
	{
		return m_bandwidthQuota;
	}

	public boolean getOverwriteFlag()
	{
		return m_overwrite;
	}
	
	public String getOwnerPrincipalID()
	{
		return m_ownerPrincipalID;
	}
	
	public String getTrashcan()
	{
		return m_trashcan;
	}
	
	public boolean getQuotaProtectedFlag()
	{
		return m_quotaProtected;
	}
	
	public String getChildInheritOnCreate()
	{
		return m_childInheritOnCreate;
	}

	/**
	 * Set the overwrite flag for this directory.  If a conflict is found and the overwrite flag is true, an
	 * attempt will be made to update the existing entry.  If the overwrite flag is true, the name of the
	 * check-in folder (if provided) will be ignored.
	 * 
	 * <p>Default value if this method is not called is false.</p>
	 */
	public void setOverwriteFlag(boolean p_overwrite)
	{
		m_overwrite = p_overwrite;
	}
	
	/**
	 * Set the quota for the new directory in bytes
	 * 
	 * <p>The default entry value if not set is -1.</p>
	 */
	public void setQuota(long p_quota)
	{
		// After this call getQuota never returns null, even for a negative value.
		m_quota = new Long(p_quota);
	}
	
	/**
	 * Set the bandwidth quota for the new directory in bytes
	 * 
	 * <p>The default entry value if not set is -1.</p>
	 */
	public void setBandwidthQuota(long p_quota)
	{
		m_bandwidthQuota = new Long(p_quota);
	}
	
	/**
	 * Set the trashcan name
	 */
	public void setTrashcan(String p_trashcan)
	{
		m_trashcan = p_trashcan;
	}
	
	/**
	 * Set the quotaProtected flag
	 */
	public void setQuotaProtectedFlag(boolean p_quotaProtected)
	{
		m_quotaProtected = p_quotaProtected;
	}
	
	/**
	 * Set the childInheritOnCreate string
	 */
	public void setChildInheritOnCreate(String p_childInherit)
	{
		m_childInheritOnCreate = p_childInherit;
	}
	
	/**
	 * Identity is virtual server, parent name and name only. Quotas, owner, flags and trashcan are
	 * ignored. All three fields must be non-null, or this throws NullPointerException.
	 */
	public boolean equals(Object p_obj)
	{
		if(this == p_obj)
		{
			return true;
		}
	
		if(p_obj == null)
		{
			return false;
		}
	
		if(p_obj.getClass() != this.getClass())
		{
			return false;
		}
		CreateDirectoryData p_cd = (CreateDirectoryData)p_obj;  
	
		return (p_cd.getVirtualServer().equals(this.getVirtualServer()) &&
				p_cd.getParentEntryName().equals(this.getParentEntryName()) && 
				p_cd.getName().equals(this.getName()));
	}

	public int hashCode()
	{
	// Since + binds tighter than ^, this is the server hash XORed with (parent hash + name hash).
	// For example, 6 ^ (1 + 2) gives 5.
	return this.getVirtualServer().hashCode() ^ this.getParentEntryName().hashCode() + this.getName().hashCode();
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/CreateDirectoryData.java,v 42.4 2004/07/20 20:30:31 asmith Exp $");
}
