package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

/**
 * ActionHandler extension for setting permissions programmatically.
 */

public class PermissionActionHandler extends ActionHandler {
	/**
	 * Default constructor.
	 */
	public PermissionActionHandler() {
		
	}
	
	/**
	 * Constructor for storing information necessary to delete or add a permissions entry on the fly.
	 * @param p_action 1 or 2 to set permissions, 3 to delete them.
	 * @param p_fullPathName - full path of the directory this permission is for.
	 * @param p_virtualServerName - name of the VirtualServer the directory lives in.
	 * @param p_principalName
	 * @param p_principalLocation
	 * @param p_cascade
	 * @param p_permRead
	 * @param p_permWrite
	 * @param p_permDelete
	 * @param p_permPerms
	 * @param p_permIRead
	 * @param p_permIWrite
	 * @param p_permIDelete
	 * @param p_permIPerms
	 */
	public PermissionActionHandler(int p_action, String p_fullPathName, String p_virtualServerName,
			String p_principalName, String p_principalLocation, boolean p_cascade, Boolean p_permRead,
			Boolean p_permWrite, Boolean p_permDelete, Boolean p_permPerms, Boolean p_permIRead,
			Boolean p_permIWrite, Boolean p_permIDelete, Boolean p_permIPerms) {
		m_action = p_action;
		m_fullPathName = p_fullPathName;
		m_virtualServerName = p_virtualServerName;
		m_principalName = p_principalName;
		m_principalLocation = p_principalLocation;
		m_cascade = p_cascade;
		m_permRead = p_permRead;
		m_permWrite = p_permWrite;
		m_permDelete = p_permDelete;
		m_permPerms = p_permPerms;
		m_permIRead = p_permIRead;
		m_permIWrite = p_permIWrite;
		m_permIDelete = p_permIDelete;
		m_permIPerms = p_permIPerms;
	}
	
	/**
	 * Invokes the method necessary to add / remove a permissions entry.
	 */
	public void process(Context p_context) throws com.bridelin.common.api.BridelinException {
		// 1 and 2 both set permissions and 3 deletes them. Any other action fails before any
		// lookup is made.
		switch (m_action) {
			case 1 :
			case 2 :
				SetPermissions(p_context);
				break;
			case 3 :
				DeletePermissions(p_context);
				break;
			default :
				throw new com.bridelin.common.api.PlugInException(m_className + ":94  Invalid action specified - " + getActionName() + ".");
		}
	}
	
	/**
	 * Common validation and lookup code for parameters.
	 * @throws PlugInException - wraps any exceptions we need to throw and provides a more specific message.
	 */
	private void validate() throws com.bridelin.common.api.BridelinException {
		if (m_fullPathName == null || m_virtualServerName == null) {
			throw new com.bridelin.common.api.PlugInException(m_className + ":62  Insufficient parameters specified for "
					+ "modifying permissions on a directory.  Need Dir Name and Dir Location.");
		}
		// The VirtualServer found here and the principal ID set below are kept in fields for the
		// set and delete steps that follow.
		m_virtualServer = VirtualServer.find(m_virtualServerName);
		if (m_virtualServer == null) {
			throw new com.bridelin.common.api.PlugInException(m_className + ":62  Invalid Virtual Server specified for the directory.");
		}
		
		// A missing name is rejected here, whether or not a location is given.
		if( m_principalName == null )
			throw new com.bridelin.common.api.PlugInException(m_className + ":75  Insufficient data specified for " +
													"identifying a principal to assign these permissions to.  Must provide Name " +
													"and Location.");
			 
		// Without a location, only the three listed names are accepted, and the name itself is
		// used as the principal ID.
		if(m_principalName != null && m_principalLocation == null){
			//We're dealing with ALL_PRINCIPALS, or AUTHENTICATED or OWNER
			if("ALL_PRINCIPALS@PUBLIC".equals(m_principalName) || "AUTHENTICATED@PUBLIC".equals(m_principalName) || "OWNER@PUBLIC".equals(m_principalName)){
				m_principalID = m_principalName;
			}else
				throw new com.bridelin.common.api.PlugInException(m_className + ":133  The principal name provided " + m_principalName + " is not recognized.");
		}else if(m_principalName!=null && m_principalLocation!=null){
			Principal[] l_principal = PrincipalManager.searchForPrincipals(m_principalName, null, m_principalLocation, PrincipalManager.PRINCIPAL_SEARCH_UNLIMITED_RESULTS).getPrincipals(); 
			// The search must match exactly one principal; finding none or several is an error.
			if( l_principal == null || l_principal.length != 1)
				throw new com.bridelin.common.api.PlugInException(m_className + ":136  The user/group specified, " + m_principalName + ", could not be found.");
			m_principalID = l_principal[0].getPrincipalID();
		}
					
	}
	
	/**
	 * Set permisions for an entry.
	 */
	private void SetPermissions(Context p_context) throws com.bridelin.common.api.BridelinException {
		// validate must run first because it sets m_virtualServer and m_principalID, which are
		// used below.
		validate();
		if (m_fullPathName == null || m_virtualServerName == null) {
			throw new com.bridelin.common.api.PlugInException(m_className + ":104  Insufficient parameters specified for "
					+ "setting permissions on a directory.  Need Dir Name and Dir Location.");
		}
		// The entry at the path must be a directory, or the cast throws ClassCastException.
		FileSystemDirectory l_directory = (FileSystemDirectory) FileSystem.findEntry(m_virtualServer,
				m_fullPathName, false, p_context);
		if (l_directory == null) {
			throw new com.bridelin.common.api.PlugInException(m_className + ":121  Directory could not be found for setting permissions.");
		}
		AccessControlEntry l_ace = l_directory.getAccessControlEntry(m_principalID);
		
		// The entry of a directory is a DirectoryAccessControlEntry.
		((DirectoryAccessControlEntry) l_ace).setAccessControlEntry(m_cascade, m_permRead, m_permWrite,
				m_permDelete, m_permPerms, m_permIRead, m_permIWrite, m_permIDelete, m_permIPerms);
	}
	
	/**
	 * Delete the specific permission from the specified FileSystemEntry.
	 */
	private void DeletePermissions(Context p_context) throws com.bridelin.common.api.BridelinException {
		validate();
		// Unlike setting, deleting works on any entry type, not only directories.
		FileSystemEntry l_entry = FileSystem.findEntry(m_virtualServer, m_fullPathName, false, p_context);
		if (l_entry == null) {
			throw new com.bridelin.common.api.PlugInException(m_className + ":260  Directory could not be found for setting permissions.");
		}
		l_entry.deleteAccessControlEntry(m_principalID);
	}
	
	
	
	private String m_fullPathName = null;
	private String m_virtualServerName = null;
	private VirtualServer m_virtualServer = null;
	private String m_principalName = null;
	private String m_principalLocation = null;
	private String m_principalID = null; 
	private boolean m_cascade;
	/**
	 * The flags are boxed so each one can be null. They are passed to setAccessControlEntry
	 * unchanged.
	 */
	private Boolean m_permRead = null;
	private Boolean m_permWrite = null;
	private Boolean m_permDelete = null;
	private Boolean m_permPerms = null;
	private Boolean m_permIRead = null;
	private Boolean m_permIWrite = null;
	private Boolean m_permIDelete = null;
	private Boolean m_permIPerms = null;
	private static String m_className = "com.bridelin.storageServer.admin.PermissionActionHandler";
	
	private static final String RCSVersion = ClassVersionCache
			.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/PermissionActionHandler.java,v 42.0 2003/12/05 01:58:26 bkorver Exp $");
}
