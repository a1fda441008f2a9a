package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import java.io.InputStream;

/**
 * This class encapsulates the data needed to create a new file system entry 
 * and populate its contents.
 */
public class CreateFileData
{
	protected VirtualServer m_virtualServer;

	protected String m_parentEntryName;

	protected String m_name;

	protected boolean m_overwrite;

	protected String m_ownerPrincipalID;

	protected String m_contentType;

	/**
	 * Revisionable and logging are Boolean so null means "not specified". A setter replaces null
	 * with TRUE or FALSE.
	 */
	protected Boolean m_revisionable;

	protected Boolean m_logging;

	/**
	 * Defaults to true, so uploads count against bandwidth unless turned off explicitly.
	 */
	protected boolean m_bandwidthUsed;

	/**
	 * The stream is only held here. This class never reads or closes it.
	 */
	protected InputStream m_inputStream;
	
	public CreateFileData(VirtualServer p_virtualServer, String p_parentEntryName, String p_name, String p_mimeType, String p_ownerPrincipalID, InputStream p_in)
	{
		m_virtualServer = p_virtualServer;
		m_parentEntryName = p_parentEntryName;
		m_name = p_name; 
		m_ownerPrincipalID = p_ownerPrincipalID;
		m_contentType = p_mimeType;
		m_inputStream = p_in;
		m_overwrite = false;
		m_revisionable = null;
		m_logging = null;
		m_bandwidthUsed = true;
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
	
	public boolean getOverwriteFlag()
	{
		return m_overwrite;
	}
	
	public String getOwnerPrincipalID()
	{
		return m_ownerPrincipalID;
	}
	
	public String getContentType()
	{
		return m_contentType;
	}
	
	public Boolean getRevisionableFlag()
	{
		return m_revisionable;
	}
	
	public Boolean getLoggingFlag()
	{
		return m_logging;
	}
	
	public boolean getBandwidthUsedFlag()
	{
		return m_bandwidthUsed;
	}
	
	public InputStream getInStream()
	{
		return m_inputStream;
	}
	
	/**
	 * Set the bandwidth used flag; set true to count against bandwidth quotas if enforced.
	 * 
	 * <p>The default value if the method is not called is true.</p>
	 * 
	 */
	public void setBandwidthUsedFlag(boolean p_bandwidthUsed)
	{
		m_bandwidthUsed = p_bandwidthUsed;
	}
	
	/**
	 * Set the revisionable flag for this file system entry; 
	 * true if file is revisionable, false if not.  If revisionable property is protected, this parameter
	 * is ignored during updates.
	 */
	public void setRevisionableFlag(boolean p_revisionable)
	{
		// The shared Boolean constants are used instead of new objects.
		m_revisionable = p_revisionable ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Set the logging flag for this file system entry; 
	 * true if file has optional logging enabled, false if not.  If the logging flag is protected, this 
	 * parameter is ignored during updates.
	 */
	public void setLoggingFlag(boolean p_logging)
	{
		m_logging = p_logging ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Set the overwrite flag for this file; if true and an existing entry is discovered, an attempt will 
	 * be made to overwrite the file.
	 * 
	 * <p>Default value if the method is not called is false.</p>
	 */
	public void setOverwriteFlag(boolean p_overwrite)
	{
		m_overwrite = p_overwrite;
	}
	
	/**
	 * Identity is virtual server, parent name and name only. Content type, stream and flags are
	 * ignored, so two uploads to the same path are equal. All three fields must be non-null.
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
		CreateFileData p_cd = (CreateFileData)p_obj;  
	
		return (p_cd.getVirtualServer().equals(this.getVirtualServer()) &&
				p_cd.getParentEntryName().equals(this.getParentEntryName()) && 
				p_cd.getName().equals(this.getName()));
	}

	public int hashCode()
	{
	// Because + binds before ^, this computes server hash ^ (parent hash + name hash). For
	// example, 4 ^ (2 + 3) gives 1.
	return this.getVirtualServer().hashCode() ^ this.getParentEntryName().hashCode() + this.getName().hashCode();
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/CreateFileData.java,v 42.0 2003/12/05 01:58:28 jdoe Exp $");
}
