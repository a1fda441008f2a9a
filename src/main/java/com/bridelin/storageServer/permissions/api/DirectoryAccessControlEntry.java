/*
 * Extends the per-principal permission flags for directories with four child-inherit flags, each
 * with a getter and a setter. It also adds a bulk setter that takes all eight flags together.
 */
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;

public interface DirectoryAccessControlEntry extends AccessControlEntry
{
	public boolean isChildInheritReadable();
	public boolean isChildInheritWriteable();
	public boolean isChildInheritDeleteable();
	public boolean isChildInheritPermissionable();

	public void setChildInheritReadable(boolean p_inheritReadable) throws BridelinException;
	public void setChildInheritWriteable(boolean p_inheritWriteable) throws BridelinException;
	public void setChildInheritDeleteable(boolean p_inheritDeleteable) throws BridelinException;
	public void setChildInheritPermissionable(boolean p_inheritPermissionable) throws BridelinException;

	/**
	 * Takes all eight flags as Boolean objects, so any of them may be null. The leading primitive
	 * p_applyToAllDescendants has no such null case. The result is an array of FileSystemEntry.
	 */
	public FileSystemEntry[] setAccessControlEntry(boolean p_applyToAllDescendants, Boolean p_read, Boolean p_write, Boolean p_delete, Boolean p_permission, Boolean p_inheritRead, Boolean p_inheritWrite, Boolean p_inheritDelete, Boolean p_inheritPermission) throws BridelinException;
}
