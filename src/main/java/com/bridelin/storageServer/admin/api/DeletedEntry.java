package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * This class holds the details of a deleted entry.
 */
public class DeletedEntry 
	{
	private String m_full_path;
	private String m_virtual_server;
	private int m_revision;
	private String m_storage_location;
	private String m_storage_url;
	private Timestamp m_deletion_date;
	
	/**
	 * Gets the full path of the deleted FSEntry.
	 * 
	 * @return The full path of the deleted FSEntry.
	 */
	public String getFullPath()
		{
		return m_full_path;
		}
		
	/**
	 * Gets the name of the CMS repository.
	 * 
	 * @return The name of the CMS repository.
	 */
	public String getVirtualServerName()
		{
		return m_virtual_server;
		}
		
	/**
	 * Gets the revision of the deleted FSEntry.
	 * 
	 * @return The revision of the deleted FSEntry.
	 */
	public int getRevision()
		{
		return m_revision;
		}
		
	/**
	 * Gets the relative path to the stored binary object.
	 * 
	 * @return The relative path to the stored binary object.
	 */
	public String getStorageLocation()
		{
		return m_storage_location;
		}
		
	/**
	 * Gets the absolute URL to the stored binary object.
	 * 
	 * @return The absolute URL to the stored binary object.
	 */
	public String getStorageURL()
		{
		return m_storage_url;
		}
		
	/**
	 * Gets the time that the deletion was processed.
	 * 
	 * @return The time that the deletion was processed.
	 */
	public Timestamp getDeletionDate()
		{
		return m_deletion_date;
		}
		
	public boolean equals(Object p_obj)
		{
		if (this == p_obj) 
			{
			return true;
			}
		if (p_obj == null) 
			{
			return false;
			}
		// Exact class comparison keeps equals symmetric, so a subclass instance is never equal to
		// a DeletedEntry.
		if (p_obj.getClass() != getClass()) 
			{
			return false;
			}
		
		DeletedEntry p_de = (DeletedEntry) p_obj;
		// Identity is the repository, path and revision. Storage location, URL and deletion date
		// are ignored. Repository name and path must be non-null here.
		return (p_de.getVirtualServerName().equals(getVirtualServerName()) &&
		 p_de.getFullPath().equals(getFullPath()) &&
		 p_de.getRevision() == getRevision());
		}
	
	public int hashCode()
		{
		// This uses the same three fields as equals, so equal entries always hash alike.
		return getVirtualServerName().hashCode() ^ (getFullPath().hashCode() + getRevision());
		}
	
	/**
	 * The constructor is protected, so instances are built only within this package or by
	 * subclasses.
	 */
	protected DeletedEntry(String p_full_path, String p_virtual_server, int p_revision, String p_storage_location, String p_storage_url, Timestamp p_deletion_date)
		{
		m_full_path = p_full_path;
		m_virtual_server = p_virtual_server;
		m_revision = p_revision;
		m_storage_location = p_storage_location;
		m_storage_url = p_storage_url;
		m_deletion_date = p_deletion_date;
		}
		
	private static final String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/api/DeletedEntry.java,v 42.1 2004/07/02 00:27:16 cvsuser2 Exp $");
		
	}
