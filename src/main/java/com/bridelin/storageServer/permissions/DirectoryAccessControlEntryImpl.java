/*
 * Keeps a directory's access control entry for one principal: four own flags held by the base
 * class, plus four flags that children inherit. Each setter checks permission, records an
 * ACL-changed event in the directory's context, and then stores the change. Ordinary principals
 * are stored through doUpdate; the owner principal is stored through the directory entry's owner
 * fields. setAccessControlEntry sets all eight flags at once and can cascade the same request to
 * the entries below.
 */
package com.bridelin.storageServer.permissions;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.util.Vector;

/**
 * The access control entry of a directory: the four flags of the entry itself plus the four
 * flags its children inherit. For the OWNER (principal token 4) only write and delete and their
 * inherit forms are kept, on the directory entry itself.
 */
public class DirectoryAccessControlEntryImpl extends AccessControlEntryImpl implements DirectoryAccessControlEntry
{

	/**
	 * The four inherit flags are kept here; the own flags go to the base class.
	 */
	public DirectoryAccessControlEntryImpl(DirectoryEntry p_dirent, int p_principalID,
									boolean p_readable, boolean p_writeable,
									boolean p_deleteable, boolean p_permissionable,
									boolean p_childInheritReadable, boolean p_childInheritWriteable,
									boolean p_childInheritDeleteable, boolean p_childInheritPermissionable)
	{
		super(p_dirent, p_principalID, p_readable, p_writeable, p_deleteable, p_permissionable);
		m_childInheritReadable = p_childInheritReadable;
		m_childInheritWriteable = p_childInheritWriteable;
		m_childInheritDeleteable = p_childInheritDeleteable;
		m_childInheritPermissionable = p_childInheritPermissionable;
	}


	public boolean isChildInheritReadable()
	{
		return m_childInheritReadable;
	}

	public boolean isChildInheritWriteable()
	{
		return m_childInheritWriteable;
	}

	public boolean isChildInheritDeleteable()
	{
		return m_childInheritDeleteable;
	}

	public boolean isChildInheritPermissionable()
	{
		return m_childInheritPermissionable;
	}


	/**
	 * For the owner, the event is recorded but the inherit-read flag is neither changed nor
	 * stored, since only write and delete are kept for the owner.
	 */
	public void setChildInheritReadable(boolean p_inheritReadable) throws BridelinException
	{
		checkPermissionAndConditions();

		if(m_childInheritReadable != p_inheritReadable)
		{
			addChangedEvent(p_inheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable);
			if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)
			{
				m_childInheritReadable = p_inheritReadable;
				doUpdate();
			}
		}
	}

	/**
	 * For the owner, the flag is stored on the directory entry itself instead of through doUpdate;
	 * the field is set first in both cases.
	 */
	public void setChildInheritWriteable(boolean p_inheritWriteable) throws BridelinException
	{
		checkPermissionAndConditions();

		if(m_childInheritWriteable != p_inheritWriteable)
		{
			addChangedEvent(m_childInheritReadable, p_inheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable);
			m_childInheritWriteable = p_inheritWriteable;
			if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)
			{
				m_dirent.changeOwnerChildInheritWriteable(p_inheritWriteable);
			}
			else
			{
				doUpdate();
			}
		}
	}

	public void setChildInheritDeleteable(boolean p_inheritDeleteable) throws BridelinException
	{
		checkPermissionAndConditions();

		if(m_childInheritDeleteable != p_inheritDeleteable)
		{
			addChangedEvent(m_childInheritReadable, m_childInheritWriteable, p_inheritDeleteable, m_childInheritPermissionable);
			m_childInheritDeleteable = p_inheritDeleteable;
			if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)
			{
				m_dirent.changeOwnerChildInheritDeleteable(p_inheritDeleteable);
			}
			else
			{
				doUpdate();
			}
		}
	}

	/**
	 * As with inherit-read, an owner entry only records the event.
	 */
	public void setChildInheritPermissionable(boolean p_inheritPermissionable) throws BridelinException
	{
		checkPermissionAndConditions();

		if(m_childInheritPermissionable != p_inheritPermissionable)
		{
			addChangedEvent(m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, p_inheritPermissionable);
			if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)
			{
				m_childInheritPermissionable = p_inheritPermissionable;
				doUpdate();
			}
		}
	}


	/**
	 * Sets the eight flags; a null value keeps the current one. With p_applyToAllDescendants on a
	 * directory, the same values are then set on this principal's entry of every readable entry
	 * below it.
	 * @return the descendants whose entry could not be changed (empty when not cascading)
	 */
	public FileSystemEntry[] setAccessControlEntry(boolean p_applyToAllDescendants, Boolean p_read, Boolean p_write,
			Boolean p_delete, Boolean p_permission, Boolean p_inheritRead, Boolean p_inheritWrite,
			Boolean p_inheritDelete, Boolean p_inheritPermission) throws BridelinException
	{
		// Each null argument is replaced by the current flag before the reset, so p_read TRUE with
		// all others null changes only the read flag.
		checkPermissionAndConditions();

		resetAccessControlEntry(decodeValue(p_read, m_readable), decodeValue(p_write, m_writeable),
								decodeValue(p_delete, m_deleteable), decodeValue(p_permission, m_permissionable),
								decodeValue(p_inheritRead, m_childInheritReadable), decodeValue(p_inheritWrite, m_childInheritWriteable),
								decodeValue(p_inheritDelete, m_childInheritDeleteable), decodeValue(p_inheritPermission, m_childInheritPermissionable));
		// The owner's values were already written to the directory entry by the reset.
		if(m_principalID != PrincipalIDCache.OWNER_PRINCIPAL_ID)
		{
			doUpdate();
		}

		Vector l_problems = new Vector();
		if(p_applyToAllDescendants && m_dirent instanceof FileSystemDirectory)
		{
			String l_principalID = getPrincipalID();
			// Only entries this context can read are cascaded to; entries it cannot read are
			// neither changed nor reported.
			FileSystemEntry[] l_entries = ((FileSystemDirectory)m_dirent).getReadableDirectoryContents(true);
			for(int i = 0; i < l_entries.length; i++)
			{
				try
				{
					// The original Boolean arguments go to each descendant, not the decoded ones,
					// so a null keeps that descendant's own value instead of copying this entry's
					// value.
					AccessControlEntry l_ace = l_entries[i].getAccessControlEntry(l_principalID);
					// Descendant directories get all eight flags with cascading off, since the
					// listing already covers every level. Other entries get only the four own
					// flags, and the inherit values are dropped for them.
					if(l_ace instanceof DirectoryAccessControlEntry)
					{
						((DirectoryAccessControlEntry)l_ace).setAccessControlEntry(false, p_read, p_write, p_delete, p_permission,
								p_inheritRead, p_inheritWrite, p_inheritDelete, p_inheritPermission);
					}
					else
					{
						l_ace.setAccessControlEntry(p_read, p_write, p_delete, p_permission);
					}
				}
				catch(BridelinException l_be)
				{
					// A failing descendant is collected and the loop goes on, so one refused entry
					// does not stop the cascade.
					l_problems.add(l_entries[i]);
				}
			}
		}
		return (FileSystemEntry[])l_problems.toArray(new FileSystemEntry[l_problems.size()]);
	}


	/**
	 * Resets all eight flags without a permission check, as the four-flag form does.
	 */
	public void resetAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable,
			boolean p_childInheritReadable, boolean p_childInheritWriteable, boolean p_childInheritDeleteable,
			boolean p_childInheritPermissionable) throws BridelinException
	{
		// When no inherit flag changes, the four-flag form handles the own flags alone, and no
		// event is recorded here.
		if(m_childInheritReadable == p_childInheritReadable
			&& m_childInheritWriteable == p_childInheritWriteable
			&& m_childInheritDeleteable == p_childInheritDeleteable
			&& m_childInheritPermissionable == p_childInheritPermissionable)
		{
			resetAccessControlEntry(p_readable, p_writeable, p_deleteable, p_permissionable);
			return;
		}

		((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
				m_readable, m_writeable, m_deleteable, m_permissionable, p_readable, p_writeable, p_deleteable, p_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				p_childInheritReadable, p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable), true);  // force event

		// The event above was built from the old field values, so it must be added before any
		// field is overwritten.
		m_writeable = p_writeable;
		m_deleteable = p_deleteable;
		m_childInheritWriteable = p_childInheritWriteable;
		m_childInheritDeleteable = p_childInheritDeleteable;

		//doing the Owner is a special case
		if(m_principalID == PrincipalIDCache.OWNER_PRINCIPAL_ID)
		{
			// For the owner, read, permission and their inherit forms are dropped; write and
			// delete go to the directory entry's owner fields.
			m_dirent.changeOwnerWriteable(p_writeable);
			m_dirent.changeOwnerDeleteable(p_deleteable);
			m_dirent.changeOwnerChildInheritWriteable(p_childInheritWriteable);
			m_dirent.changeOwnerChildInheritDeleteable(p_childInheritDeleteable);
		}
		else
		{
			m_readable = p_readable;
			m_permissionable = p_permissionable;
			m_childInheritReadable = p_childInheritReadable;
			m_childInheritPermissionable = p_childInheritPermissionable;

			// Ordinary principals take all eight fields, which are then stored by
			// internalDoUpdate.
			internalDoUpdate();
		}
	}


	/**
	 * Records a change of the inherit flags only: the own flags appear as both old and new values,
	 * and the old inherit values come from the fields, so callers must call it before changing
	 * those fields.
	 */
	private void addChangedEvent(boolean p_childInheritReadable, boolean p_childInheritWriteable,
			boolean p_childInheritDeleteable, boolean p_childInheritPermissionable) throws BridelinException
	{
		((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
				m_readable, m_writeable, m_deleteable, m_permissionable, m_readable, m_writeable, m_deleteable, m_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				p_childInheritReadable, p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable), true);  // force event
	}
}
