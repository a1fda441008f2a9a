/*
 * Reads and writes the database rows behind file-system entries: the entry row in XYF_FILES, its
 * path row in XYF_URLS, its access control entries in XYF_ENTRY_ACLS, cached principal mappings,
 * and quota offsets in XYF_SIZE_OFFSET. Most methods build one SQL text, often several statements
 * joined by semicolons, bind parameters by a running index on a caller-supplied JDBCConnection,
 * and leave transaction control to that caller. Quota allocation and deallocation are the
 * exception: they borrow their own pooled connection and commit offset rows at once, and
 * allocation registers a rollback observer on the Context so a later rollback can release them.
 * The query-builder methods near the end return SQL fragments and fill a bind Vector in matching
 * order; createDirEntQuerySql joins the fragments and bindDirectoryEntryQueryAndRun binds that
 * Vector from index 1 and runs it.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds no instance state, so one object can serve any number of callers; every method works only
 * on its arguments, on the connection passed in, or on a connection it borrows and returns itself.
 */
public class DirectoryEntrySql
{
	public static final int CREATE_DIR_ENT_SQL_TYPE_NORMAL = 0;
	public static final int CREATE_DIR_ENT_SQL_TYPE_FULLPATH_DEPTH = 1;

	//this method locks a row, so that 2 clients in different VMs don't try to do an operation on a resource
	//at the same time.
	//e.g. moving the same href from one folder to another at the same time.
	//To lock the row, we just use FOR UPDATE on a SELECT
	public void lockDBRow(JDBCConnection p_dbcon, int p_fileID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		try
		{
			try
			{
				// The row lock belongs to p_dbcon's transaction and lasts until that connection
				// commits or rolls back, so it only keeps other clients out while the connection
				// is not in auto-commit mode; an unknown FILE_ID selects nothing, so no lock is
				// taken and no error is raised.
				StringBuffer l_sqlSelect = new StringBuffer("SELECT FILE_ID FROM XYF_FILES WHERE FILE_ID = ? ");
				l_sqlSelect.append("FOR UPDATE ");
				l_stmt = p_dbcon.prepareStatement(l_sqlSelect.toString());
				l_stmt.setInt(1, p_fileID);
				// The selected row is never read; the statement runs only so the database takes
				// the row lock.
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("DirectoryEntrySql:82", l_sqe);
		}
	}

	public void postChanges(JDBCConnection p_dbcon, String p_direntName, int p_parentID, String p_contentType,
			String p_contentLanguage,
			long p_quota, String p_type, long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable,
			boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, String p_childInheritOnCreate, java.sql.Timestamp p_lastUpdateDate,
			int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks,
			boolean p_hasDeadProperties, int p_latestVersion, String p_preMoveName, boolean p_quotaLocked,
			String p_trashCanPath,
			int p_ownerPrincipalID,
			String p_fileName, int p_ID, java.sql.Timestamp p_creationDate,
			int p_createdBy,
			int p_highestVersion,
			boolean p_hasSubscriptions,
			//versioning flags, only written for revisionable entries
			int p_flags,
			int p_pathID)
			throws InternalException
	{
		PreparedStatement l_stmt=null;
		try
		{
			// Empty unless the entry is revisionable, in which case it adds one more SET
			// assignment and one more placeholder to the XYF_FILES update.
			String l_strRevisionSql = new String("");
			if(p_revisionable)
				l_strRevisionSql = ", VERSIONING_FLAGS = ? ";
			try
			{
				//updates XYF_FILES and the path data in XYF_URLS in one statement
				StringBuffer l_stmtBuffer = new StringBuffer("UPDATE XYF_FILES SET MIME_TYPE = ?, CONTENT_LANGUAGE = ?, QUOTA = NULLIF(?,-1), FILE_SIZE = (CASE WHEN CAST(? AS VARCHAR) = 'D' THEN FILE_SIZE ELSE ? END), REVISIONABLE_FLAG = ?, OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ?, CHILD_INHERIT_ON_CREATE = ?, LAST_UPDATE_DATE = ?, LAST_UPDATED_BY = ?, LOGGING_FLAG = ?, HAS_LOCKS = ?, HAS_DEAD_PROPERTIES = ?, LATEST_VERSION = ?, PRE_MOVE_NAME = ?, QUOTA_LOCKED = ?, TRASHCAN_PATH = ?, OWNER_PRINCIPAL_ID = ?, CREATION_DATE = ?, CREATED_BY = ?, HIGHEST_VERSION = ?, HAS_SUBSCRIPTIONS = ? ");
				// The WHERE clause and the XYF_URLS update go into a separate buffer so that the
				// optional VERSIONING_FLAGS assignment can be appended to the SET list first and
				// still land before the WHERE.
				StringBuffer l_clausesB = new StringBuffer();
				if(p_revisionable)
				{
					l_stmtBuffer.append(l_strRevisionSql);
				}

				l_clausesB.append("WHERE FILE_ID = ?; ");
				
				l_clausesB.append("UPDATE XYF_URLS ");
				l_clausesB.append("SET FULL_PATH = ?, ");
				l_clausesB.append("PARENT_ID = ?, ");
				l_clausesB.append("FILE_NAME = ?, ");
				l_clausesB.append("PATH_ID = ? ");
				l_clausesB.append("WHERE FILE_ID = ?; ");

				l_stmtBuffer.append(l_clausesB);
				l_stmt = p_dbcon.prepareStatement(l_stmtBuffer.toString());

				// Binds run across both statements in text order: 25 XYF_FILES values, the
				// optional versioning flags, the XYF_FILES FILE_ID, then five XYF_URLS values, for
				// 31 binds when revisionable and 30 otherwise.
				int ii = 1;
				l_stmt.setString(ii++, p_contentType);
				l_stmt.setString(ii++, p_contentLanguage);
				// The SQL wraps this in NULLIF(?, -1), so a quota of -1 is stored as NULL, which
				// the read queries turn back into -1.
				l_stmt.setLong(ii++, p_quota);
				// p_type feeds only the CASE on FILE_SIZE: with type 'D' the stored FILE_SIZE is
				// kept and p_fileSize is ignored, so a call with type 'D' and size 500 leaves the
				// size unchanged, while any other type writes 500.
				l_stmt.setString(ii++, p_type);
				l_stmt.setLong(ii++, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_ownerDeleteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_ownerWriteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_childInheritOnCreate);
				l_stmt.setTimestamp(ii++, p_lastUpdateDate );
				l_stmt.setInt(ii++, p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_hasLocks)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_hasDeadProperties)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				l_stmt.setInt(ii++, p_latestVersion);
				// A null pre-move name is stored as an empty string.
				if(p_preMoveName == null)
					p_preMoveName = "";
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_preMoveName);
				if(p_quotaLocked)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_trashCanPath);

				l_stmt.setInt(ii++, p_ownerPrincipalID);
				l_stmt.setTimestamp(ii++, p_creationDate);
				l_stmt.setInt(ii++, p_createdBy);
				l_stmt.setInt(ii++, p_highestVersion);

				if(p_hasSubscriptions)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				// This bind exists only when the VERSIONING_FLAGS assignment was appended above;
				// it must stay under the same condition or every later index shifts by one.
				if(p_revisionable)
				{
					l_stmt.setInt(ii++, p_flags);
				}

				//clause binds
				l_stmt.setInt(ii++, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_direntName);
				// FULL_PATH above receives p_direntName, while FILE_NAME below receives
				// p_fileName, so the two names stay separate columns.
				l_stmt.setInt(ii++, p_parentID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fileName);
				l_stmt.setInt(ii++, p_pathID);
				// The same ID is bound a second time because the XYF_URLS update has its own WHERE
				// FILE_ID.
				l_stmt.setInt(ii++, p_ID);

				// Both updates share this one execution; if either fails the SQLException surfaces
				// as InternalException, and whether the other statement's effect stays is up to
				// the caller's transaction.
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("DirectoryEntrySql:224 - SQL error posting changes to resource " + p_direntName + " with ID = " + p_ID, l_sqe);
		}
	}


/*****************************************************************************
 * Common delete logic for Directory and Document delete/undelete.
 *****************************************************************************/
	public void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID)
		throws InternalException
	{
		// Removes the entry from seven tables in one multi-statement execution; an ID with no rows
		// in some or all tables simply deletes nothing there and raises no error.
		PreparedStatement l_stmt=null;
		try
		{
			try
			{
				StringBuffer l_delSql = new StringBuffer();
				l_delSql.append("DELETE FROM XYF_FILES WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_FILE_PROPERTIES WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_FILE_INDEXED_PROPS WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_PROPERTY_NAMESPACES WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_URLS WHERE FILE_ID = ?; ");
				l_delSql.append("DELETE FROM XYF_COMMENTS WHERE FILE_ID = ?; ");
				// Each DELETE has its own placeholder, so the same file ID is bound seven times,
				// once per statement in text order.
				l_stmt = p_dbcon.prepareStatement(l_delSql.toString());
				l_stmt.setInt(1, p_fileID);
				l_stmt.setInt(2, p_fileID);
				l_stmt.setInt(3, p_fileID);
				l_stmt.setInt(4, p_fileID);
				l_stmt.setInt(5, p_fileID);
				l_stmt.setInt(6, p_fileID);
				l_stmt.setInt(7, p_fileID);
				l_stmt.execute();
			}
			finally
			{
				if(l_stmt != null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("DirectoryEntrySql:20", l_se);
		}
	}

/*****************************************************************************
 * Replaces a null resource with the input data.
 *****************************************************************************/
	public void replaceNullResource(JDBCConnection p_dbcon,String p_type,String p_contentType,
		String p_contentLanguage, long p_fileSize,boolean p_revisionable, boolean p_ownerDeleteable,
		boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
		boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy,
		boolean p_logging,	boolean p_hasDeadProperties, int p_latestVersion, long p_quota, boolean p_quotaLocked,
			String p_trashCanPath, String p_fileName, int p_fileID)
		throws InternalException
	{
		// Overwrites type, content, flag, quota and trash-can columns of an existing XYF_FILES row
		// in place, keeping its FILE_ID; XYF_URLS and the ACL rows are left as they are.
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				StringBuffer l_sql = new StringBuffer();
				l_sql.append("UPDATE XYF_FILES SET FILE_TYPE_CODE = ?, MIME_TYPE = ?, CONTENT_LANGUAGE = ?, ");
				l_sql.append("FILE_SIZE = ?, REVISIONABLE_FLAG = ?, OWNER_DELETE_FLAG = ?, ");
				l_sql.append("OWNER_WRITE_FLAG = ?, OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ?, LAST_UPDATE_DATE = ?, ");
				l_sql.append("LAST_UPDATED_BY = ?, LOGGING_FLAG = ?, HAS_DEAD_PROPERTIES = ?, ");
				l_sql.append("LATEST_VERSION = ?, QUOTA = ?, QUOTA_LOCKED = ?, ");
				l_sql.append("TRASHCAN_PATH = ? WHERE FILE_ID = ?");
				// Eighteen placeholders, bound by fixed index: 1 to 17 follow the SET list order
				// and 18 is the FILE_ID of the WHERE clause.
				l_stmt = p_dbcon.prepareStatement(l_sql.toString());
				l_stmt.setString(1, p_type);
				l_stmt.setString(2, p_contentType);
				l_stmt.setString(3, p_contentLanguage);
				l_stmt.setLong(4, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(5, "Y");
				else
					l_stmt.setString(5, "N");
				if(p_ownerDeleteable)
					l_stmt.setString(6, "Y");
				else
					l_stmt.setString(6, "N");
				if(p_ownerWriteable)
					l_stmt.setString(7, "Y");
				else
					l_stmt.setString(7, "N");
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(8, "Y");
				else
					l_stmt.setString(8, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(9, "Y");
				else
					l_stmt.setString(9, "N");
				l_stmt.setTimestamp(10, p_lastUpdateDate);
				l_stmt.setInt(11, p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(12, "Y");
				else
					l_stmt.setString(12, "N");
				if(p_hasDeadProperties)
					l_stmt.setString(13, "Y");
				else
					l_stmt.setString(13, "N");
				l_stmt.setInt(14, p_latestVersion);
				l_stmt.setLong(15, p_quota);
				if(p_quotaLocked)
					l_stmt.setString(16, "Y");
				else
					l_stmt.setString(16, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(17, p_trashCanPath);
				l_stmt.setInt(18, p_fileID);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("DirectoryEntrySql:302", l_sqe);
		}
	}

/*****************************************************************************
 * Common insert logic for Directory and Document creation.
 *****************************************************************************/
	public void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID,
		int p_parentID, String p_type, String p_direntName,
		int p_virtualServer,
		int p_ownerPrincipalID,
		String p_contentType, String p_contentLanguage, long p_fileSize, boolean p_revisionable,
		boolean p_ownerChildInheritDeleteable,	boolean p_ownerChildInheritWriteable,
		int p_versioningFlags,
		String p_childInheritOnCreate,	java.sql.Timestamp p_creationDate,	int p_createdBy,
		java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy,	boolean p_logging, boolean p_hasLocks,
		boolean p_hasDeadProperties, int p_latestVersion, long p_quota,	boolean p_quotaLocked, boolean p_move,
		String p_preMoveName, String p_trashCanPath, String p_fileName,
		DirectoryEntry p_inheritAceFromEntry, int p_highestVersion,
		boolean p_hasSubscriptions,
		int p_pathID)
		throws InternalException
	{
		// Picks how the new entry's ACL rows are produced; each choice yields exactly two
		// placeholders, the new FILE_ID followed by a second ID, so the bind code below needs no
		// per-branch index changes.
		String l_insertClause = null;
		// With no entry given, the second bind is the constant 1, so exactly one ACL row for
		// principal 1 is inserted.
		if (p_inheritAceFromEntry == null)
		{
			// no entry to inherit from: a single ACE for principal 1 with no rights
			l_insertClause = "VALUES (?, ?, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'); ";
		}
		else if (p_inheritAceFromEntry instanceof FileSystemDirectory && !p_move)
		{
			// new entry inside a directory: take over the directory's inheritable ACEs
			l_insertClause = "SELECT ?, PRINCIPAL_ID, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
				"CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " +
				"CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
				"FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? AND (CHILD_INHERIT_READ_FLAG = 'Y' OR " +
				"CHILD_INHERIT_WRITE_FLAG = 'Y' OR CHILD_INHERIT_DELETE_FLAG = 'Y' OR " +
				"CHILD_INHERIT_PERMISSION_FLAG = 'Y' OR PRINCIPAL_ID = 1) ; ";
		}
		else
		{
			// the ACEs are set up to look like the source object's ACEs.
			l_insertClause = "SELECT ?, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, " +
				"DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " +
				"CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
				"FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? ; ";
		}
		// XYF_FILES, XYF_ENTRY_ACLS and XYF_URLS are filled in one statement
		PreparedStatement l_stmt = null;
		// One prepared execution inserts the XYF_FILES row, the ACL rows and the XYF_URLS row; a
		// failure in any part reaches the caller as InternalException and the caller's transaction
		// decides what remains.
		try
		{
			try
			{
				StringBuffer l_buff = new StringBuffer();
				l_buff.append("INSERT INTO XYF_FILES (FILE_ID, ");
				// l_sep starts empty so FILE_TYPE_CODE follows "FILE_ID, " without a doubled
				// comma; from then on every column name is prefixed with ", ".
				String l_sep="";

				l_buff.append(l_sep+"FILE_TYPE_CODE");
				l_sep =", ";
				l_buff.append(l_sep+"OWNER_PRINCIPAL_ID ");
				l_buff.append(l_sep+" MIME_TYPE");
				l_buff.append(l_sep+"CONTENT_LANGUAGE");
				l_buff.append(l_sep+"FILE_SIZE");
				l_buff.append(l_sep+"REVISIONABLE_FLAG ");
				l_buff.append(l_sep+" OWNER_DELETE_FLAG");
				l_buff.append(l_sep+"OWNER_WRITE_FLAG ");
				l_buff.append(l_sep+" OWNER_INHERIT_DELETE_FLAG");
				l_buff.append(l_sep+"OWNER_INHERIT_WRITE_FLAG ");
				l_buff.append(l_sep+" VERSIONING_FLAGS");
				l_buff.append(l_sep+"CHILD_INHERIT_ON_CREATE ");
				l_buff.append(l_sep+" CREATION_DATE");
				l_buff.append(l_sep+"CREATED_BY");
				l_buff.append(l_sep+"LAST_UPDATE_DATE ");
				l_buff.append(l_sep+" LAST_UPDATED_BY");
				l_buff.append(l_sep+"LOGGING_FLAG");
				l_buff.append(l_sep+"HAS_LOCKS");
				l_buff.append(l_sep+"HAS_DEAD_PROPERTIES ");
				l_buff.append(l_sep+" LATEST_VERSION");
				l_buff.append(l_sep+" QUOTA");
				l_buff.append(l_sep+"QUOTA_LOCKED ");
				l_buff.append(l_sep+" PRE_MOVE_NAME");
				l_buff.append(l_sep+" TRASHCAN_PATH");
				l_buff.append(l_sep+"HIGHEST_VERSION ");
				l_buff.append(l_sep+" HAS_SUBSCRIPTIONS");

				// Twenty-seven placeholders, one per listed column, FILE_ID included; the grouping
				// by line has no meaning, only the total must match the column list.
				l_buff.append(") VALUES (?, ?, ?, ");
				l_buff.append("?, ?, ?, ?, ");
				l_buff.append("?, ?, ");
				l_buff.append("?, ?, ");
				l_buff.append("?, ?, ");
				l_buff.append("?, ?, ?, ");
				l_buff.append("?, ?, ?, ?, ");
				l_buff.append("?, ?, ?, ");
				l_buff.append("?, ?, ?, ");
				l_buff.append("?); ");

				// The VALUES or SELECT chosen above completes this insert; with a directory source
				// and no move, the parent's child-inherit flags fill both the direct and the
				// child-inherit columns of the new rows.
				l_buff.append("INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, ");
				l_buff.append(" READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, ");
				l_buff.append(" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, ");
				l_buff.append("CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " + l_insertClause);
				// insert into XYF_URLS
				l_buff.append("INSERT INTO XYF_URLS ");
				l_buff.append("(FILE_ID, FULL_PATH, PARENT_ID, FILE_NAME, VIRTUAL_SERVER, PATH_ID ) ");
				l_buff.append(" VALUES (?, ?, ?, ?, ?, ?); ");

				l_stmt = p_dbcon.prepareStatement(l_buff.toString());

				int l_index=1;
				// Bind order from here follows the column list: 27 XYF_FILES values, 2 ACL values,
				// 6 XYF_URLS values, 35 binds in all.
				l_stmt.setInt(l_index++, p_fileID);

				l_stmt.setString(l_index++, p_type);
				l_stmt.setInt(l_index++, p_ownerPrincipalID);
				l_stmt.setString(l_index++, p_contentType);
				l_stmt.setString(l_index++, p_contentLanguage);
				l_stmt.setLong(l_index++, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				// OWNER_DELETE_FLAG and OWNER_WRITE_FLAG are set from the child-inherit arguments,
				// and the next two binds set OWNER_INHERIT_DELETE_FLAG and
				// OWNER_INHERIT_WRITE_FLAG from the same two arguments, so all four owner columns
				// come from just these two inputs.
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				if(p_ownerChildInheritDeleteable )
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				l_stmt.setInt(l_index++, p_versioningFlags);
				((JDBCPreparedStatement)l_stmt).setUTF8String(l_index++, p_childInheritOnCreate);
				l_stmt.setTimestamp(l_index++, p_creationDate);
				l_stmt.setInt(l_index++, p_createdBy);
				l_stmt.setTimestamp(l_index++, p_lastUpdateDate);
				l_stmt.setInt(l_index++, p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				if(p_hasLocks)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				if(p_hasDeadProperties)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				l_stmt.setInt(l_index++, p_latestVersion);
				// A quota of -1 is stored as SQL NULL, matching the NULLIF used in postChanges;
				// any other value, zero included, is stored as given.
				if(p_quota == -1)
					l_stmt.setNull(l_index++, Types.INTEGER);
				else
					l_stmt.setLong(l_index++, p_quota);
				if(p_quotaLocked)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(l_index++, p_preMoveName);
				((JDBCPreparedStatement)l_stmt).setUTF8String(l_index++, p_trashCanPath);
				l_stmt.setInt(l_index++, p_highestVersion);

				if(p_hasSubscriptions)
					l_stmt.setString(l_index++, "Y");
				else
					l_stmt.setString(l_index++, "N");

				// now finally insert into XYF_ENTRY_ACLS
				if (p_inheritAceFromEntry == null)
				{
					// The null-source clause is VALUES (?, ?, ...), so these two binds become
					// FILE_ID and PRINCIPAL_ID 1 of the single ACL row.
					l_stmt.setInt(l_index++, p_fileID);
					l_stmt.setInt(l_index++, 1);
				}
				else
				{
					l_stmt.setInt(l_index++, p_fileID);
					// For the SELECT clauses the second bind is the WHERE FILE_ID of the source,
					// so the new rows are copied from p_inheritAceFromEntry's ACL rows.
					l_stmt.setInt(l_index++, p_inheritAceFromEntry.getID());
				}

				//Need to update XYF_URLS table to reflect the new resource.
				l_stmt.setInt(l_index++, p_fileID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(l_index++, p_direntName);
				// Bound to the PARENT_ID column of the XYF_URLS row; FULL_PATH just above takes
				// p_direntName and FILE_NAME just below takes p_fileName.
				l_stmt.setInt(l_index++, p_parentID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(l_index++, p_fileName);
				l_stmt.setInt(l_index++, p_virtualServer);

				l_stmt.setInt(l_index++, p_pathID);

				// The copied ACL rows depend on the source rows as they look inside this
				// transaction, so any ACL change to the source made earlier on this connection is
				// included.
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
		catch(SQLException l_sqe)
		{
			throw new InternalException("DirectoryEntrySql:476", l_sqe);
		}
	}

/*****************************************************************************
 * allocateQuota allocates quota by rows into the database.  It allows
 * concurrent clients to atomically update disk usage without locking
 * an entire hierarchy.
 *
 * At the end, it will put a rollback observer on the current context to
 * deallocate the quota again if the context is rolled back.
 *
 *****************************************************************************/
  public void allocateQuota(JDBCConnection p_usedDbcon, long p_sizeRequested, DirectoryEntry p_entry, String p_commonParent, Context p_context) throws InternalException, QuotaExceededException
  {
    // Pending changes of the context are written to the database before the quota query, and a
    // StorageServerException doing so becomes InternalException; then the quota of each relevant
    // ancestor is checked, an offset row per ancestor is committed on a borrowed connection,
    // copied into XYF_SIZE_OFFSET_COMMITTED on the caller's connection, and a
    // RollbackAllocateQuotaObserver is registered with this object, the pool ID, the first offset
    // ID and the count, the same values deallocateQuota takes.
    try {
      ((ContextImpl)p_context).postChanges();
    } catch (StorageServerException l_sse) {
      throw new InternalException ("DirectoryEntrySql:539", l_sse);
    }

    // Per-row values read from the quota result set: column 1 quota, 2 size, 3 sum, 4 file ID, 5
    // full path.
    long l_quota=0;
    long l_size=0;
    long l_sum=0;
    int l_fileID=0;
    String l_fullpath=null;
    // An empty common parent or "/" counts as none, so no row is skipped by path length; "/a/b"
    // counts as a common parent.
    boolean l_hasCommonParent = (p_commonParent != null && p_commonParent.length()>0 && !p_commonParent.equals("/"));
    // Collects the file IDs of the rows that pass the checks, in result order; its size fixes how
    // many offset IDs are reserved below.
    Vector l_pathBinds=new Vector();
    //the size offsets are written with a borrowed connection that is committed right away
    JDBCConnection l_requestDbcon = null;
    // One timestamp serves as REQ_TIME for every offset row of this request.
    Timestamp l_now = ServletUtil.getGMT();
    PreparedStatement l_stmt=null;


    JDBCResultSet l_rset = null;
    try
    {
      // The directory SQL object is looked up through the connection and yields one row per entry
      // whose quota applies, each carrying the columns read below.
      DirectorySql l_dirSql = (DirectorySql)p_usedDbcon.sqlClassLookup("com.bridelin.fileSystem.Directory");
      l_rset = l_dirSql.getAvailableQuota(p_usedDbcon, p_entry.getID(), p_entry.getName(), ((VirtualServerImpl)p_entry.getVirtualServer()).getID());

      // The whole result set is checked before anything is written, so a QuotaExceededException
      // leaves no offset rows behind.
      while (l_rset.next())
      {
        l_quota = l_rset.getLong(1);
        l_size = l_rset.getLong(2);
        l_sum = l_rset.getLong(3);
        l_fileID = l_rset.getInt(4);
        l_fullpath = l_rset.getUTF8String(5);

	      //sanity check of the common parent (for instance in directory move) against the path found
	      if (
		         l_hasCommonParent
			       && !l_fullpath.startsWith(p_commonParent)
			       && !p_commonParent.startsWith(l_fullpath)
			       && l_fullpath.equals(p_commonParent)
		     )
	      {
          throw new InternalException("DirectoryEntrySql:583 - Invalid Common Parent.");
	      }

	      //if there is a common parent, if the path that we found is shorter than the common parent then we can
	      //ignore it, it is before the path that we started at.
	      if (l_hasCommonParent && (l_fullpath.length()<=p_commonParent.length()))
		      continue;

        // A negative quota, such as the -1 that stands for NULL, disables the check, and so does a
        // request of zero or less, so releasing space never fails; example: quota 1000, size 600,
        // sum 300, request 150 gives 1050, which exceeds 1000 and throws, while a request of 100
        // gives exactly 1000 and passes.
        if (l_quota>=0 && p_sizeRequested>0 && l_quota < l_size+l_sum+p_sizeRequested)
        {
          throw new QuotaExceededException(p_context);
        }
        // Boxed because the Vector holds objects; unboxed again by intValue when the batch is
        // bound.
        l_pathBinds.add(new Integer(l_fileID));
      }
    }
    finally
    {
      if (l_rset != null)
        l_rset.close();
    }
    // With no matching rows this is zero: no offset rows are written, the copy below updates zero
    // rows, and the count check still passes.
    int l_numPaths=l_pathBinds.size();

    // The offset rows use the consecutive IDs from l_requestID up to l_requestID + l_numPaths - 1;
    // the copy and the rollback observer both rely on this contiguous range.
    int l_requestID = SequenceGenerator.getRangeBegin("xyf_size_offset",l_numPaths);
    try
    {
      try
      {
        // A separate pooled connection is used so the offset rows are committed independently of
        // the caller's open transaction.
        l_requestDbcon = JDBCConnectionPool.borrowConnection(p_usedDbcon.getPoolID());
        try
        {
          // Every row carries the full requested size; one row per charged entry, so a request of
          // 200 over three entries writes three rows of 200 each.
          l_stmt=l_requestDbcon.prepareStatement("INSERT INTO XYF_SIZE_OFFSET (OFFSET_ID, REQ_TIME, FILE_ID, USED_FLAG, FILE_SIZE) VALUES (?,?,?,'Y', ?)");

          // Offset i of the range goes with the i-th collected file ID, so file IDs and offset IDs
          // stay paired by position.
          for (int i=0; i<l_numPaths; i++)
          {
            int l_index=1;
            l_stmt.setInt(l_index, l_requestID+i); l_index++;
            l_stmt.setTimestamp(l_index, l_now); l_index++;
            l_stmt.setInt(l_index, ((Integer)l_pathBinds.get(i)).intValue()); l_index++;
            l_stmt.setLong(l_index, p_sizeRequested); l_index++;
            l_stmt.addBatch();
          }

          l_stmt.executeBatch();
          // Committed at once on the borrowed connection, so these rows stay even if the caller's
          // transaction is rolled back; releasing them then needs deallocateQuota.
          l_requestDbcon.commit();
          // On success the statement and connection are closed and returned here and set to null,
          // which makes both finally blocks do nothing.
          l_stmt.close();l_stmt=null;
          JDBCConnectionPool.returnConnection(l_requestDbcon);l_requestDbcon=null;
        }
        finally
        {
          if (l_stmt != null) l_stmt.close();
        }
      }
      finally
      {
        // Reached with a non-null connection only when something failed before it was returned:
        // the uncommitted batch is rolled back and the connection goes back to the pool even if
        // the rollback throws.
        if (l_requestDbcon != null)
        {
          try { l_requestDbcon.rollback(); }
          finally { JDBCConnectionPool.returnConnection(l_requestDbcon); l_requestDbcon=null; }
        }
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("DirectoryEntrySql:581", l_sqe);
    }


    try
    {
      try
      {
        // Runs on the caller's connection and reads the rows just committed by the borrowed
        // connection; these copies stand or fall with the caller's transaction.
        l_stmt=p_usedDbcon.prepareStatement("INSERT INTO XYF_SIZE_OFFSET_COMMITTED " +
          "(OFFSET_ID, FILE_ID, FILE_SIZE) " +
          "SELECT OFFSET_ID, FILE_ID, FILE_SIZE " +
          "FROM XYF_SIZE_OFFSET WHERE " +
                "OFFSET_ID >= ? " +
            "AND OFFSET_ID < ? ");

        int l_index=1;
        l_stmt.setInt(l_index++, l_requestID);
        l_stmt.setInt(l_index++, l_requestID+l_numPaths);

        // The half-open range [l_requestID, l_requestID + l_numPaths) selects exactly this
        // request's rows; for start 500 and three paths it copies IDs 500, 501 and 502.
        int l_count=l_stmt.executeUpdate();

        // A count other than the number of offset rows means the committed rows could not all be
        // read back, and the allocation is aborted before the observer is registered.
        if (l_count!=l_numPaths)
          throw new InternalException("DirectoryEntrySql:593 internal error, update count != num directories");
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("DirectoryEntrySql:601", l_sqe);
    }

    //Run this observer in case the user doesn't rollback or commit in its caught exception
    //but it rolls back the context anyway
    ((ContextImpl)p_context).addObserver(new RollbackAllocateQuotaObserver(this, p_usedDbcon.getPoolID(), l_requestID, l_numPaths));
  }

  /*****************************************************************************
   * After something is rolled back, we need to delete all
   * XYF_SIZE_OFFSET rows starting with p_startingOffsetID, and p_numOffsetID long
   *****************************************************************************/
  public void deallocateQuota(String p_connectionPoolID, int p_startingOffsetID, int p_numOffsetID) throws InternalException
  {
    // Works only on its own borrowed connection, so the deletes are committed regardless of what
    // the caller's transaction does; rows in XYF_SIZE_OFFSET_COMMITTED are not touched here.
    JDBCConnection l_requestDbcon = null;


    PreparedStatement l_stmt=null;
    try
    {
      try
      {
        l_requestDbcon = JDBCConnectionPool.borrowConnection(p_connectionPoolID);
        try
        {
          // One DELETE per offset ID in a batch; IDs that no longer exist delete nothing and raise
          // no error.
          l_stmt=l_requestDbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?");

          // Covers p_startingOffsetID through p_startingOffsetID + p_numOffsetID - 1, the same
          // range allocateQuota wrote; with start 500 and count 3 it removes 500, 501 and 502, and
          // a count of zero runs an empty batch.
          for (int i=0; i<p_numOffsetID; i++)
          {
            int l_index=1;
            l_stmt.setInt(l_index, p_startingOffsetID+i); l_index++;
            l_stmt.addBatch();
          }

          l_stmt.executeBatch();
          // On success the connection is committed, closed over and returned here and set to null,
          // so the outer finally skips the rollback.
          l_requestDbcon.commit();
          l_stmt.close();l_stmt=null;
          JDBCConnectionPool.returnConnection(l_requestDbcon);l_requestDbcon=null;
        }
        finally
        {
          if (l_stmt != null) l_stmt.close();
        }
      }
      finally
      {
        // Only reached with a live connection after a failure: the batch is rolled back and the
        // connection is returned even if the rollback itself throws.
        if (l_requestDbcon != null)
        {
          try { l_requestDbcon.rollback(); }
          finally { JDBCConnectionPool.returnConnection(l_requestDbcon); l_requestDbcon=null; }
        }
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("DirectoryEntrySql:581", l_sqe);
    }

  }

/*****************************************************************************
 * Reset access control entry with the new directory item ID
 *****************************************************************************/
	public void resetAccessControlEntry(JDBCConnection p_dbcon,
		boolean p_fromOwnerDeleteable,
		boolean p_fromOwnerWriteable, boolean p_fromOwnerChildInheritDeleteable,
		boolean p_fromOwnerChildInheritWriteable, int p_fileID, int p_fromFileID)
		throws InternalException
	{
		// Updates the entry's four owner flags, replaces all its ACL rows, and refills them from
		// another entry, in one multi-statement execution on the caller's connection.
		PreparedStatement l_stmt=null;
		try
		{
			try
			{
				StringBuffer l_sqlResetAclEntry = new StringBuffer();
				// set owner inheritance rights, delete all aces & insert inherited version
				l_sqlResetAclEntry.append("UPDATE XYF_FILES SET ");
				// Binds 1 to 4 are the four owner flags in this column order and bind 5 is the
				// target FILE_ID.
				l_sqlResetAclEntry.append( "OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ? WHERE FILE_ID = ?; ");
				// The delete runs before the copy, so passing the same ID as target and source
				// leaves the entry with no ACL rows at all.
				l_sqlResetAclEntry.append("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; ");
				// Every ACL row of the source is copied, including rows with all flags 'N', and
				// its child-inherit flags fill both the direct and the child-inherit columns of
				// the new rows.
				l_sqlResetAclEntry.append("INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, "
				+" READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
				+" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
				+" SELECT ?, PRINCIPAL_ID, "
				+" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, "
				+" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG "
				+" FROM XYF_ENTRY_ACLS "
				+" WHERE FILE_ID = ?;");
				l_stmt = p_dbcon.prepareStatement(l_sqlResetAclEntry.toString());
				if(p_fromOwnerDeleteable)
					l_stmt.setString(1, "Y");
				else
					l_stmt.setString(1, "N");
				if(p_fromOwnerWriteable)
					l_stmt.setString(2, "Y");
				else
					l_stmt.setString(2, "N");
				if(p_fromOwnerChildInheritDeleteable)
					l_stmt.setString(3, "Y");
				else
					l_stmt.setString(3, "N");
				if(p_fromOwnerChildInheritWriteable)
					l_stmt.setString(4, "Y");
				else
					l_stmt.setString(4, "N");
				// Binds 5 to 7 are the target ID for the update, the delete and the new rows; bind
				// 8 is the source ID in the SELECT.
				l_stmt.setInt(5, p_fileID);
				l_stmt.setInt(6, p_fileID);
				l_stmt.setInt(7, p_fileID);
				l_stmt.setInt(8, p_fromFileID);
				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("DirectoryEntrySql:60", l_se);
		}
	}

/*****************************************************************************
 * Returns the access control entries of the given file from XYF_ENTRY_ACLS.
 *****************************************************************************/
	public JDBCResultSet populateAccessControlEntry(JDBCConnection p_dbcon,
		int p_fileID) throws InternalException
	{
		// Unlike the other methods, the statement is not closed on success; it and the result set
		// are handed to the JDBCResultSet wrapper, whose owner must close them.
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			// Column order in the result: principal ID, the four direct flags, then the four
			// child-inherit flags; an entry with no ACL rows yields an empty result.
			l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_ID, "
			+ "       READ_FLAG, WRITE_FLAG, "
			+ "       DELETE_FLAG, PERMISSION_FLAG, "
			+ "       CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
			+ "       CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG "
			+ "FROM XYF_ENTRY_ACLS "
			+ "WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_fileID);

			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch(SQLException l_se)
		{
			// On failure both objects are closed here, and a close error is dropped so the
			// original SQLException is the cause of the thrown InternalException.
			try
			{
				if(l_rset!=null)
					l_rset.close();
				if(l_stmt!=null)
					l_stmt.close();
			}catch(SQLException l_sqe){}
			throw new InternalException("DirectoryEntrySql:70", l_se);
		}
	}


/*****************************************************************************
 * Updates the cached principal table, relating the key Digest value to
 * the principal ID and the effective principal ID.
 *****************************************************************************/
	public void updateCachedPrincipals(JDBCConnection p_dbcon,int p_principalID, boolean p_isAuthenticated, String p_principalDigest, int[] p_groups) throws InternalException
	{
    // Replaces every cached mapping of the principal: the old rows are deleted, then one row per
    // effective principal is inserted, each carrying the same digest.
    PreparedStatement l_stmt=null;
    try
    {
      try
      {
        StringBuffer l_sql = new StringBuffer();
        // Clears all earlier rows of this principal first, so repeated calls do not pile up
        // mappings and removed groups drop out.
        l_sql.append("DELETE FROM XYF_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? ");
        l_stmt=p_dbcon.prepareStatement(l_sql.toString());
        l_stmt.setInt(1, p_principalID);
        l_stmt.execute();
        // Closed and nulled before the next prepare so the DELETE statement is released and the
        // finally only closes the INSERT statement.
        l_stmt.close();l_stmt=null;

        // One statement is rebound and executed per row; for principal 42, authenticated, groups
        // {7, 9}, it writes ALT_PRINCIPAL_ID 42, 1, 3, 7 and 9 in that order.
        l_stmt=p_dbcon.prepareStatement("INSERT INTO XYF_CACHED_PRINCIPALS (PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) VALUES (?,?,?) ");
        //a principal is also an effective principal of itself
        l_stmt.setInt(1, p_principalID);
        l_stmt.setInt(2, p_principalID);
        l_stmt.setString(3, p_principalDigest);
        l_stmt.executeUpdate();

        //every principal is mapped to principal 1
        l_stmt.setInt(1, p_principalID);
        l_stmt.setInt(2, 1);
        l_stmt.setString(3, p_principalDigest);
        l_stmt.executeUpdate();

        //authenticated principals are also mapped to principal 3
        if (p_isAuthenticated)
        {
          l_stmt.setInt(1, p_principalID);
          l_stmt.setInt(2, 3);
          l_stmt.setString(3, p_principalDigest);
          l_stmt.executeUpdate();
        }

        // An empty array adds no group rows, leaving two or three rows in total; a null array
        // throws NullPointerException after the first rows were already inserted on this
        // connection.
        for (int i=0; i<p_groups.length; i++)
        {
          l_stmt.setInt(1, p_principalID);
          l_stmt.setInt(2, p_groups[i]);
          l_stmt.setString(3, p_principalDigest);
          l_stmt.executeUpdate();
        }
      }
      finally
      {
        if(l_stmt != null)
          l_stmt.close();
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("DirectoryEntrySql:80", l_sqe);
    }
  }

	/**
	 * Evaluated once when the class is loaded, passing the class's header text to
	 * ClassVersionCache.addClass and keeping its return value in this static field.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/DirectoryEntrySql.java,v 42.31 2005/03/10 16:32:52 devuser Exp $");

/*****************************************************************************
 * Returns the "database row" info for the entry with an HREF
 * argument, together with the info of the requested revision
 * (-1 for the latest version) and the bandwidth usage that applies.
 *****************************************************************************/
	public JDBCResultSet getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon,
			int p_virtualServer, String p_href, String p_rootDir, String p_secondLevelDir,
			int p_revision, int p_accessingUserPrincipalID)
			throws InternalException
	{
		// On success the statement and result set stay open inside the returned JDBCResultSet, so
		// the caller must close it; they are closed here only when an SQLException occurs.
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		// Joins path, file, requested version and blob data, adds permissions for the accessing
		// principal, and attaches one bandwidth usage row: the one with the highest BANDWIDTH_ID
		// among rows for the root dir, the second-level dir, the entry itself, any directory
		// between the second-level dir and the entry, and "/"; with no candidate row, the query
		// returns no row at all.
		try
		{
			//If revision is -1 then latest_revision
			l_stmt = p_dbcon.prepareStatement(
					"SELECT XF.FILE_TYPE_CODE, XF.FULL_PATH, XF.FILE_ID,   XF.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG,   XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF1_CREATION_DATE,   XF1_CREATED_BY, XF1_LAST_UPDATE_DATE, XF1_LAST_UPDATED_BY,   XF.FILE_SIZE, CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA,   XF.LOGGING_FLAG, XF.HAS_LOCKS,   XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION,   XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XF.VIRTUAL_SERVER,   XYF_PERMISSIONS(XF.FILE_ID, ?), "
					+"  XFV_FILE_VERSION_ID, XFV_CREATION_DATE, XFV_CREATED_BY, "
					+"   XF.VERSION, XF.BLOB_ID, XF.BLOB_SIZE, XF.DATA, "
					+"   XF.STORAGE_STATE, XF.STORAGE_DATE, XF.STORAGE_LOCATION,   XF.STORAGE_FILENAME, XF.TEMPORARY_STORAGE_LOCATION,   XF.TEMPORARY_STORAGE_FILENAME, XF.REF_COUNT, XF.BLOB_STATE,   XBU.PERIOD_START, XBU.BYTES_THIS_PERIOD, XBU.BYTES_TOTAL, "
					+"  XF.DIGEST, XF.HIGHEST_VERSION, XF.VERSIONING_FLAGS, XF.CONTENT_LANGUAGE, "
					+"  XF.RECOVER_DATE, "
					+"  XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, XF.VER_COMMENT,   XF.CHILD_INHERIT_ON_CREATE,   XF.HAS_SUBSCRIPTIONS,   XF.PATH_ID  FROM "
					+"  (((XYF_URLS XU LEFT JOIN XYF_FILES XF1 (XF1_CREATION_DATE, XF1_CREATED_BY, "
					+"  XF1_LAST_UPDATE_DATE, XF1_LAST_UPDATED_BY, XF1_FILE_ID) ON (XU.FILE_ID = XF1_FILE_ID)) "
					+" XF2 LEFT OUTER JOIN XYF_FILE_VERSIONS XFV "
					+"    (XFV_FILE_ID, XFV_FILE_VERSION_ID, XFV_CREATION_DATE, XFV_CREATED_BY) "
					+"    ON (XF2.FILE_ID = XFV.XFV_FILE_ID   AND XFV.VERSION =  CASE WHEN ? = -1 THEN XF2.LATEST_VERSION ELSE ? END)) AS XF3 "
					+"  LEFT OUTER JOIN XYF_BLOBS XB (XB_BLOB_ID) ON (XF3.BLOB_ID = XB.XB_BLOB_ID)) AS XF, "
					+"  XYF_BANDWIDTH_USAGE XBU "
					+" WHERE XBU.BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM "
					//bandwidth constraints
					+" (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
					+" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
					+" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
					+" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || '/%' AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? "
					+" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID)"
					+" AND XF.VIRTUAL_SERVER = ? AND (XF.FULL_PATH = ?) ");
			// Bind 1 is the principal passed to XYF_PERMISSIONS for the permission column.
			l_stmt.setInt(1, p_accessingUserPrincipalID);
			// The revision is bound twice for the CASE: -1 picks the entry's LATEST_VERSION, any
			// other value picks that version number, and the outer join still returns the entry
			// with empty version columns when that version does not exist.
			l_stmt.setInt(2, p_revision);
			l_stmt.setInt(3, p_revision);

           //root dir
           ((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_rootDir);
           // Binds 4 to 12 come in pairs of directory path and virtual server, one pair per UNION
           // branch, except the between-branch, which takes the second-level dir, the href and the
           // server.
           l_stmt.setInt(5, p_virtualServer);

           //second level dir and the entry itself
           ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_secondLevelDir);
           l_stmt.setInt(7, p_virtualServer);
           ((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_href);
           l_stmt.setInt(9, p_virtualServer);

           //between second level dir and the entry
           ((JDBCPreparedStatement)l_stmt).setUTF8String(10, p_secondLevelDir);
           ((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_href);
           // Example for the between-branch: with second-level dir "/a/b" and href "/a/b/c/d", the
           // directory "/a/b/c" matches, because it is like "/a/b/%" and "/a/b/c/d" is like
           // "/a/b/c/%"; "/a/b/c/d" itself is only matched by the exact branch.
           l_stmt.setInt(12, p_virtualServer);

           //where
           l_stmt.setInt(13, p_virtualServer);
           ((JDBCPreparedStatement)l_stmt).setUTF8String(14, p_href);

			// Binds 13 and 14 restrict the outer query to the given virtual server and exact full
			// path, so at most the rows of that one path come back.
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset!=null)
					l_rset.close();
				if(l_stmt!=null)
					l_stmt.close();
			}catch(SQLException l_sqex){}
			throw new InternalException("DirectoryEntrySql:912", l_sqe);
		}
	}

  //Returns the version number of the given file version ID
  public int findVersion(JDBCConnection p_dbcon, int p_ID, int p_VerID)
  throws InternalException
  {
    // Maps a file version ID back to its version number; a missing pair raises InternalException
    // with a null cause rather than returning a default.
    PreparedStatement l_stmt=null;
    ResultSet l_rset = null;

    try
    {
      try
      {
        //p_VerID = fileVersionID
        l_stmt=p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? AND FILE_VERSION_ID = ?" );
        l_stmt.setInt(1,p_ID);
        l_stmt.setInt(2,p_VerID);
        l_rset=l_stmt.executeQuery();
        // Only the first row is read, so if several rows share the pair, the first one returned
        // wins.
        if(l_rset.next())
          return l_rset.getInt(1);
        else
          throw new InternalException("DirectoryEntrySql:818",null);
      }
      finally //close statement, result set
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch(SQLException l_sqe)
    {
      throw new InternalException("DirectoryEntrySql:834", l_sqe);
    }
  }


  /***********************************************************************************************
   * Methods for the optimized DirectoryEntry, with support for retrieving custom resource
   * properties.
   ***********************************************************************************************
   */

    //This method is used to create the SQL Query
    public String createDirEntQuerySql(int p_type,Vector p_inlineViews,String p_from,
      String p_where, String p_orderBy, boolean p_lockDBRow, int p_limit, JDBCConnection p_dbcon)
    {
       // Assembles text only and touches no database; the resulting placeholders, in text order,
       // are the XYF_PERMISSIONS principal in the select list, then any in the inline views,
       // p_from and p_where, and bindDirectoryEntryQueryAndRun binds them from index 1 in exactly
       // that order.
       StringBuffer l_sql=new StringBuffer();
       // The fourteenth column sums all XYF_SIZE_OFFSET rows of the file and is NULL when it has
       // none; a NULL quota comes back as -1; the last fifteen columns are the indexed custom
       // properties.
       l_sql.append("SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID,   XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG,   XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE,   XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY,   (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = XU.FILE_ID),   XF.FILE_SIZE,   CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA,   XF.LOGGING_FLAG, XF.HAS_LOCKS,   XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION,   XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER,   XYF_PERMISSIONS(XF.FILE_ID, ?), XF.HIGHEST_VERSION,   XF.VERSIONING_FLAGS,   XF.CONTENT_LANGUAGE,   XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG,   XF.CHILD_INHERIT_ON_CREATE,   XF.HAS_SUBSCRIPTIONS, XU.PATH_ID,   XFIP.STRING1, XFIP.STRING2, XFIP.STRING3, XFIP.STRING4, XFIP.STRING5,   XFIP.LONG1, XFIP.LONG2, XFIP.LONG3, XFIP.LONG4, XFIP.LONG5,   XFIP.TIMESTAMP1, XFIP.TIMESTAMP2, XFIP.TIMESTAMP3, XFIP.TIMESTAMP4,  XFIP.TIMESTAMP5 ");

       // The FROM clause starts either with the inline views or with XYF_FILES alone, and in both
       // cases XYF_FILES carries the alias XF used by all later fragments.
       l_sql.append(" FROM ");

       //add each inline view to the from clause
       if (p_inlineViews != null && p_inlineViews.size()>0)
       {
         // After the loop this holds the last view, and only that view is tied to XYF_FILES by the
         // LEFT JOIN; earlier views stay comma-separated FROM items, so any link between them and
         // the files has to come from p_from or p_where.
         CustomPropertyInlineView l_view = null;
         for(int i=0; i<p_inlineViews.size(); i++)
         {
           // A comma goes between views but not before the first one.
           if(i>0)
             l_sql.append(",");
           l_view = (CustomPropertyInlineView)p_inlineViews.elementAt(i);
           l_sql.append(l_view.getInlineViewsSql());
         }
         //add the final left join from the inline views to the XYF_FILES table
         l_sql.append(" LEFT JOIN XYF_FILES XF ON (");
         // The last view's name is used as the table qualifier for the join on FILE_ID.
         l_sql.append(l_view.getName());
         l_sql.append(".FILE_ID = XF.FILE_ID) ");
       }
       else
         //no inline views, so XYF_FILES is the only table in the from list
         l_sql.append(" XYF_FILES XF ");

       // URL rows are outer-joined, so an XYF_FILES row without a path row still appears, with
       // NULL path columns.
       l_sql.append("LEFT JOIN XYF_URLS XU ON (XU.FILE_ID = XF.FILE_ID) ");
       // Appended as is after the URL join, so it must start with its own join keyword or comma,
       // and any placeholders it holds are bound before those of p_where.
       l_sql.append(p_from);

       // Custom properties are matched to the entry's HIGHEST_VERSION; without a matching row the
       // property columns are NULL.
       l_sql.append(" LEFT OUTER JOIN XYF_FILE_INDEXED_PROPS XFIP ");
       l_sql.append("      ON (XF.FILE_ID = XFIP.FILE_ID       AND XF.HIGHEST_VERSION = XFIP.VERSION_NUMBER");
       l_sql.append(") ");

       //p_where starts with AND
       l_sql.append(" WHERE 1=1 ");
       // "WHERE 1=1" lets every where fragment begin with AND, and an empty p_where leaves a valid
       // query.
       l_sql.append(p_where);

       //order by
       if (p_orderBy != null && p_orderBy.length()>0 && !p_orderBy.equals(" "))
       {
         // Null, empty and a single space all mean no ordering; any other value is appended as is
         // after ORDER BY.
         l_sql.append("ORDER BY ");
         l_sql.append(p_orderBy);
       }

       // Locks only the rows taken from XYF_FILES, and the lock lasts as long as the caller's
       // transaction, as in lockDBRow.
       if (p_lockDBRow)
           l_sql.append(" FOR UPDATE OF XF ");

       // DirectoryEntry.QUERY_SIZE_NO_LIMIT suppresses the clause; any other value, zero included,
       // is appended as the LIMIT count.
       if(p_limit!=DirectoryEntry.QUERY_SIZE_NO_LIMIT) {
         l_sql.append(" LIMIT ");
         l_sql.append(p_limit);
         l_sql.append(" ");
       }

       return l_sql.toString();
    }

    public JDBCResultSet bindDirectoryEntryQueryAndRun(JDBCConnection p_dbcon,String p_sql,int p_SqlID,Vector p_whereBinds) throws InternalException
    {
        // Like the other query methods, the statement and result set belong to the returned
        // wrapper on success and are closed here only on an SQLException.
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try
        {
            // The full SQL text is written to the trace log only when WebDAV tracing is enabled.
            if (XSSLog.isEnabled(XSSLog.WEBDAV_TRACE)) {
                XSSLog.log(XSSLog.WEBDAV_TRACE, "DirectoryEntry:1103", p_sql);
            }

            //-1 means the statement is not cached
            if(p_SqlID != -1) {
              // A non-negative ID, or any value other than -1, asks the connection for a cached
              // prepared statement under that ID, so the same ID must always be used with the same
              // SQL text.
              l_stmt = p_dbcon.prepareStatementWithCache(p_sql, p_SqlID);
            } else {
              l_stmt = p_dbcon.prepareStatement(p_sql);
            }

            // Placeholders are numbered from 1 in Vector order, so the Vector must follow the
            // placeholder order of the text built by createDirEntQuerySql.
            int i=1;
            // now bind all the where clause values
            Enumeration l_e=p_whereBinds.elements();
            // String[] is a marker for a UTF-8 bind: only its first element is bound, by
            // setUTF8String, which is how the path binds below are passed; a plain String uses
            // setString.
            while (l_e.hasMoreElements())
            {
              Object l_obj=l_e.nextElement();
              if (l_obj instanceof String) {
                l_stmt.setString(i,(String)l_obj);
              } else if (l_obj instanceof Integer) {
                l_stmt.setInt(i,((Integer)l_obj).intValue());
              } else if (l_obj instanceof String[]) {
                ((JDBCPreparedStatement)l_stmt).setUTF8String(i, ((String[])l_obj)[0]);
              } else if (l_obj instanceof Long) {
                l_stmt.setLong(i,((Long)l_obj).longValue());
              } else if( l_obj instanceof byte[]) {
                l_stmt.setBytes(i, (byte[])l_obj);
              } else if( l_obj instanceof java.sql.Timestamp) {
            	l_stmt.setTimestamp(i, (java.sql.Timestamp)l_obj);
              }
              // The index advances for every element, so an element of another type, or null, is
              // skipped and leaves its parameter without a value.
              i++;
            }
            l_rset=l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch(SQLException l_sqe)
	    {
	      try
	      {
	        if(l_rset!=null)
	          l_rset.close();
	        if(l_stmt!=null)
	          l_stmt.close();
	      }catch(SQLException l_sqe2){}
	      // The error is logged together with the failing SQL text before being rethrown, so
	      // callers receive it already logged.
	      InternalException l_ie = new InternalException("DirectoryEntrySql:120", l_sqe);
	      XSSLog.logException(XSSLog.ERROR, "DirectoryEntrySql:110", "SQL Error in bindDirectoryEntryQueryAndRun (" + p_sql + ")", l_ie);
	      throw l_ie;
	    }
    }

    /**
     * Three placeholders, two inside XYF_PERMISSIONS and one owner comparison; a row passes when
     * the permission string starts with 'Y', when the accessing user owns it, or when its first
     * eleven characters equal the fixed literal.
     */
    public String getReadableOnlyWhere()
	{
	    return " AND (SUBSTR(XYF_PERMISSIONS(XF.FILE_ID, ?),1,1) = 'Y' OR XF.OWNER_PRINCIPAL_ID = ? "
       + "OR SUBSTR(XYF_PERMISSIONS(XF.FILE_ID, ?),1,11) = 'NNNNNNNN00#') ";
    }

    /**
     * Adds the same user ID three times, one per placeholder of getReadableOnlyWhere, and must be
     * called at the same point in the bind order as that fragment is placed in the WHERE text.
     */
    public void getReadableOnlyBinds(Vector l_binds, int p_accessingUserID)
    {
       Integer l_int = new Integer(p_accessingUserID);
       l_binds.addElement( l_int);
       l_binds.addElement( l_int);
       l_binds.addElement( l_int);
    }

    /**
     * Pairs with getVersioningPathBinds, which adds the single file ID for this one placeholder.
     */
    public String getVersioningPathWhere()
    {
        return " AND XU.FILE_ID = ? ";
    }

    /**
     * Pairs with getPathLookupBinds, which adds the single path ID.
     */
    public String getPathLookupWhere()
    {
        return " AND XU.PATH_ID = ? ";
    }

    /**
     * Adds one Integer, which bindDirectoryEntryQueryAndRun binds by setInt.
     */
    public void getVersioningPathBinds(Vector p_binds, int p_fileID)
    {
        p_binds.addElement(new Integer(p_fileID));
    }

    /**
     * Adds one Integer for the PATH_ID placeholder.
     */
    public void getPathLookupBinds(Vector p_binds, int p_pathID)
    {
        p_binds.addElement(new Integer(p_pathID));
    }

    //p_depth: 1 = direct children, 2 = infinity
    public String getDepthAndFullPathWhere(int p_depth, String p_fullPath)
    {
      // Builds the fragment for one of five cases, and getDepthAndFullPathBinds must produce
      // exactly the matching binds: depth 2 on the root needs one bind, depth 1 on the root two,
      // depth 1 elsewhere four, depth 2 elsewhere three, and any other depth two.
      StringBuffer l_depthWhere = new StringBuffer();
      // Present in every case, so the virtual server is always the first bind of this fragment.
      l_depthWhere.append(" AND XU.VIRTUAL_SERVER = ? ");
      // depth infinity on the root folder needs no path restriction
      if(p_depth != 2 || (!p_fullPath.equals("") && !p_fullPath.equals("/")))
      {
        // Every case but depth 2 on the root includes the entry itself by exact path; any depth
        // other than 1 or 2 stops here and matches just that path.
        l_depthWhere.append(" AND (XU.FULL_PATH = ? ");
        // Direct children are found by PARENT_ID: for a non-root path through a subquery on the
        // parent's FILE_ID, which needs the path and server bound a second time, and for the root
        // by PARENT_ID 0.
        if(p_depth == 1)
        {
          if (!p_fullPath.equals("") && !p_fullPath.equals("/")) {
          	l_depthWhere.append("OR XU.PARENT_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?) ");
          } else {
  				  l_depthWhere.append("OR XU.PARENT_ID = 0 ");
          }
        }
        else if(p_depth == 2)
        {
        	// Example: for "/docs" this matches "/docs" and "/docs/x/y" but not "/docsarchive",
        	// since the pattern requires the slash.
        	l_depthWhere.append("OR XU.FULL_PATH LIKE ? || '/%' ");
        }
        l_depthWhere.append(") ");
      }
      return l_depthWhere.toString();
    }


    public void getDepthAndFullPathBinds(int p_depth, Vector p_binds, int p_virtualServer,
        String p_href) throws InternalException
    {
      // Mirrors getDepthAndFullPathWhere case by case; changing one without the other misaligns
      // every later bind.
      p_binds.addElement(new Integer(p_virtualServer));

      // must match the binds of getDepthAndFullPathWhere
      if(p_depth != 2 || (!p_href.equals("") && !p_href.equals("/")))
      {
          // Wrapped in String[] so that bindDirectoryEntryQueryAndRun binds the path with
          // setUTF8String.
          String[] l_set={p_href};
          p_binds.addElement(l_set);
        if(p_depth == 2)
        {
              // The LIKE prefix is passed through JDBCUtil.escapeStandardLikeString first, while
              // the exact-match bind above uses the path as given.
              String[] l_set2 = {JDBCUtil.escapeStandardLikeString(p_href)};
              p_binds.addElement(l_set2);
        }
        else if(p_depth == 1 && !p_href.equals("") && !p_href.equals("/"))
        {
            // The same path array is bound again, for the subquery's FULL_PATH, followed by the
            // server for its VIRTUAL_SERVER, matching the depth-1 non-root fragment.
            p_binds.addElement(l_set);
            p_binds.addElement(new Integer(p_virtualServer));
        }
      }
    }

    /**
     * One placeholder for the parent's FILE_ID; unlike the other fragments it has no leading
     * space, so the preceding text must end in whitespace, as " WHERE 1=1 " does.
     */
    public String getChildrenWhere()
    {
        return "AND XU.PARENT_ID = ? ";
    }

    /**
     * Sorts by type code first and full path second, so entries of the same type come together,
     * each group in path order.
     */
    public String getChildrenOrderBy() {
      return "XF.FILE_TYPE_CODE, XU.FULL_PATH ";
    }

    /**
     * Pairs with getChildrenDepthInfinityBinds to drop the starting entry from a depth-infinity
     * listing, whose path filter would otherwise include it.
     */
    public String getChildrenDepthInfinityWhere() {
      return "AND XF.FILE_ID != ? ";
    }

    /**
     * Adds the one file ID for the exclusion placeholder.
     */
    public void getChildrenDepthInfinityBinds(Vector p_binds, int p_fileID) {
      p_binds.addElement(new Integer(p_fileID));
    }

    /**
     * Returns the argument unchanged, so any requested lock value is reported as supported.
     */
    public int isLockRequestedAndSupported(int p_locked) {
          return p_locked;
    }
}
