/*
 * Stores, looks up, renames and removes rows of XY_ROOT_DIRECTORIES, where each top-level
 * directory is keyed by its name and a virtual server number and carries a FILE_LOCATION. Every
 * method takes a connection from the caller and runs one prepared statement on it. Each method
 * turns an SQLException into an InternalException with its own fixed code. None of them commits,
 * so the caller controls the transaction. The two read methods hand their open statement and
 * result set to getJDBCResultSet instead of closing them.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TopLevelDirectorySql {

	/**
	 * Looks up FILE_LOCATION for one directory name on one virtual server and returns the open
	 * result wrapped by the connection; with no match the result is simply empty.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, String p_tlDir, int p_virtualServer) throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT FILE_LOCATION FROM XY_ROOT_DIRECTORIES WHERE ROOT_DIRECTORY_NAME = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?");
			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_tlDir);
			l_stmt.setInt(2, p_virtualServer);

			// execute the query and return the matching resultsset
			l_rset = l_stmt.executeQuery();
			// On success neither the statement nor the result set is closed here; both go into the
			// returned object, so whoever receives it is left holding them.
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		} catch (SQLException l_sqe) {
			// Only on failure are the result set and statement closed here. A second SQLException
			// while closing is swallowed so that the original error is the one reported.
			try {
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			} catch (SQLException l_sqe2) {
			}

			throw new InternalException("TopLevelDirectorySql:20", l_sqe);
		}
	}

	/**
	 * Adds one directory row. The creating user is written as both creator and last updater, and
	 * BANDWIDTH_QUOTA is always the fixed value -1.
	 */
	public void insert(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory, String p_creatingUser, String p_fileSystem) throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				// One timestamp is read and used for both CREATION_DATE and LAST_UPDATE_DATE, so a
				// new row always shows equal creation and update times.
				Timestamp l_rightNow = ServletUtil.getGMT();

				l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_VIRTUAL_SERVER, ROOT_DIRECTORY_NAME, CREATED_BY, CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION, BANDWIDTH_QUOTA) VALUES (?, ?, ?, ?, ?, ?, ?, -1)");
				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_tlDirectory);
				((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_creatingUser);
				l_stmt.setTimestamp(4, l_rightNow);
				((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_creatingUser);
				l_stmt.setTimestamp(6, l_rightNow);
				l_stmt.setString(7, p_fileSystem);

				l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		} catch (SQLException l_se) {
			throw new InternalException("TopLevelDirectorySql:40", l_se);
		}
	}

	/**
	 * Removes the row matching both the virtual server and the name. If nothing matches, no row
	 * changes and no error is raised.
	 */
	public void delete(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory) throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROOT_DIRECTORIES WHERE ROOT_DIRECTORY_VIRTUAL_SERVER = ? AND ROOT_DIRECTORY_NAME = ?");
				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_tlDirectory);
				l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		} catch (SQLException l_se) {
			throw new InternalException("TopLevelDirectorySql:80", l_se);
		}
	}

	/**
	 * The row to change is found by its old name and virtual server. Its name and location are
	 * replaced, and the update time and user are set.
	 */
	public void updateTopLevelDirectory(JDBCConnection p_dbcon, int p_virtualServer, String p_newName, String p_location, String p_oldName, String p_User) throws InternalException {
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_ROOT_DIRECTORIES SET ROOT_DIRECTORY_NAME = ?, FILE_LOCATION = ?, LAST_UPDATE_DATE = ?, LAST_UPDATED_BY = ? WHERE ROOT_DIRECTORY_NAME = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ? ");

				// The running index keeps the bindings in placeholder order: 1 new name, 2
				// location, 3 time, 4 user, 5 old name, 6 virtual server.
				int ii = 1;
				((JDBCPreparedStatement) l_stmt).setUTF8String(ii++, p_newName);
				l_stmt.setString(ii++, p_location);
				Timestamp l_rightNow = ServletUtil.getGMT();
				l_stmt.setTimestamp(ii++, l_rightNow);
				((JDBCPreparedStatement) l_stmt).setUTF8String(ii++, p_User);
				((JDBCPreparedStatement) l_stmt).setUTF8String(ii++, p_oldName);
				l_stmt.setInt(ii++, p_virtualServer);
				l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		} catch (SQLException l_se) {
			throw new InternalException("TopLevelDirectorySql:198", l_se);
		}
	}

	/**
	 * Both arguments are lowercased and matched with LIKE against lowercased columns, so matching
	 * ignores case. The caller must supply any % or _ wildcards, since none are added here; a null
	 * argument throws at toLowerCase.
	 */
	public JDBCResultSet query(JDBCConnection p_dbcon, String p_name, String p_virtualServer) throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT XRD.ROOT_DIRECTORY_NAME, XRD.ROOT_DIRECTORY_VIRTUAL_SERVER " +
							  "FROM XY_ROOT_DIRECTORIES XRD, " +
							"     XY_VIRTUAL_SERVERS XVS " +
							  "WHERE LOWER(XRD.ROOT_DIRECTORY_NAME) LIKE ? AND " +
							"LOWER(XVS.NAME) LIKE ? AND " +
							 "XVS.ID = XRD.ROOT_DIRECTORY_VIRTUAL_SERVER");
			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_name.toLowerCase());
			l_stmt.setString(2, p_virtualServer.toLowerCase());

			// execute the query and return the matching resultsset
			l_rset = l_stmt.executeQuery();
			return (p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		} catch (SQLException l_sqe) {
			try {
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			} catch (SQLException l_sqe2) {
			}

			throw new InternalException("TopLevelDirectorySql:120", l_sqe);
		}
	}


	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/TopLevelDirectorySql.java,v 42.2 2004/04/08 22:08:31 dev_a Exp $");
}
