package com.bridelin.storageServer.admin;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the outcome of one admin request. Directory methods append to m_returnMsg while timezone
 * methods overwrite it, and m_returnStatus is only ever set to false here, so a reused instance
 * carries an earlier failure forward.
 */
public class AdminReqHandler {
	private boolean m_returnStatus = true;
	private String m_returnMsg = "";

	public void addTimezone(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", null);
		int l_offset = ServletUtil.getIntParameter(p_req, "OFFSET", 0);
		String l_javaBuiltIn = ServletUtil.getStringParameter(p_req, "BUILTIN", "0");
		String l_javaVersion = ServletUtil.getStringParameter(p_req, "JAVAVERSION", "1.2");
		String l_hasDST = ServletUtil.getStringParameter(p_req, "DST", "0");

		int l_startMonth = ServletUtil.getIntParameter(p_req, "STARTMONTH", 0);
		int l_startDay = ServletUtil.getIntParameter(p_req, "STARTDAY", 0);
		int l_startDOW = ServletUtil.getIntParameter(p_req, "STARTDOW", 0);
		int l_startTime = ServletUtil.getIntParameter(p_req, "STARTTIME", 0);

		int l_endMonth = ServletUtil.getIntParameter(p_req, "ENDMONTH", 0);
		int l_endDay = ServletUtil.getIntParameter(p_req, "ENDDAY", 0);
		int l_endDOW = ServletUtil.getIntParameter(p_req, "ENDDOW", 0);
		int l_endTime = ServletUtil.getIntParameter(p_req, "ENDTIME", 0);

		try {
			// Only the exact string "1" counts as true for BUILTIN and DST; absent or any other
			// value means false.
			Timezone.createTimezone(l_name, l_offset, l_javaBuiltIn.equals("1"), l_javaVersion, l_hasDST.equals("1"), l_startMonth, l_startDay, l_startDOW, l_startTime, l_endMonth, l_endDay, l_endDOW, l_endTime, p_context);
		}
		catch (BridelinException l_xe) {
			// Any BridelinException from creation becomes one generic input error, and the original
			// cause is not passed on.
			throw new AdminInputException("AdminReqHandler:482", "TIMEZONE_ADD_FAILURE", p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_TIMEZONEADD_SUCCESS_FORMAT", l_name);
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(35, "AdminReqHandler:150 addTimezone", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	public void deleteTimezone(HttpServletRequest p_req, Context p_context) throws StorageServerException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		try {
			Timezone.deleteTimezone(l_name, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:160", l_xe, p_context);
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_TIMEZONEDELETE_SUCCESS_FORMAT", l_name);
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(35, "AdminReqHandler:170 deleteTimezone", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	public void addTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "dirname", "");
		if ( l_name.equals("") )
			throw new AdminInputException("AdminReqHandler:523", "TLD_MUST_HAVE_NAME", p_context);
		String l_docStore = ServletUtil.getStringParameter(p_req, "docStore", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");

		if ( l_docStore.equals("") || l_vServerName.equals("") )
			throw new StorageServerException("AdminReqHandler:533 - Must enter doc store and virtual server", p_context);
		// Normalizes to a leading slash and strips one trailing slash: "abc/" becomes "/abc", but
		// "abc//" becomes "/abc/".
		if ( !l_name.startsWith("/") )
			l_name = "/" + l_name;
		if ( l_name.endsWith("/") )
			l_name = l_name.substring(0, l_name.length()-1);

		// so now we need to create the specified directory in the specified vserver and ds
		// but first, get the quota (if any) -- we'll need to add this to the TLD once we create it
		long l_bandwidthBytes = -1;
		// A bad bandwidth or quota value does not abort creation. The value stays -1, the failure
		// is recorded in the status and message, and the success message is then suppressed.
		try {
			l_bandwidthBytes = readBandwidthFromRequest(p_req);
		}
		catch (Exception e) {
			XSSLog.logException(19, "adminReqHandler:596", e);			
			m_returnMsg += e.getMessage();
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}

		long l_quota = -1;
		try {
			l_quota = readQuotaFromRequest(p_req);
		}
		catch (Exception e) {
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDQUOTA");
		}

		// get whether to turn on quota protection
		boolean l_protectQuota = true;
		String l_protectQuotaStr = ServletUtil.getStringParameter(p_req, "protectquota", "");
		// Quota protection is on unless the parameter is exactly "N", so an absent or misspelled
		// value leaves it on.
		if ( l_protectQuotaStr.equals("N") )
			l_protectQuota = false;

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if ( l_vServer == null )
			throw new StorageServerException("AdminReqHandler:460 - virtual server " + l_vServerName + " not found", p_context);

		// get trashcan path
		String l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");
		// An empty trashcan stays empty; any other value gets a leading slash.
		if ( !l_trashcan.equals("") && !l_trashcan.startsWith("/") )
			l_trashcan = "/" + l_trashcan;

		// get owner
		String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		// if owner is null, assign default of NO_USER@PUBLIC
		// if the name is not null, but the PID is, this is because of an invalid user name, and this should be flagged/noted
		if ( l_ownerPrincipalID == null )
			l_ownerPrincipalID = "NO_USER@PUBLIC";


		FileSystemTopLevelDirectory l_tlDir;
		try {
			CreateTopLevelDirectoryData l_createData = new CreateTopLevelDirectoryData(l_vServer, l_name, l_docStore, l_ownerPrincipalID);
			l_createData.setQuota(l_quota);
			l_createData.setBandwidthQuota(l_bandwidthBytes);
			l_createData.setTrashcan(l_trashcan);
			l_createData.setQuotaProtectedFlag(l_protectQuota);

			l_tlDir = FileSystem.createTopLevelDirectory(l_createData, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof DuplicateEntryException )
				throw (DuplicateEntryException)l_xe;
			else if ( l_xe instanceof InvalidEntryNameException )
				throw (InvalidEntryNameException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:180", l_xe, p_context);
		}

		// make sure we created the directory by retrieving its metadata
		try {
			// Re-reading the directory metadata confirms the new top-level directory is reachable,
			// and any failure here is reported as a storage error.
			l_tlDir.getFileSystemDirectory(true, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:511", l_xe, p_context);
		}

		if ( m_returnStatus )
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		// Detects the fallback owner, so a missing or unresolved owner name still creates the
		// directory but adds a warning.
		if ( l_ownerPrincipalID.equals("NO_USER@PUBLIC") )
			m_returnMsg += "  " + InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER");
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(35, "AdminReqHandler:200 addTopLevelDirectory", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	/**
	 * Builds the full path from the parent and the normalized name, e.g. parent "/docs" with
	 * dirname "new/" gives "/docs/new".
	 */
	public void addRegularDirectory(HttpServletRequest p_req, Context p_context) throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException, BridelinException {

		String l_name = ServletUtil.getStringParameter(p_req, "dirname", "");
		String l_parentName = ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", "");

		if ( l_name.equals("") || l_parentName.equals("") || l_vServerName.equals("") )
			throw new AdminInputException("AdminReqHandler:641", "DIRECTORY_ADD_EMPTY_FIELD", p_context);
		if ( !l_name.startsWith("/") )
			l_name = "/" + l_name;
		if ( l_name.endsWith("/") )
			l_name = l_name.substring(0, l_name.length()-1);

		// so now we need to create the specified directory in the specified vserver and ds
		String l_newDirName = l_parentName + l_name;

		// get owner
		String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		// if owner is null, assign default of NO_USER@PUBLIC
		// if the name is not null, but the PID is, this is because of an invalid user name, and this should be flagged/noted
		if ( l_ownerPrincipalID == null )
			l_ownerPrincipalID = "NO_USER@PUBLIC";

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);

		// now make sure the parent exists

		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(l_vServer, FileSystemUtil.getParentFullName(l_newDirName), false, p_context);

		if ( l_parent == null )
			throw new StorageServerException("AdminReqHandler:673 - The Directory must be created inside an existing Directory.", p_context);

		// get the quota (if specified)	
		long l_quota = -1;
		try{l_quota = readQuotaFromRequest(p_req);}
		catch (Exception p_e){
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALID_QUOTA");					
		}

		// get whether to turn on quota protection
		boolean l_protectQuota = true;
		String l_protectQuotaStr = ServletUtil.getStringParameter(p_req, "protectquota", "");
		if ( l_protectQuotaStr.equals("N") )
			l_protectQuota = false;

		// get the bandwidth quota (if specified)		
		long l_bandwidthBytes = -1;
		try {
			l_bandwidthBytes = readBandwidthFromRequest(p_req);
		}
		catch (Exception e) {
			XSSLog.logException(19, "adminReqHandler:596", e);			
			m_returnMsg += e.getMessage();
			m_returnStatus = false;
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_INVALIDBANDWIDTH");
		}

		String l_dirName = FileSystemUtil.getBaseName(l_newDirName);

		FileSystemDirectory l_dir;
		try {
			CreateDirectoryData l_createData = new CreateDirectoryData(l_vServer, l_parent.getName(), l_dirName, l_ownerPrincipalID);
			l_createData.setQuota(l_quota);
			l_createData.setQuotaProtectedFlag(l_protectQuota);
			l_dir = FileSystem.createDirectory(l_createData, p_context);

			// The owner is set again if the created entry did not end up with the requested
			// principal.
			if ( !(l_dir.getEntryOwnerPrincipalID().equals(l_ownerPrincipalID)) )
				l_dir.setOwner(l_ownerPrincipalID);

			// change the bandwidth quota
			if ( l_bandwidthBytes == -1 )
				BandwidthAdministrator.removeBandwidthQuota(l_dir, p_context);
			else
				BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, l_bandwidthBytes, p_context);

			p_context.commitContext();
			// Runs after the commit, so the directory, owner and bandwidth changes are already
			// committed when the default settings are overridden.
			overrideInitialDefaultSettings(p_req, l_dir, p_context);
		}
		catch (DuplicateEntryException l_dee) { throw l_dee; }
		catch (InvalidEntryNameException l_iene) { throw l_iene; }
		catch (BridelinException l_xe) {
			throw new StorageServerException("AdminReqHandler:210", l_xe, p_context);
		}

		if ( m_returnStatus ) {
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[] { l_vServerName, l_newDirName });
		}

		// The warning uses the owner actually stored on the directory, not the requested one.
		l_ownerPrincipalID = l_dir.getEntryOwnerPrincipalID();
		if ( l_ownerPrincipalID.equals("NO_USER@PUBLIC") )
			m_returnMsg += InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER");


		if ( XSSLog.m_bAdminTrace )
			XSSLog.log(35, "AdminReqHandler:220 addRegularDirectory", m_returnMsg, "By " + ((ServletRequest)p_req).getRemoteAddr());
	}

	/**
	 * Returns the normalized new name even when no rename happens; an empty parameter yields "/",
	 * and the current name yields that name unchanged.
	 */
	public static String renameTopLevelDirectory(FileSystemTopLevelDirectory p_topDir, VirtualServer p_vServer, HttpServletRequest p_req, Context p_context) throws AdminInputException, StorageServerException {
		String l_oldName = p_topDir.getName();
		String l_newName = ServletUtil.getStringParameter(p_req, "newname", "");
		if ( !l_newName.startsWith("/") )
			l_newName = "/" + l_newName;

		// an empty new name has become "/" above
		if ( !l_newName.equals("/") && !l_newName.equals(p_topDir.getName()) ) {
			try {
				p_topDir.rename(p_vServer, l_newName, p_context);

				// if the trashcan path has changed (if it was in the TLD), we need to change it on the page
				FileSystemDirectory l_newDir = (FileSystemDirectory) FileSystem.findEntry(p_vServer, l_newName, false, p_context);
				String l_specifiedTCP = ServletUtil.getStringParameter(p_req, "trashcan", "");
				// The trailing "/" keeps a trashcan like "/project/trash" from matching old name
				// "/proj". Only a trashcan inside the old directory is replaced with the renamed
				// directory's path for the page.
				if ( l_specifiedTCP.startsWith(l_oldName + "/") )
					p_req.setAttribute("renamed_trashcan", l_newDir.getTrashcanPath());
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log(35, "AdminReqHandler:706 renameTopLevelDirectory to " + l_newName, "By " + ((ServletRequest)p_req).getRemoteAddr());
			}
			catch (DuplicateEntryException l_dee) {
				// because, that means that there was already a TLD with that name in the same virtual server
				throw new AdminInputException("AdminReqHandler:756", "DUPLICATE_TOP_LEVEL_DIRECTORY_FORMAT", new String[] { l_newName }, p_context);
			}
			catch (StorageServerException l_sse) { throw l_sse; }
			catch (BridelinException l_xe) { throw new StorageServerException("AdminReqHandler:713", l_xe, p_context); }
		}

		return l_newName;
	}

	/**
	 * Resolves the top-level directory's directory entry and passes it to changeDirParameters,
	 * returning its result; lookup failures become StorageServerException.
	 */
	public static String changeTLDirParameters(FileSystemTopLevelDirectory p_topDir, HttpServletRequest p_req, Context p_context) throws StorageServerException {
		FileSystemDirectory l_dir;
		try {
			l_dir = p_topDir.getFileSystemDirectory(true, p_context);
		}
		catch (BridelinException l_xe) {
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:715", l_xe, p_context);
		}

		return changeDirParameters(l_dir, p_req, p_context);
	}

}
