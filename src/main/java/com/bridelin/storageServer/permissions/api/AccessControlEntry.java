/*
 * Declares one principal's permission flags on a file system entry (read, write, delete and
 * permission), each with a getter and a setter.
 */
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;

public interface AccessControlEntry
{
	public String getPrincipalID() throws BridelinException;
	public boolean isReadable();
	public boolean isWriteable();
	public boolean isDeleteable();
	public boolean isPermissionable();

	public void setReadable(boolean p_readable) throws BridelinException;
	public void setWriteable(boolean p_writeable) throws BridelinException;
	public void setDeleteable(boolean p_deleteable) throws BridelinException;
	public void setPermissionable(boolean p_permissionable) throws BridelinException;
	/**
	 * Takes Boolean objects rather than primitives, so any of the four arguments may be null.
	 */
	public void setAccessControlEntry(Boolean p_read, Boolean p_write, Boolean p_delete, Boolean p_permission) throws BridelinException;
}
