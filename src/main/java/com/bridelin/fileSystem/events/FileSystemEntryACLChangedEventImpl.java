package com.bridelin.fileSystem.events;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.PrincipalIDCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * This class implements {@link FileSystemEntryACLChangedEvent} event.
 */
public class FileSystemEntryACLChangedEventImpl extends FileSystemAsynchronousEntryEventImpl implements
		FileSystemEntryACLChangedEvent {
	/**
	 * Internal numeric principal id. It is turned into a principal ID string only when
	 * getACLPrincipalID is called.
	 */
	private int m_principalID;

	/**
	 * Captured at construction so the principal can be resolved later against the same docstore.
	 */
	private String m_schemaConnectionName;

	private boolean m_oldReadable;

	private boolean m_oldWriteable;

	private boolean m_oldDeleteable;

	private boolean m_oldPermissionable;

	private boolean m_newReadable;

	private boolean m_newWriteable;

	private boolean m_newDeleteable;

	private boolean m_newPermissionable;

	// Inheritance
	private boolean m_oldChildInheritReadable;

	private boolean m_oldChildInheritWriteable;

	private boolean m_oldChildInheritDeleteable;

	private boolean m_oldChildInheritPermissionable;

	private boolean m_newChildInheritReadable;

	private boolean m_newChildInheritWriteable;

	private boolean m_newChildInheritDeleteable;

	private boolean m_newChildInheritPermissionable;

	/**
	 * Creates the event describing an ACL change on an entry.
	 * 
	 * @param p_source the {@link FileSystemEntry} that this event is about
	 * @param p_principalID the ID of the Principal whose ACL changed
	 * @param p_oldReadable the old READ permission of the Principal
	 * @param p_oldWriteable the old WRITE permission of the Principal
	 * @param p_oldDeleteable the old DELETE permission of the Principal
	 * @param p_oldPermissionable the old GRANT permission of the Principal
	 * @param p_newReadable the new READ permission of the Principal
	 * @param p_newWriteable the new WRITE permission of the Principal
	 * @param p_newDeleteable the new DELETE permission of the Principal
	 * @param p_newPermissionable the new GRANT permission of the Principal
	 * @param p_oldChildInheritReadable the old READ permission inheritance of the Principal
	 * @param p_oldChildInheritWriteable the old WRITE permission inheritance of the Principal
	 * @param p_oldChildInheritDeleteable the old DELETE permission inheritance of the Principal
	 * @param p_oldChildInheritPermissionable the old GRANT permission inheritance of the Principal
	 * @param p_newChildInheritReadable the new READ permission inheritance of the Principal
	 * @param p_newChildInheritWriteable the new WRITE permission inheritance of the Principal
	 * @param p_newChildInheritDeleteable the new DELETE permission inheritance of the Principal
	 * @param p_newChildInheritPermissionable the new GRANT permission inheritance of the Principal
	 */
	public FileSystemEntryACLChangedEventImpl(

	FileSystemEntry p_source,

	int p_principalID,

	// Entry permissions
		boolean p_oldReadable, boolean p_oldWriteable, boolean p_oldDeleteable, boolean p_oldPermissionable,
		boolean p_newReadable, boolean p_newWriteable, boolean p_newDeleteable, boolean p_newPermissionable,

		// Child Inheritance
		boolean p_oldChildInheritReadable, boolean p_oldChildInheritWriteable, boolean p_oldChildInheritDeleteable,
		boolean p_oldChildInheritPermissionable, boolean p_newChildInheritReadable, boolean p_newChildInheritWriteable,
		boolean p_newChildInheritDeleteable, boolean p_newChildInheritPermissionable

	)
	{
		// Must run first, since it sets m_source, which is read below.
		super(p_source);

		m_principalID = p_principalID;

		// Sixteen positional booleans: old entry, new entry, old inherit, new inherit, each as
		// read, write, delete, grant. Swapped arguments still compile, so keep callers in this
		// order.
		m_oldReadable = p_oldReadable;
		m_oldWriteable = p_oldWriteable;
		m_oldDeleteable = p_oldDeleteable;
		m_oldPermissionable = p_oldPermissionable;
		m_newReadable = p_newReadable;
		m_newWriteable = p_newWriteable;
		m_newDeleteable = p_newDeleteable;
		m_newPermissionable = p_newPermissionable;

		m_oldChildInheritReadable = p_oldChildInheritReadable;
		m_oldChildInheritWriteable = p_oldChildInheritWriteable;
		m_oldChildInheritDeleteable = p_oldChildInheritDeleteable;
		m_oldChildInheritPermissionable = p_oldChildInheritPermissionable;
		m_newChildInheritReadable = p_newChildInheritReadable;
		m_newChildInheritWriteable = p_newChildInheritWriteable;
		m_newChildInheritDeleteable = p_newChildInheritDeleteable;
		m_newChildInheritPermissionable = p_newChildInheritPermissionable;

		// Requires the source to be a DirectoryEntry; the cast is not checked.
		m_schemaConnectionName = ((DirectoryEntry)m_source).getDocstoreName();
	}

	/**
	 * Resolved on every call through PrincipalIDCache with the source's context. An
	 * InternalException is rethrown as StorageServerException, and other BridelinExceptions pass
	 * through unchanged.
	 */
	public String getACLPrincipalID() throws BridelinException
	{
		try
		{
			return PrincipalIDCache.getPrincipalID(m_schemaConnectionName, m_principalID, m_source.getContext());
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("FileSystemEntryAcleChangedEventImpl:10", l_ie, m_source.getContext());
		}
	}

	/**
	 * Returns whether Read was granted to the principal before the change
	 * @return true if read permission was granted
	 */
	public boolean getOldReadable()
	{
		return m_oldReadable;
	}

	/**
	 * Returns whether Write was granted to the principal before the change
	 * @return true if write permission was granted
	 */
	public boolean getOldWriteable()
	{
		return m_oldWriteable;
	}

	/**
	 * Returns whether Delete was granted to the principal before the change
	 * @return true if delete permission was granted
	 */
	public boolean getOldDeleteable()
	{
		return m_oldDeleteable;
	}

	/**
	 * Returns whether Permission was granted to the principal before the change
	 * @return true if permission permission was granted
	 */
	public boolean getOldPermissionable()
	{
		return m_oldPermissionable;
	}

	/**
	 * Returns whether Read is granted to the principal after the change
	 * @return true if read permission is granted
	 */
	public boolean getNewReadable()
	{
		return m_newReadable;
	}

	/**
	 * Returns whether Write is granted to the principal after the change
	 * @return true if write permission is granted
	 */
	public boolean getNewWriteable()
	{
		return m_newWriteable;
	}

	/**
	 * Returns whether Delete is granted to the principal after the change
	 * @return true if delete permission is granted
	 */
	public boolean getNewDeleteable()
	{
		return m_newDeleteable;
	}

	/**
	 * Returns whether Permission is granted to the principal after the change
	 * @return true if permission permission is granted
	 */
	public boolean getNewPermissionable()
	{
		return m_newPermissionable;
	}

	/**
	 * Returns whether children inherited Read for the principal before the change
	 * @return true if read permission was inherited
	 */
	public boolean getOldChildInheritReadable()
	{
		return m_oldChildInheritReadable;
	}

	/**
	 * Returns whether children inherited Write for the principal before the change
	 * @return true if write permission was inherited
	 */
	public boolean getOldChildInheritWriteable()
	{
		return m_oldChildInheritWriteable;
	}

	/**
	 * Returns whether children inherited Delete for the principal before the change
	 * @return true if delete permission was inherited
	 */
	public boolean getOldChildInheritDeleteable()
	{
		return m_oldChildInheritDeleteable;
	}

	/**
	 * Returns whether children inherited Permission for the principal before the change
	 * @return true if permission permission was inherited
	 */
	public boolean getOldChildInheritPermissionable()
	{
		return m_oldChildInheritPermissionable;
	}

	/**
	 * Returns whether children inherit Read for the principal after the change
	 * @return true if read permission is inherited
	 */
	public boolean getNewChildInheritReadable()
	{
		return m_newChildInheritReadable;
	}

	/**
	 * Returns whether children inherit Write for the principal after the change
	 * @return true if write permission is inherited
	 */
	public boolean getNewChildInheritWriteable()
	{
		return m_newChildInheritWriteable;
	}

	/**
	 * Returns whether children inherit Delete for the principal after the change
	 * @return true if delete permission is inherited
	 */
	public boolean getNewChildInheritDeleteable()
	{
		return m_newChildInheritDeleteable;
	}

	/**
	 * Returns whether children inherit Permission for the principal after the change
	 * @return true if permission permission is inherited
	 */
	public boolean getNewChildInheritPermissionable()
	{
		return m_newChildInheritPermissionable;
	}

	private static final String RCSVersion = ClassVersionCache
			.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/events/FileSystemEntryACLChangedEventImpl.java,v 42.0 2003/12/05 01:58:18 jdoe Exp $");
}
