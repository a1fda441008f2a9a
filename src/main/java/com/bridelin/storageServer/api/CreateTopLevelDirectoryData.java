package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * This class encapsulates the data needed to create a new top level directory
 * 
 */
public class CreateTopLevelDirectoryData
{
	protected VirtualServer m_virtualServer;
	
	protected String m_tlDirectoryName;
	
	protected String m_documentStoreName;
	
	/**
	 * These are primitive longs, so there is no "not set" state. The quota starts at -1 and the
	 * bandwidth quota starts from Parameters.
	 */
	protected long m_quota;
	
	protected long m_bandwidthQuota;
	
	protected String m_ownerPrincipalID;
	
	protected String m_trashcan;
	
	protected boolean m_quotaProtected;
	
	protected String m_childInheritOnCreate;

	public CreateTopLevelDirectoryData(VirtualServer p_virtualServer, String p_tlDirectoryName, String p_documentStoreName, String p_ownerPrincipalID)
	{
		m_virtualServer = p_virtualServer;
		m_tlDirectoryName = p_tlDirectoryName;
		m_documentStoreName = p_documentStoreName;
		m_ownerPrincipalID = p_ownerPrincipalID;
		m_quota = -1L;
		// The value is read once at construction. Changing the parameter later does not affect
		// objects that already exist.
		m_bandwidthQuota = Parameters.getNewUserBandwidthQuotaBytes();
		m_trashcan = null;
		m_quotaProtected = false;
		m_childInheritOnCreate = null;
	}
	
	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}
	
	public String getTopLevelDirectoryName()
	{
		return m_tlDirectoryName;
	}
	
	public String getDocumentStoreName()
	{
		return m_documentStoreName;
	}
	
	public long getQuota()
	{
		return m_quota;
	}
	
	public long getBandwidthQuota()
	{
		return m_bandwidthQuota;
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
	 * Set the quota for the new top level directory in bytes
	 * 
	 * <p>The default entry value if not set is -1.</p>
	 */
	public void setQuota(long p_quota)
	{
		m_quota = p_quota;
	}
	
	/**
	 * Set the bandwidth quota for the new top level directory in bytes
	 * 
	 * <p>The default value if not set is the new user bandwidth quota.</p>
	 */
	public void setBandwidthQuota(long p_bandwidthQuota)
	{
		m_bandwidthQuota = p_bandwidthQuota;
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
	 * Identity is virtual server and top-level name only. The document store, quotas and owner are
	 * ignored. Both fields must be non-null.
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
		CreateTopLevelDirectoryData p_cd = (CreateTopLevelDirectoryData)p_obj;  
	
		return (p_cd.getVirtualServer().equals(this.getVirtualServer()) &&
				p_cd.getTopLevelDirectoryName().equals(this.getTopLevelDirectoryName()));
	}

	public int hashCode()
	{
		// Uses the same two fields as equals, so equal objects hash alike.
		return this.getVirtualServer().hashCode() ^ this.getTopLevelDirectoryName().hashCode();
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/CreateTopLevelDirectoryData.java,v 42.1 2004/07/21 23:10:34 mbrown Exp $");
}
