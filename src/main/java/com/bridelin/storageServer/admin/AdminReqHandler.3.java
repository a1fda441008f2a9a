package com.bridelin.storageServer.admin;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.RecursiveDirectoryTraversal;
import com.bridelin.util.api.ServletUtil;
import javax.servlet.http.HttpServletRequest;

/**
 * Class to handle various admin requests
 *
 */

public class AdminReqHandler
{
       	private boolean m_returnStatus = true;
       	private String  m_returnMsg = "";

     	/**
     	 * Applies the owner, bandwidth, quota, quota protection, trashcan and versioning/logging
     	 * scope from the request to p_dir. Input errors are collected in the returned text; errors
     	 * from the store are thrown as StorageServerException. Unlike the instance methods, it
     	 * keeps its status in locals, so calls do not affect each other.
     	 */
     	public static String changeDirParameters(FileSystemDirectory p_dir, HttpServletRequest p_req, Context p_context)
         throws StorageServerException
     	{
	    String l_languageCP = Parameters.getDefaultLanguage();
	    	    
	    String l_bandwidth  = ServletUtil.getStringParameter(p_req, "bandwidth", "");
	    String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", "");
	    // A trashcan name set as a request attribute wins over the "trashcan" parameter.
	    String l_trashcan   = (String) p_req.getAttribute("renamed_trashcan");
	    if (l_trashcan == null) {
		l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");
	    }

	    String l_ownerPID   = InternalAdminUtil.findOwnerPID(p_req, p_context);
	    
	    String l_name = p_dir.getName();
					
	    String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    boolean l_returnStatus = true;
	    String l_returnMsg = "";

	    // change owner
	    try{
		// A null owner only records an error. A false status then skips the bandwidth and quota
		// steps, but quota protection, trashcan and scopes are still applied.
		if (l_ownerPID == null) {
		    l_returnStatus = false;
		    l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDOWNER");
		} else if(!l_ownerPID.equals(p_dir.getEntryOwnerPrincipalID()) ){
		    p_dir.setOwner(l_ownerPID);
	    	}
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof EntryPermissionDeniedException) {
		    // Permission denial gets its own code so it can be told apart from other owner-change
		    // failures; both are wrapped.
		    throw new StorageServerException("AdminReqHandler:732", l_xe, p_context);
 		} else {
		    throw new StorageServerException("AdminReqHandler:734", l_xe, p_context);
		}
	    }
	    // change bandwidth
	    long l_bandwidthBytes = -1;
	    try{
		l_bandwidthBytes = readBandwidthFromRequest(p_req);
	    }catch(java.lang.Exception e){
		l_returnStatus = false;
		l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
	    }
	    if (l_returnStatus) {
		try{
		    // Only exactly -1 removes the bandwidth limit here. Any other value, negative or not,
		    // goes to changeBandwidthQuotaLimit.
		    if ( l_bandwidthBytes == -1 ) {
			BandwidthAdministrator.removeBandwidthQuota(p_dir, p_context);    
            	    } else {
			BandwidthAdministrator.changeBandwidthQuotaLimit(p_dir, l_bandwidthBytes, p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			// A StorageServerException is rethrown as is so its own code survives; other errors
			// are wrapped with this method's code.
			throw (StorageServerException) l_xe;
	            } else {
			throw new StorageServerException("AdminReqHandler:760", l_xe, p_context);
		    }
		}
	    }
	    // change quota
	    long l_quotaBytes = -1;
	    try{
		l_quotaBytes = readQuotaFromRequest(p_req);
	    }catch(java.lang.Exception e){
		l_returnStatus = false;
		l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
	    }
	    if (l_returnStatus) {
		try{
                    // The protected flag is lowered only for the setQuota call and then set back
                    // to what it was, so the stored protection does not change in this step.
                    boolean l_bQuotaP = p_dir.isDirectoryQuotaProtected();
                    p_dir.changeQuotaProtectedFlag(false);
                    p_dir.setQuota(l_quotaBytes);
                    p_dir.changeQuotaProtectedFlag(l_bQuotaP);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
	            } else {
			throw new StorageServerException("AdminReqHandler:780", l_xe, p_context);
		    }

		}
            }
	    // Change protectquota and trashcan
	    try{
		// An empty value leaves protection untouched, "Y" turns it on, and any other value turns
		// it off. This runs after the quota step, so it decides the final flag.
		if(!l_protectQuota.equals("")){
		    boolean l_boolPQ = false;
		    if(l_protectQuota.equals("Y"))
			l_boolPQ = true;
		    p_dir.changeQuotaProtectedFlag(l_boolPQ);
		}

		if(!l_trashcan.equals("") ){
		    // A leading "/" is added, so "trash" and "/trash" are handled the same.
		    if (!l_trashcan.startsWith("/")) { l_trashcan = "/" + l_trashcan; }
		    // For a top-level directory, the trashcan is made to sit under it unless the path
		    // already begins with its name.
		    boolean l_isTLD = l_name.equals(ServletUtil.getTopLevelDirectory(l_name));
		    if(l_isTLD){
			if(!l_trashcan.startsWith(l_name)){  
				l_trashcan = l_name+l_trashcan;
			}
			p_dir.changeTrashcan(l_trashcan);
		    } else {
				String l_trashTLD = ServletUtil.getTopLevelDirectory(l_trashcan);
				// A trashcan path that is its own top-level directory is taken as relative to this
				// directory, e.g. "/trash" under "/a/b" becomes "/a/b/trash".
				if (l_trashTLD.equals(l_trashcan)) {
			    	    l_trashcan = l_name + l_trashcan;
				    p_dir.changeTrashcan(l_trashcan);
				} else {
					String l_dirTLD = ServletUtil.getTopLevelDirectory(l_name);
					// Any other trashcan path must be in the same top-level directory as p_dir;
					// otherwise only an error message is added and the trashcan is kept.
					if(!l_trashTLD.equals(l_dirTLD)){
					    l_returnStatus = false;
					    l_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYMODIFY_TRASHINWRONGTLD");
					} else {
			    		p_dir.changeTrashcan(l_trashcan);
					}
				}
		   }
	        } else {
		    // An empty trashcan value clears the trashcan.
		    p_dir.changeTrashcan("");
		}
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:799", l_xe, p_context);
		}
	    }

	    // change scope of versioning and access logging
	    try{
		// The scopes are applied even when earlier input errors set the status to false.
		changeDirRootTooParameters(p_dir, p_req, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:998", l_xe, p_context);
		}
	    }
		
	    // On success the collected text is replaced by the success message; otherwise the error
	    // text is returned.
	    if (l_returnStatus) {
	        l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName+l_name);
	    }
            if(XSSLog.m_bAdminTrace)
                XSSLog.log(35,"AdminReqHandler:807 modifyTopLevelDir",l_returnMsg, "By "+p_req.getRemoteAddr());
	    return l_returnMsg;
    	}
	 /**
         * changes default scope for access logging and versioning for given directory and, when the
         * scope asks for it, for its sub-directories too
         *
         */

 	public static void changeDirRootTooParameters(FileSystemDirectory p_dir, HttpServletRequest p_req, Context p_context) throws BridelinException
        {
        	String l_defaultVersioningScope = ServletUtil.getStringParameter(p_req, "versioning_scope", "");
		String l_defaultAccessLoggingScope = ServletUtil.getStringParameter(p_req, "logging_scope", "");
    		
		// Any value other than "directory_and_subresources", empty included, limits that setting
		// to this directory.
		boolean l_cacadeVersioning = l_defaultVersioningScope.equals("directory_and_subresources");
		boolean l_cacadeAccessLogging = l_defaultAccessLoggingScope.equals("directory_and_subresources");

        	// depth 2 cascades into sub-directories, depth 0 touches only this directory
        	int l_versioningDepth = l_cacadeVersioning ? 2 : 0;
      		int l_accessLoggingDepth = l_cacadeAccessLogging ? 2 : 0;

	        RecursiveDirectoryTraversal l_defaultVersioningTraversal = new RecursiveDirectoryTraversal(p_dir, true, l_versioningDepth, 1);
        	RecursiveDirectoryTraversal l_defaultAccessLoggingTraversal;

        	// With equal depths, one traversal carries both settings, so the tree is walked once.
        	if(l_versioningDepth == l_accessLoggingDepth)
        	{
            		l_defaultAccessLoggingTraversal = l_defaultVersioningTraversal;
        	}
        	else
        	{
            		l_defaultAccessLoggingTraversal = new RecursiveDirectoryTraversal(p_dir, true, l_accessLoggingDepth, 1);
        	}

		// Both settings are registered on their traversals before any traverse() call, so a shared
		// traversal applies both in one pass.
		computeDefaultVersioning(l_defaultVersioningTraversal, p_req, (DirectoryEntry) p_dir, p_context);
            	computeDefaultAccessLogging(l_defaultAccessLoggingTraversal, p_req, (DirectoryEntry) p_dir, p_context);

	        l_defaultVersioningTraversal.traverse();

	        // A second walk runs only when the depths differ and a separate traversal was built.
	        if( l_defaultVersioningTraversal != l_defaultAccessLoggingTraversal )
	            l_defaultAccessLoggingTraversal.traverse();
    	}

	/********************************************** Directory related actions ***********************************************************/

	/**
	 * Modifies an existing TopLevelDir
	 *
	 */

	public void modifyTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException
	{
		// Same steps as changeDirParameters for a top-level directory, except scopes. Status and
		// message go into m_returnStatus and m_returnMsg. These are only ever set to false or
		// appended to here, so on a reused instance an earlier failure still skips bandwidth and
		// quota.
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
		String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", "");
		String l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");

		String l_ownerPID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		FileSystemTopLevelDirectory l_thisTopDir = null;

		try {
		    l_thisTopDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
		    } else {
			throw new StorageServerException("AdminReqHandler:230", l_xe, p_context);
		    }
		}
		// A missing top-level directory is an error, not an input message.
		if(l_thisTopDir == null){
		     throw new StorageServerException("AdminReqHandler:240", p_context);
		}

		// Must now get the FileSystemDirectory object for the TLD.
		FileSystemDirectory l_dir;
		try {
		    l_dir = l_thisTopDir.getFileSystemDirectory(true, p_context);
		} catch (com.bridelin.common.api.BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
			throw (StorageServerException) l_xe;
                    } else {
			throw new StorageServerException("AdminReqHandler:634", l_xe, p_context);
		    }
                }
		try {
		    if (l_ownerPID == null) {
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDOWNER");
		    } else if (!l_ownerPID.equals(l_dir.getEntryOwnerPrincipalID())) {
			// Change the owner
			l_dir.setOwner(l_ownerPID);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe){
		    if (l_xe instanceof EntryPermissionDeniedException) {
			throw new StorageServerException("AdminReqHandler:250", l_xe, p_context);
		    } else {
			throw new StorageServerException("AdminReqHandler:260", l_xe, p_context);
		    }
		}
		// Change bandwidth
		long l_bandwidthBytes = -1;
		try {
		    l_bandwidthBytes = readBandwidthFromRequest(p_req);
		} catch (Exception e) {
		    m_returnStatus = false;
		    m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}
		if (m_returnStatus) {
		    try{
			// Any negative value, including the -1 default, removes the bandwidth limit; zero and
			// above set it.
			if (l_bandwidthBytes >= 0) {
			    BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, l_bandwidthBytes, p_context);
			} else {
			    BandwidthAdministrator.removeBandwidthQuota(l_dir, p_context);
			}
		    } catch (com.bridelin.common.api.BridelinException l_xe) {
			if (l_xe instanceof StorageServerException) {
			    throw (StorageServerException) l_xe;
			} else {
			    throw new StorageServerException("AdminReqHandler:270", l_xe, p_context);
			}
		    }
		} 
		// Change quota
		long l_quotaBytes = -1;
		try{
		    l_quotaBytes = readQuotaFromRequest(p_req);
		} catch (Exception e) {
		    m_returnStatus = false;
		    m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
		}
		if (m_returnStatus) {
		    try{
			boolean l_bQuotaP = l_dir.isDirectoryQuotaProtected();
			l_dir.changeQuotaProtectedFlag(false);
			l_dir.setQuota(l_quotaBytes);
			l_dir.changeQuotaProtectedFlag(l_bQuotaP);
		    } catch (com.bridelin.common.api.BridelinException l_xe) {
			if (l_xe instanceof StorageServerException) {
			    throw (StorageServerException) l_xe;
			} else {
			    throw new StorageServerException("AdminReqHandler:683", l_xe, p_context);
			}
		    }
                }
		// Change protectquota and trashcan
		try{
		    if (!l_protectQuota.equals("")) {
			boolean l_boolPQ = false;
			if (l_protectQuota.equals("Y"))
			    l_boolPQ = true;
			l_dir.changeQuotaProtectedFlag(l_boolPQ);
		    }
		    if (!l_trashcan.equals("") ) {
			if (!l_trashcan.startsWith("/")) { l_trashcan = "/" + l_trashcan; }
                        // The trashcan always ends up under this top-level directory unless the
                        // path already begins with its name, e.g. name "/a" and "trash" give
                        // "/a/trash".
                        if (!l_trashcan.startsWith(l_name)) {
				l_trashcan = l_name + l_trashcan;
                        }
			l_dir.changeTrashcan(l_trashcan);
		    } else {
			l_dir.changeTrashcan("");
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if (l_xe instanceof StorageServerException) {
			 throw (StorageServerException) l_xe;
		    } else {
			throw new StorageServerException("AdminReqHandler:702", l_xe, p_context);
		    }
	    	}
		// With a failed status, m_returnMsg keeps the collected error text instead of the success
		// message.
		if (m_returnStatus) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRYMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
                }
                if(XSSLog.m_bAdminTrace)
                    XSSLog.log(35,"AdminReqHandler:819 modifyTopLevelDir",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/**
	 * Modifies permissions of a top level directory
	 *
	 */

	public void modifyTopLevelDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
	    String l_name = ServletUtil.getStringParameter(p_req, "name", "");
	    String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    
	    VirtualServer l_vServer = VirtualServer.find(l_vServerName);
	    if(l_vServer == null)
	    {
		throw new StorageServerException("AdminReqHandler:761: Virtual server not found", p_context);
	    }
	    
	    FileSystemTopLevelDirectory l_thisTopDir = null;

	    try {
		l_thisTopDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
		if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:761", l_xe, p_context);
		}
	    }
	    if(l_thisTopDir == null){
		throw new StorageServerException("AdminReqHandler:766", p_context);
	    }
	    // Must now get the FileSystemDirectory object for the TLD.
	    FileSystemDirectory l_dir;
	    try {
		l_dir = l_thisTopDir.getFileSystemDirectory(true, p_context);
	    } catch (com.bridelin.common.api.BridelinException l_xe) {
                if (l_xe instanceof StorageServerException) {
		    throw (StorageServerException) l_xe;
		} else {
		    throw new StorageServerException("AdminReqHandler:776", l_xe, p_context);
		}
	    }
	    // A null result is replaced by the success message; any other result is kept as the
	    // message.
	    m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_dir);
	    if (m_returnMsg == null) {
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
	    }
	    if (XSSLog.m_bAdminTrace)
                XSSLog.log(35,"AdminReqHandler:786 modifyTopLevelDirPermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/**
	 * modifies permissions of a directory
	 */

	public void modifyDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    	VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		FileSystemEntry l_entry = null;
		FileSystemDirectory l_dir = null;
		try{
		    l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		    if(l_entry instanceof FileSystemDirectory){
			    // if possible cast to FileSystemDirectory
			    l_dir = (FileSystemDirectory) l_entry;
		    } else {
               	            // Thrown inside the try, this is rethrown unchanged by the handler
               	            // below.
               	            throw new StorageServerException("AdminReqHandler:410 - l_entry is not instanceof FileSystemDirectory", p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if(l_xe instanceof StorageServerException){
			throw (StorageServerException) l_xe;
		    } else {
                    	throw new StorageServerException("AdminReqHandler:420", l_xe, p_context);
		    }
		}
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_dir);
		if (m_returnMsg == null) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}
		if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35,"AdminReqHandler:820 modifyDirectoryPermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

	/***************************************** File related actions **********************************************************************/

	/**
	 * modifies permissions of a file
	 */
	public void modifyFilePermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
	{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");
	    	VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		// This check runs before the lookup, so an unknown virtual server names itself in the
		// error.
		if(l_vServer == null)
		{
		    throw new StorageServerException("AdminReqHandler:853 - virtual server " + l_vServerName + " not found", p_context);
		}
		FileSystemEntry l_entry = null;
		FileSystemFile l_file = null;
		try{
		    l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		    // Directories and other non-file entries are rejected, not handled.
		    if(l_entry instanceof FileSystemFile){
			    // if possible cast to FileSystemFile
	                    l_file = (FileSystemFile) l_entry;
		    } else {
               	            throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile", p_context);
		    }
		} catch (com.bridelin.common.api.BridelinException l_xe) {
		    if(l_xe instanceof StorageServerException){
			throw (StorageServerException) l_xe;
		    } else {
                    	throw new StorageServerException("AdminReqHandler:1031", l_xe, p_context);
		    }
		}
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context , l_file);
		if (m_returnMsg == null) {
		    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}
		if (XSSLog.m_bAdminTrace)
               		 XSSLog.log(35,"AdminReqHandler:854 modifyFilePermissions",m_returnMsg,"By "+p_req.getRemoteAddr());
	}

}
