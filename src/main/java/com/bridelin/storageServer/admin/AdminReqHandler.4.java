package com.bridelin.storageServer.admin;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.ContentMigration;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public class AdminReqHandler {


	// Internal
	private boolean m_returnStatus = true;
	private String m_returnMsg = "";
	private String m_overriddenTarget = null;

	/**
	 * Migrate a single file or a tree of files and folders.
	 *
	 */
	public void migrateContent(HttpServletRequest p_req, Context p_context, HttpJspPage p_servlet) throws StorageServerException, AdminInputException, BridelinException
	{
		// Get the arguments for ease of use.
		String l_from = ServletUtil.getStringParameter(p_req, "localroot","");
		String l_to = ServletUtil.getStringParameter(p_req, "remoteroot","");
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver","");
		String l_logFile = ServletUtil.getStringParameter(p_req, "logfile","");
		String l_lastModified = ServletUtil.getStringParameter(p_req, "lastmodified","");
		String l_lastModifiedDay = ServletUtil.getStringParameter(p_req, "day","");
		String l_lastModifiedMonth = ServletUtil.getStringParameter(p_req, "month","");
		String l_lastModifiedYear = ServletUtil.getStringParameter(p_req, "year","");

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if (l_vServer == null)
			throw new StorageServerException("AdminReqHandler:895 = virtual server " + l_vServerName + " not found.",p_context);

		// Overwrite default behavior
		boolean l_overWrite = ServletUtil.getStringParameter(p_req,"overwrite","").equals("on");

		// 0 = retain last modified, 1 = let the OS control it, 2 = set a new last modified time
		int l_lastModifiedFlag = 0;
		long l_lastModifiedTime = 0;

		// validate the l_day, l_month, l_year parameters
		if ( (!l_lastModified.equals("setnewlastmodified")) && (!l_lastModifiedDay.equals("notset") || !l_lastModifiedMonth.equals("notset") || !l_lastModifiedYear.equals("notset")) ) {
			// cannot set the day, month, year if setnewlastmodified is not true
			throw new AdminInputException("AdminReqHandler:1011", "MIGRATION_LASTMODIFIED_ILLEGAL", p_context );

		} else if (l_lastModified.equals("setnewlastmodified")) {
			if (l_lastModifiedDay.equals("notset") || l_lastModifiedMonth.equals("notset") || l_lastModifiedYear.equals("notset")) {
				// must select all 3 if setnewlastmodified is true
				throw new AdminInputException("AdminReqHandler:1019", "MIGRATION_LASTMODIFIED_NOT_SET", p_context);
			}
		}

		if (l_lastModified.equals("setnewlastmodified")) {
			// parse the int parameters
			int l_year = Integer.parseInt(l_lastModifiedYear);
			int l_month = Integer.parseInt(l_lastModifiedMonth) - 1;
			int l_day = Integer.parseInt(l_lastModifiedDay);

			try {
				// create a date with these values and get the milliseconds
				String l_tzString = System.getProperty("user.timezone");
				if (l_tzString==null || l_tzString.equals(""))
				{
					UserBase l_contextUser = p_context.getContextUser();
					if (l_contextUser!=null) l_tzString = l_contextUser.getTimezoneCode();
					if (l_tzString==null || l_tzString.equals("")) l_tzString = "GMT";

				}
				TimeZone l_timezone = TimeZone.getTimeZone(l_tzString);

				GregorianCalendar l_calendar = new GregorianCalendar(l_timezone);
				l_calendar.set(l_year, l_month, l_day, 12,0);
				Date l_date = l_calendar.getTime();
				l_lastModifiedTime = l_date.getTime();
				
				l_lastModifiedFlag = 2;

			} catch (IllegalArgumentException l_iae) {
				throw new StorageServerException("AdminReqHandler:1043 - Something was wrong with the date entered: " + l_lastModifiedDay + "/" + l_lastModifiedMonth + "/" + l_lastModifiedYear, p_context);
			}


		} else if (l_lastModified.equals("retainlastmodified")) {
			l_lastModifiedFlag = 0;

		} else {
			l_lastModifiedFlag = 1;
		}

		if( !l_to.startsWith("/") ) {
			l_to = "/" + l_to;
		}


		FileOutputStream l_logFileOut = null;
		try {
			if (l_logFile != null && !(l_logFile == "") ) {
				try {
					l_logFileOut = new FileOutputStream(l_logFile,true);
				} catch (FileNotFoundException l_fnfe) {
					throw new AdminInputException("AdminReqHandler:1233", "ERROR_LOG_FILE_NOT_FOUND", l_fnfe, p_context);
				}
			}
		
			try {
				ContentMigration l_contentMigrate = new ContentMigration(l_from, l_to, l_logFileOut, l_vServer, p_context, ((Servlet)p_servlet).getServletConfig().getServletContext(), l_lastModifiedFlag, l_lastModifiedTime, l_overWrite);
				l_contentMigrate.migrateTree();

			} catch (NoSuchParentDirectoryException l_nspde) {
				throw new AdminInputException("AdminReqHandler:1056", "ADMINREQHANDLER_NO_SUCH_PARENT", l_nspde, p_context);
				
			}
		} finally {
			if (l_logFileOut != null) {
				try {
					l_logFileOut.close();
				} catch (IOException l_ioe) {
					XSSLog.logException(0,"AdminReqHandler:920","Failed to close " + l_logFile,l_ioe);
				}
			}
		}

		if (XSSLog.m_bAdminTrace)
			XSSLog.log(35,"AdminReqHandler:939 migrateContent","from " + l_from + ", to " + l_to, "By " + p_req.getRemoteAddr());

		m_returnStatus = true;
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_IMPORT_SUCCESS");
	}






	/**
	 * Set the content type and/or owner and/or versioning and/or logging setting of an existing file.
	 */
	public void modifyFile(HttpServletRequest p_req, Context p_context) throws StorageServerException {

		String l_name = ServletUtil.getStringParameter(p_req,"name","");
		String l_vServerName = ServletUtil.getStringParameter(p_req,"vserver","");
		String l_contentType = ServletUtil.getStringParameter(p_req,"contenttype","");
		String l_versioning = ServletUtil.getStringParameter(p_req,"versioning","");
		String l_logging = ServletUtil.getStringParameter(p_req,"logging","");
		String l_ownerPID = InternalAdminUtil.findOwnerPID(p_req,p_context);

		// first find the file
		VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		if (l_vServer == null)
			throw new StorageServerException("AdminReqHandler:960 - virtual server " + l_vServerName + " not found",p_context);

		FileSystemEntry l_entry = null;
		FileSystemFile l_file = null;
		try {
			l_entry = (FileSystemEntry)FileSystem.findEntry(l_vServer, l_name, true, p_context);
			if ( l_entry instanceof FileSystemFile )
				l_file = (FileSystemFile)l_entry;
			else
				throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile",p_context);

		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1031",l_xe,p_context);
		}


		try {
			// now find out if the owner is included and valid
			if (l_ownerPID == null) {
				m_returnStatus = false;
				m_returnMsg = m_returnMsg + InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_INVALIDOWNER");
			} else {
				// if it's the same person forget it

				if (!l_ownerPID.equalsIgnoreCase( l_file.getEntryOwnerPrincipalID() )) {
					l_file.setOwner(l_ownerPID);
				}
			}
		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof EntryPermissionDeniedException ) {
				((ContextImpl)p_context).popException();
				throw new StorageServerException("AdminReqHandler:1048",l_xe,p_context);
			} else {
				throw new StorageServerException("AdminReqHandler:1050",l_xe,p_context);
			}
		}
		// Set the content type
		if (!l_contentType.equals("")) {
			try {
				if (l_contentType.equals(l_file.getFileContentType()) == false) {
					l_file.setFileContentType(l_contentType);
				}
			} catch (BridelinException l_xe)
			{
				if ( l_xe instanceof StorageServerException )
					throw (StorageServerException) l_xe;
				else
					throw new StorageServerException("AdminReqHandler:1061",l_xe,p_context);
			}
		}

		// set the versioning
		if (!l_versioning.equals("")) {
			String l_oldVersioningValue = l_file.isRevisionable() ? "Y" : "N";
			if (l_versioning.equals(l_oldVersioningValue) == false) {
				try {
					l_file.setFileRevisionable(!l_file.isRevisionable());

				} catch (BridelinException l_xe)
				{
					if ( l_xe instanceof StorageServerException )
						throw (StorageServerException) l_xe;
					else
						throw new StorageServerException("AdminReqHandler:1073",l_xe,p_context);
				}
			}
		}

		// set the logging
		if (!l_logging.equals("")) {
			String l_oldLoggingValue = l_file.isLogging() ? "Y" : "N";
			if (l_logging.equals(l_oldLoggingValue) == false) {
				try {
					l_file.setFileLogging(!l_file.isLogging());

				} catch (BridelinException l_xe)
				{
					if ( l_xe instanceof StorageServerException )
						throw (StorageServerException) l_xe;
					else
						throw new StorageServerException("AdminReqHandler:1086",l_xe,p_context);
				}
			}
		}

		// set some status messages
		if (m_returnStatus) {
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_ENTRYMODIFY_SUCCESS_FORMAT", new String[] { l_vServerName, l_name });
		}

		if (XSSLog.m_bAdminTrace)
			XSSLog.log(35,"AdminReqHandler:1107 modifyFile",m_returnMsg,"By " + p_req.getRemoteAddr());
	}


	/**
	 * Delete an entry; returns false when the request was already forwarded to another target.
	 */
	public boolean deleteEntry(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws StorageServerException, RecursiveDeleteException, AdminInputException {
		String l_entryName = ServletUtil.httpSafe2String(ServletUtil.getStringParameter(p_req, "toDeleteEntry",""));
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver","");

		// get the vServer and entry
		VirtualServer m_vServer = VirtualServer.find(l_vServerName);
		FileSystemEntry l_entry = null;
		try {
			l_entry = FileSystem.findEntry(m_vServer,l_entryName,true,p_context);

		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1364",l_xe,p_context);
		}

		// now try and delete the entry
		try {
			
			if (l_entry == null) {
				throw new RecursiveDeleteException(p_context);
			}
			l_entry.delete();

		} catch (BridelinException l_xe)
		{
			
			if (l_xe instanceof EntryPermissionDeniedException) {
				((ContextImpl)p_context).popException();
				throw new StorageServerException("AdminReqHandler:1372",l_xe,p_context);
			} else if (l_xe instanceof QuotaExceededException) {
				((ContextImpl)p_context).popException();
				throw new AdminInputException("AdminReqHandler:1198", "DELETE_DIRECTORY_TRASHCAN_FULL", p_context);
			} else if (l_xe instanceof RecursiveDeleteException) {
				throw new AdminInputException("AdminReqHandler:1429", "ERROR_RECURSIVE_DELETE", p_context);
			} else {
				throw new StorageServerException("AdminReqHandler: 1379", l_xe, p_context);
			}
		}

		// report the status
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_ENTRYDELETE_SUCCESS_FORMAT", new String[] { l_vServerName, l_entryName });
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(35,"AdminReqHandler:1384 deleteEntry",m_returnMsg,"By " + p_req.getRemoteAddr());

		String l_searchAgain = ServletUtil.getStringParameter(p_req, "searchagain", null);
		if (l_searchAgain != null) {

			HashMap l_params = new HashMap();
			l_params.put("searchagain", l_searchAgain);

			doTarget(m_overriddenTarget, p_req, p_res, m_returnMsg, l_params);
			return false;
		}

		return true;
	}

	
	/**
	 * Modify the settings of a document store.
	 */
	public void modifyDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		String l_displayName = ServletUtil.getStringParameter(p_req, "DISPLAYNAME", "");

		if( l_name.equals("")){
			throw new StorageServerException("AdminReqHandler:1224 - Need doc store name",p_context);
		}

		try{
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);
			l_docStore.setDisplayName(l_displayName, p_context);
			l_docStore.setNewDBUserName( ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
			l_docStore.setNewJDBCConnectionURL( ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
			
			String l_storageName = ServletUtil.getStringParameter(p_req, "STORAGENAME", "");
			String l_temporaryStorageName = ServletUtil.getStringParameter(p_req, "TEMPORARYSTORAGENAME", "");
			StorageLocation l_storageLocation = StorageLocation.find(l_storageName, p_context);
			StorageLocation l_temporaryStorageLocation = StorageLocation.find(l_temporaryStorageName, p_context);

			String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
			String l_storageFilterClass = ServletUtil.getStringParameter(p_req, "STORAGEFILTER", "");

			int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
			int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
			int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
			int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

			boolean l_deleteDaysNever = ServletUtil.getStringParameter(p_req, "DATABASEDELETEDAYSTOGGLE", "FALSE").equalsIgnoreCase("NEVER");
			int l_deleteDays = ServletUtil.getIntParameter(p_req, "DATABASEDELETEDAYS", -1);
			int l_auditDays = ServletUtil.getIntParameter(p_req, "SYSTEMDELETEAUDITDAYS", -1);

			//verify Expiration minutes, Maximum Connections, Minumum Connections and Dead Connection Seconds
			checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);
			if ( l_storageLocation.equals(l_temporaryStorageLocation) )
				throw new AdminInputException("AdminReqHandler:1270", "DOCUMENTSTORE_SETTINGS_SAME_STORAGE_LOCATIONS", p_context);
			if (!l_password.equals("")) {
				l_docStore.setNewDBPassword( l_password, p_context);
			}

			l_docStore.setStorageLocations(p_context, l_storageLocation, l_temporaryStorageLocation);

			l_docStore.setNewConnectionExpirationMinutes(l_expire, p_context);
			l_docStore.setNewMaxConnections(l_max, p_context);
			l_docStore.setNewMinConnections(l_min, p_context);
			l_docStore.setNewConnectionDeadSeconds(l_dead, p_context);

			if (l_deleteDaysNever) {
				l_docStore.setTemporaryStorageDeleteDays(0, p_context);
			} else {
				if (l_deleteDays > 0) 
					l_docStore.setTemporaryStorageDeleteDays(l_deleteDays, p_context);
				else
					throw new AdminInputException("AdminReqHandler:1276", "DOCUMENTSTORE_INVALID_DELETE_DAYS", p_context);
			}

			if (l_auditDays >= 0) l_docStore.setNewDeleteAuditDays(l_auditDays, p_context);

			setDocStoreStorageFilter(l_docStore, l_storageFilterClass, p_context);			
			setDocStoreManagement(l_docStore, p_req,p_context);
			
		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:960",l_xe,p_context);
		}
		String l_msgName = l_displayName;
		if (l_msgName.equals(""))
			l_msgName = l_name;
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DOCSTOREMODIFY_SUCCESS_FORMAT",l_msgName);
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(35,"AdminReqHandler:1160 modifyDocStore",m_returnMsg,"By " + p_req.getRemoteAddr());
	}

	/**
	 * Start migrating a document store's data to its new storage locations.
	 */
	public void migrateDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if( l_name.equals("")){
			throw new StorageServerException("AdminReqHandler:  Need doc store name",p_context);
		}

		try{
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);
			l_docStore.migrateDataToNewStorageLocations();

		} catch (BridelinException l_xe)
		{
			if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else
				throw new StorageServerException("AdminReqHandler:1189",l_xe,p_context);
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "MIGRATION_STARTED");
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(35,"AdminReqHandler:1160 modifyDocStore",m_returnMsg,"By " + p_req.getRemoteAddr());

	}

	/**
	 * Add external storage location.
	 */
	public void addStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException
	{
		// Get the input from the form
		String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation", "");
		String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation", "");
		
		try {
			// Call the API method
			ExternalStorageLocation.create(l_windowsStorageLocation, l_unixStorageLocation, p_context);
		
		} catch (BridelinException l_xe)
		{
			// what was the exception??
			if ( l_xe instanceof DuplicateEntryException )
				throw (DuplicateEntryException) l_xe;
			else if ( l_xe instanceof AdminInputException )
				throw (AdminInputException) l_xe;
			else
				throw (StorageServerException) l_xe;
		}

		// report the status
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_EXTERNALSTORAGEADD_SUCCESS");
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(35,"AdminReqHandler:1100 addStorageLocation", m_returnMsg,"By " + p_req.getRemoteAddr());


	}
}
