/*
 * Writes rows of the XYF_ENTRY_ACLS table through a JDBCConnection supplied by the caller, with
 * rows keyed by file ID and principal ID. deleteAcls removes a row. updateAcls overwrites a row's
 * eight flags, stored as "Y"/"N", and inserts a row when the update matched nothing. Each method
 * closes its statement in a finally block and rethrows any SQLException as InternalException. The
 * class keeps no state between calls.
 */
package com.bridelin.storageServer.permissions.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AccessControlEntryImplSql
{
	/**
	* Remove the ACL row for the given file and principal
	* 
	**/
	public void deleteAcls(JDBCConnection p_dbcon, int p_fileID, int p_principalID) throws InternalException
	{
		// Kept outside the inner try so the finally block can close whatever statement is current,
		// including the INSERT statement that replaces the UPDATE one.
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? AND PRINCIPAL_ID = ?");
				// The int file ID is widened to long here and in the INSERT; the principal ID is
				// bound as int.
				l_stmt.setLong(1, p_fileID);
				l_stmt.setInt(2, p_principalID);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			// The string is a fixed tag naming where the failure was raised, wrapped around the
			// original SQLException.
			throw new InternalException("AccessControlEntryImplSql:10", l_sqe);
		}
	}


	/**
	* Update the ACL row for the given file and principal, inserting it if it does not exist yet
	* 
	**/
	public void updateAcls(JDBCConnection p_dbcon, boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable, boolean p_childReadable, boolean p_childWriteable, boolean p_childDeleteable, boolean p_childPermissionable, int p_fileID, int p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				// Tries an update first; zero changed rows means no row exists yet for this file
				// and principal pair.
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_ENTRY_ACLS SET READ_FLAG = ?, WRITE_FLAG = ?, DELETE_FLAG = ?, PERMISSION_FLAG = ?, CHILD_INHERIT_READ_FLAG = ?, CHILD_INHERIT_WRITE_FLAG = ?, CHILD_INHERIT_DELETE_FLAG = ?, CHILD_INHERIT_PERMISSION_FLAG = ? WHERE FILE_ID = ? AND PRINCIPAL_ID = ? ");
				setBoolean(l_stmt, 1, p_readable);
				setBoolean(l_stmt, 2, p_writeable);
				setBoolean(l_stmt, 3, p_deleteable);
				setBoolean(l_stmt, 4, p_permissionable);
				setBoolean(l_stmt, 5, p_childReadable);
				setBoolean(l_stmt, 6, p_childWriteable);
				setBoolean(l_stmt, 7, p_childDeleteable);
				setBoolean(l_stmt, 8, p_childPermissionable);
				l_stmt.setLong(9, p_fileID);
				l_stmt.setInt(10, p_principalID);

				int l_rowsChanged = l_stmt.executeUpdate();
				// Only this case inserts, so an existing row is never duplicated by this method. A
				// second call with the same key updates the row written by the first call.
				if (l_rowsChanged == 0)
				{
					// this is a new acl, we'll need to add it to the db

					l_stmt.close();
					// Nulled right after closing so that, if prepareStatement then throws, the
					// finally block does not close the same statement twice.
					l_stmt = null;

					// Column order here differs from the UPDATE: the two keys come first, so the
					// flag indexes shift to 3 through 10.
					l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) VALUES (?,?,?,?,?,?,?,?,?,?)");
					l_stmt.setLong(1, p_fileID);
					l_stmt.setInt(2, p_principalID);
					setBoolean(l_stmt, 3, p_readable);
					setBoolean(l_stmt, 4, p_writeable);
					setBoolean(l_stmt, 5, p_deleteable);
					setBoolean(l_stmt, 6, p_permissionable);
					setBoolean(l_stmt, 7, p_childReadable);
					setBoolean(l_stmt, 8, p_childWriteable);
					setBoolean(l_stmt, 9, p_childDeleteable);
					setBoolean(l_stmt, 10, p_childPermissionable);
					l_stmt.execute();
				}
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("AccessControlEntryImplSql:188", l_sqe);
		}
	}


	/**
	 * Maps true to "Y" and false to "N", the text form the flag columns use in both statements.
	 */
	private static void setBoolean(PreparedStatement p_stmt, int p_index, boolean p_condition) throws SQLException
	{
		if (p_condition) p_stmt.setString(p_index, "Y");
		else p_stmt.setString(p_index, "N");
	}


	/**
	 * Registers this class's version header string with ClassVersionCache once, when the class
	 * loads.
	 */
	private static final String RCSVersion =ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/permissions/sql/AccessControlEntryImplSql.java,v 42.0 2003/12/05 01:58:33 devuser Exp $"); 	
}
