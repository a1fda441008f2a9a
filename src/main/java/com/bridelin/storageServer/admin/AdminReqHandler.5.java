package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ConnectionPool;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.util.Vector;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class AdminReqHandler
{
	private String m_returnMsg="";

	public void modifyConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {

		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if( l_name.equals("")) {
			throw (new StorageServerException("AdminReqHandler :600  Need connection pool name", p_context));
		}

		com.bridelin.util.api.ConnectionPool l_connectionPool = null;

		try {
			l_connectionPool = com.bridelin.util.api.ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");
			l_connectionPool.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
			l_connectionPool.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
			l_connectionPool.setNewDBType(ServletUtil.getStringParameter(p_req, "DBTYPE", ""), p_context);

			String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

			if (!l_password.equals("")) l_connectionPool.setNewDBPassword(l_password, p_context);
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1063", l_xe, p_context);
		}

		int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
		int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
		int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
		int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

		checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

		try {
			l_connectionPool.setNewConnectionExpirationMinutes(l_expire, p_context);
			l_connectionPool.setNewMaxConnections(l_max, p_context);
			l_connectionPool.setNewMinConnections(l_min, p_context);
			l_connectionPool.setNewConnectionDeadSeconds(l_dead, p_context);

		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1085", l_xe, p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLMODIFY_SUCCESS_FORMAT", l_connectionPool.getDisplayName());

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "AdminReqHandler:617 modifyConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void createConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {
		String l_cpname = ServletUtil.getStringParameter(p_req, "CPNAME", "");
		if ( l_cpname.equals("") )
			throw new AdminInputException("AdminReqHandler:1399", "CONNECTIONPOOL_NAME_EMPTY", p_context);
		String l_username = ServletUtil.getStringParameter(p_req, "USERNAME", "");
		if ( l_username.equals("") )
			throw new AdminInputException("AdminReqHandler:1404", "CONNECTIONPOOL_DB_USERNAME_EMPTY", p_context);
		String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
		String l_connectionurl = ServletUtil.getStringParameter(p_req, "CONNECTIONURL", "");
		if ( l_connectionurl.equals("") )
			throw new AdminInputException("AdminReqHandler:1411", "CONNECTIONPOOL_DB_URL_EMPTY", p_context);
		String l_dbtype = ServletUtil.getStringParameter(p_req, "DBTYPE", "");

		int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", 0);
		int l_max = ServletUtil.getIntParameter(p_req, "MAX", 0);
		int l_min = ServletUtil.getIntParameter(p_req, "MIN", 0);
		int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", 0);

		checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

		try {
			ConnectionPool.create(l_cpname, l_username, l_password, l_dbtype, l_connectionurl, l_expire, l_max, l_min, l_dead, p_context);
		} catch (BridelinException l_xe) {
			if (XSSLog.m_bInfo)	XSSLog.logException(36, "AdminReqHandler:1437", l_xe);
			throw new AdminInputException("AdminReqHandler:1439", "CONNECTIONPOOL_ADD_FAILURE", p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLADD_SUCCESS_FORMAT", l_cpname);

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "AdminReqHandler:663 createConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void deleteConnectionPool(HttpServletRequest p_req, Context p_context)
		throws StorageServerException, AdminInputException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");

		if (l_name.equals("")) {
			throw (new StorageServerException("AdminReqHandler:675  Need connection pool name", p_context));
		}

		String l_id;

		try {
			l_id = com.bridelin.util.api.ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL").getID();
			com.bridelin.util.api.ConnectionPool.deleteConnectionPool(l_id, p_context);
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;

			throw new StorageServerException("AdminReqHandler:1156", l_xe, p_context);
		}

		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLDELETE_SUCCESS_FORMAT", l_name);

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "AdminReqHandler:679 deleteConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void recoverExternalStorage(HttpServletRequest p_req, Context p_context) throws BridelinException, AdminInputException {
		int count = 0;
		try {
			if (ServletUtil.getStringParameter(p_req, "Recover", "").equals("Recover")) {
				String[] l_storageurls = p_req.getParameterValues("ExternalStorageURL");
				if (l_storageurls != null) {
					for (int i=0;i<l_storageurls.length;i++) {
						if (ServletUtil.getStringParameter(p_req, "chbExtStorage"+i, "").equals("on") ) {
							ExternalStorageLocation l_loc = (ExternalStorageLocation) StorageLocation.find(l_storageurls[i], p_context);
							//OK, look for and recover systems belonging to this location.
							count += RecoveryManager.startRecovery(p_context, l_loc);
						}
					}
				}
			} else {
				count = RecoveryManager.recoverAll(p_context);
			}
		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			if (l_xe instanceof AdminInputException)
				throw (AdminInputException) l_xe;

			throw new StorageServerException("AdminReqHandler:1086", l_xe, p_context);
		}

		if (count > 0)  //FIXME Make this a much more meaningfull message.
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_INITIATED");
		else
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");

		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "AdminReqHandler:712 recoverExternalStorage", m_returnMsg, "By " + p_req.getRemoteAddr() );
	}

	public void externalStorageCheck(HttpServletRequest p_req, Context p_context) throws BridelinException, AdminInputException {
		//FIXME - It would be good to check whether a check / garbage collection is already running.

        //Get the logfile parameter
		String l_logFile = ServletUtil.getStringParameter(p_req, "logfile", "");

		if ( l_logFile.equals("") )
			throw new AdminInputException("AdminReqHandler:1705", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_NEEDED", p_context);

		//Check that the filepath is valid.
		File l_file = new File(l_logFile);

		//Now see if we got a file or a directory.
		if (!l_file.exists()) {
			//No file, check if the parent exists, if so assume that it is ok to create the system file there.
			File l_parent = l_file.getParentFile();
			if ( l_parent == null || !l_parent.exists() )
				throw new AdminInputException("AdminReqHandler:1812", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);
		} else if (!l_file.isFile() || !l_file.canWrite()) {
			throw new AdminInputException("AdminReqHandler:1818", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);
		}
		//OK, file exists, we believe that its ok.

		try {
			if (ServletUtil.getStringParameter(p_req, "Clean", "").equals("Cleanup")) {

				String[] l_storageurls = p_req.getParameterValues("ExternalStorageURL");

				if (l_storageurls == null)
					throw new AdminInputException("AdminReqHandler:1775", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);

				boolean l_checkInProgress = false;
				boolean l_moveOrphans = ServletUtil.getStringParameter(p_req,"moveOrphanedSystems","off").equalsIgnoreCase("on") ? true : false;

				Vector l_pickedStorageVector = new Vector();
				for (int i=0;i < l_storageurls.length; i++) {
					if (ServletUtil.getStringParameter(p_req, "chbExtStorage"+i, "").equals("on") ) {
						l_pickedStorageVector.add(l_storageurls[i]);
						l_checkInProgress = true;
					}
				}

				if ( l_checkInProgress ) {   //If at least one of them is picked...
					String[] l_pickedUrls = new String[l_pickedStorageVector.size()];
					l_pickedUrls = (String[])l_pickedStorageVector.toArray(l_pickedUrls);
					RecoveryManager.ExternalStorageCheck(l_pickedUrls, p_context, l_logFile, l_moveOrphans);
				} else
					throw new AdminInputException("AdminReqHandler:1785", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);
			}
		} catch (BridelinException l_xe) {
			if (l_xe instanceof AdminInputException)
				throw (AdminInputException) l_xe;
			else
				throw l_xe;
		}

		//OK, say that we started.
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ORPHANEDCONTENTREPORT_FORMAT", l_logFile);

		if (XSSLog.m_bAdminTrace) XSSLog.log( 35, "AdminReqHandler:1470 cleanupOrphanedContent", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

}
