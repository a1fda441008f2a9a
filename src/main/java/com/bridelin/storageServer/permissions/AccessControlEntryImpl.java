package com.bridelin.storageServer.permissions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.sql.AccessControlEntryImplSql;
import com.bridelin.util.XSSLog;

/**
 * ACE stands for "Access Control Entry" which represents one row in the ACLs table.
 */
public class AccessControlEntryImpl implements AccessControlEntry
{

	protected DirectoryEntry m_dirent;
	protected int m_principalID;
	protected boolean m_readable;
	protected boolean m_writeable;
	protected boolean m_deleteable;
	protected boolean m_permissionable;  //use m_dirent set methods when this row is for the OWNER
	protected boolean m_childInheritReadable;
	protected boolean m_childInheritWriteable;
	protected boolean m_childInheritDeleteable;
	protected boolean m_childInheritPermissionable;


	public AccessControlEntryImpl(DirectoryEntry p_dirent, int p_principalID,
									boolean p_readable, boolean p_writeable,
									boolean p_deleteable, boolean p_permissionable)
	{
		m_dirent = p_dirent;
		m_principalID = p_principalID;
		m_readable = p_readable;
		m_writeable = p_writeable;
		m_deleteable = p_deleteable;
		m_permissionable = p_permissionable;
	}



	public String getPrincipalID() throws BridelinException
	{
		try
		{
			return PrincipalIDCache.getPrincipalID(m_dirent.getDocstoreName(), m_principalID, m_dirent.getContext());
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("AccessControlEntryImpl:30", l_ie, m_dirent.getContext());
		}
	}

	public boolean isReadable()
	{
		return m_readable;
	}

	public boolean isWriteable()
	{
		return m_writeable;
	}

	public boolean isDeleteable()
	{
		return m_deleteable;
	}
	
	public boolean isPermissionable()
	{
		return m_permissionable;
	}



	public void setReadable(boolean p_readable) throws BridelinException
	{
		checkPermissionAndConditions();
		
		if(m_readable != p_readable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable, p_readable, m_writeable, m_deleteable, m_permissionable, false, false, false, false, false, false, false, false), true);  // force event
			
			//this if (){} says: don't do setReadable() if the principal is for the entry's owner
			//so if your user interface allows your user to attempt this please warn them and explain
			//that the operation is forbidden.
			if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)  //Principal ID 4
			{
				m_readable = p_readable;
				doUpdate();
			}
		}
	}

	public void setWriteable(boolean p_writeable) throws BridelinException
	{
		checkPermissionAndConditions();
		
		if(m_writeable != p_writeable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable, m_readable, p_writeable, m_deleteable, m_permissionable, false, false, false, false, false, false, false, false), true);  // force event
			
			if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)  //Principal ID 4
			{
				//the Owner's writeable flag is changed on the entry itself
				m_dirent.changeOwnerWriteable(p_writeable);
				m_writeable = p_writeable;
			}
			else
			{
				m_writeable = p_writeable;
				doUpdate();
			}
		}
	}

	public void setDeleteable(boolean p_deleteable) throws BridelinException
	{
		checkPermissionAndConditions();
		
		if(m_deleteable != p_deleteable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable, m_readable, m_writeable, p_deleteable, m_permissionable, false, false, false, false, false, false, false, false), true);  // force event
			
			if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)  //Principal ID 4
			{
				//the Owner's deleteable flag is changed on the entry itself
				m_dirent.changeOwnerDeleteable(p_deleteable);
				m_deleteable = p_deleteable;
			}
			else
			{
				m_deleteable = p_deleteable;
				doUpdate();
			}
		}
	}
	
	public void setPermissionable(boolean p_permissionable) throws BridelinException
	{
		checkPermissionAndConditions();
		
		if(m_permissionable != p_permissionable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable, m_readable, m_writeable, m_deleteable, p_permissionable, false, false, false, false, false, false, false, false), true);  // force event
			
			if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)  //Principal ID 4
			{
				//Permissionable setter method is not doing anything on the Owner.  Method returns silently which is similar to other set();s, however, 
				//do we need to tell the user (via an exception) that the action was prohibited?
				m_permissionable = p_permissionable;
				doUpdate();
			}
		}
	}



	/**
	 * Allows user to also not set permissions which can be done either via passing in null or a different method. Either is ok.
	 * 
	 * @param p_readable Sets read permissions
	 * @param p_writeable Sets write permissions
	 * @param p_deleteable Sets delete permissions
	 * @param p_permissionable Sets permissionable right
	 */
	public void setAccessControlEntry(Boolean p_readable, Boolean p_writeable,
	             Boolean p_deleteable, Boolean p_permissionable) throws BridelinException
	{
		setAccessControlEntry(decodeValue(p_readable, m_readable),   //Converts conditional values into primitives that we can use
								decodeValue(p_writeable, m_writeable), 
								decodeValue(p_deleteable, m_deleteable), 
								decodeValue(p_permissionable, m_permissionable));
	}


	/**
	* The OWNER only uses p_writeable and p_deleteable.
	*/
	public void setAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable,
										boolean p_permissionable) throws BridelinException
	{
		checkPermissionAndConditions();
		
		resetAccessControlEntry(p_readable,p_writeable,p_deleteable,p_permissionable);
		if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)  //ID 4 means this is the Entry Owner
		{
			doUpdate();
		}
	}


	/**
	* deletes the acl (principal id, ds, fse) set
	*/

	public void delete() throws StorageServerException
	{
		switch(m_principalID)
		{
			case PrincipalIDCache.ALL_PRINCIPALS_PRINCIPAL_ID:
			case PrincipalIDCache.AUTHENTICATED_PRINCIPAL_ID:
			case PrincipalIDCache.OWNER_PRINCIPAL_ID:
				//these principals are never deleted
				return;
				
			default:
		}

		Context l_context = m_dirent.getContext();
		JDBCConnection l_dbcon = m_dirent.getConnection();

		m_dirent.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);

		try
		{

			AccessControlEntryImplSql l_permSql = (AccessControlEntryImplSql)l_dbcon.sqlClassLookup(m_className);

			l_permSql.deleteAcls(l_dbcon, m_dirent.getID(), m_principalID);

			//remove from cache
			m_dirent.m_accessControlEntry.remove(new Integer(m_principalID));
			m_dirent.resetCachedPermissions();
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("AccessControlEntryImpl:243", l_ie, l_context);
		}
	}

	/**
	* performs the update on the database and clears out the cached
	* permissions, it is used by the methods and objects belonging to the
	* current package.
	*/
	public void doUpdate() throws StorageServerException
	{
		m_dirent.resetCachedPermissions();
		internalDoUpdate();
	}
	

	public void clearForReset() throws BridelinException
	{
		checkPermissionAndConditions();
		
		if(m_readable || m_writeable || m_deleteable || m_permissionable)
		{
			if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)  //Instance field, ID 4
			{
				m_dirent.changeOwnerWriteable(false);
				m_dirent.changeOwnerDeleteable(false);
				m_writeable = false;
				m_deleteable = false;
			}
			else
			{
				m_readable = false;
				m_writeable = false;
				m_deleteable = false;
				m_permissionable = false;
			}
		}
	}


	/**
	* resets the values on the ACE. This method is used by the methods and
	* objects belonging to the current package.
	*/
	public void resetAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable) throws BridelinException
	{
		if(m_readable == p_readable
			&& m_writeable == p_writeable
			&& m_deleteable == p_deleteable
			&& m_permissionable == p_permissionable)
		{
			return;
		}
		
		((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable, p_readable, p_writeable, p_deleteable, p_permissionable, false, false, false, false, false, false, false, false), true);  // force event
			
		m_writeable = p_writeable;
		m_deleteable = p_deleteable;

		//doing the Owner is a special case
		if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)
		{
			m_dirent.changeOwnerWriteable(p_writeable);
			m_dirent.changeOwnerDeleteable(p_deleteable);
		}
		else
		{
			m_readable = p_readable;
			m_permissionable = p_permissionable;
			
			internalDoUpdate();
		}
	}



	/**
	* Converts conditional values into primitives that we can use
	*/
	protected static boolean decodeValue(Boolean p_conditional, boolean p_bool)
	{
		//original value "m_readable", changed value "null" results in use of "m_readable"
		//original value "m_readable", changed value "true" results in use of "true" 
		if(p_conditional == null)
		{
			return p_bool;
		}

		return p_conditional.booleanValue();
	}


	protected void checkPermissionAndConditions() throws StorageServerException, EntryPermissionException, InvalidRequestException, EntryConditionsException 
	{
		//check for permissions to make sure we're allowed to change permissions
		if(!((ContextImpl)m_dirent.getContext()).isEntryPermissionable(m_dirent))
		{
			throw new EntryPermissionException(m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext());
		}		
		
		if(!((ContextImpl)m_dirent.getContext()).areConditionsValid(m_dirent))
		{
			throw new EntryConditionsException(m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext());
		}
	}
	
	
	protected void internalDoUpdate() throws StorageServerException
	{
		Context l_context = m_dirent.getContext();
		JDBCConnection l_dbcon = m_dirent.getConnection();

		m_dirent.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);

		//update database
		try
		{

			AccessControlEntryImplSql l_permSql = (AccessControlEntryImplSql)l_dbcon.sqlClassLookup(m_className);

			l_permSql.updateAcls(l_dbcon, m_readable, m_writeable, m_deleteable,
									m_permissionable, m_childInheritReadable, 
									m_childInheritWriteable, m_childInheritDeleteable,
									m_childInheritPermissionable, m_dirent.getID(), m_principalID);
		
			if(XSSLog.m_bFileSysEntryTrace)
			{
				XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE,"AccessControlEntryImpl:266","doUpdate successful for ACLs in " + m_dirent.getName() + " on "
					+ m_dirent.getVirtualServer().getName() + " with perms (" + m_readable + m_writeable + m_deleteable 
					+ m_permissionable + m_childInheritReadable + m_childInheritWriteable
					 + m_childInheritDeleteable + m_childInheritPermissionable + ")");
			}
			
			
			//add to cache
			m_dirent.m_accessControlEntry.put(new Integer(m_principalID), this);


		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("AccessControlEntryImpl:243", l_ie, l_context);
		}
	}
	
	
	private final static String m_className = "com.bridelin.storageServer.permissions.AccessControlEntryImpl";
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/permissions/AccessControlEntryImpl.java,v 42.3 2004/01/08 18:19:21 devuser Exp $");
}
