package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager2;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager3;

import java.util.Properties;

/**
 * Per-request security context. It holds the properties, the user, entry permission checks, and
 * transaction control through commitContext and rollbackContext.
 */
public interface Context extends FileSystemSecurityManager3
	{
	/**
	 * Returns the Properties object associated with this session.
	 * If the Servlet was passed a Properties object, then that is returned.
	 * If the Applet was established, then  passed a Properties object, then that is returned.
	 * Otherwise, an empty Properties object is returned.
	 *
	 * @return Properties - never null
	 */
	public Properties getProperties();
	
	public UserBase getContextUser();
	
	/**
	 * Will never return null.
	 */
	public com.bridelin.storageServer.security.api.FileSystemSecurityManager2 getContextFileSystemSecurityManager();


	public void setFileSystemSecurityManager(FileSystemSecurityManager2 p_fssm);
	
   	/** returns true if the entry is readable
	 */
	public boolean isEntryReadable(FileSystemEntry p_entry) throws BridelinException;
   	/** returns true if the entry is writeable
	 */
	public boolean isEntryWriteable(FileSystemEntry p_entry) throws BridelinException;	
	/**
	 * Follows the same pattern as the readable and writeable checks: it returns true if the
	 * context user may delete the entry.
	 */
	public boolean isEntryDeleteable(FileSystemEntry p_entry) throws BridelinException;

   	/** returns true if the entry is permissionable.
	 */
	public boolean isEntryPermissionable(FileSystemEntry p_entry) throws BridelinException;
	public boolean isEntryOwner (FileSystemEntry p_entry) throws BridelinException;
	public boolean isEntryUnlocked (FileSystemEntry p_entry) throws BridelinException;

	public boolean verifyBandwidth(VirtualServer p_vs, String p_fName, Context p_ctx) throws BridelinException;

	public boolean verifyConditions(FileSystemEntry p_entry) throws BridelinException;

	/**
	 * Reports the transaction state that commitContext and rollbackContext act on.
	 */
	public boolean isTransactionAborted();
	public void commitContext() throws BridelinException;
	public void rollbackContext() throws BridelinException;
	}
