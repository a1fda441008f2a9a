package com.bridelin.installer.databases.oracle;

import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Oracle repair jobs on a document store.
 */
public class OracleCleanup
{
	/**
	 * Recomputes FILE_SIZE of every file and directory from the stored versions and empties the
	 * size offset tables, as Cleanup.resetDirectorySizes does, in SQL that Oracle and DB2 accept.
	 */
	public static void resetDirectorySizes(Connection p_dbcon) throws SQLException
	{
		// files first carry the sum of all their versions, which the directories add up
		execute(p_dbcon, "UPDATE XYF_FILES SET FILE_SIZE = (SELECT SUM(XB.BLOB_SIZE) FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB"
			+ " WHERE XFV.BLOB_ID = XB.BLOB_ID AND XFV.FILE_ID = XYF_FILES.FILE_ID) WHERE FILE_TYPE_CODE = 'F'");

		String l_sum = "SELECT COALESCE(SUM(XF.FILE_SIZE),0) FROM XYF_FILES XF, XYF_URLS XU WHERE XU.FILE_ID = XF.FILE_ID"
			+ " AND XU.PARENT_ID = XYF_FILES.FILE_ID";
		PreparedStatement l_dirStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = (" + l_sum
			+ ") WHERE FILE_TYPE_CODE = 'D' AND FILE_SIZE <> (" + l_sum + ")");
		try
		{
			// one pass per directory level, until nothing changes
			int l_recordsUpdated;
			do
			{
				l_recordsUpdated = l_dirStmt.executeUpdate();
				InstallerUtil.println("RECORDS_UPDATED", Integer.toString(l_recordsUpdated));
			}
			while (l_recordsUpdated != 0);
		}
		finally
		{
			l_dirStmt.close();
		}

		// then each file shows the size of its latest version only
		execute(p_dbcon, "UPDATE XYF_FILES SET FILE_SIZE = (SELECT XB.BLOB_SIZE FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB"
			+ " WHERE XFV.BLOB_ID = XB.BLOB_ID AND XFV.FILE_ID = XYF_FILES.FILE_ID AND XFV.VERSION = XYF_FILES.LATEST_VERSION)"
			+ " WHERE FILE_TYPE_CODE = 'F'");
		execute(p_dbcon, "DELETE FROM XYF_SIZE_OFFSET");
		execute(p_dbcon, "DELETE FROM XYF_SIZE_OFFSET_COMMITTED");
	}

	private static void execute(Connection p_dbcon, String p_sql) throws SQLException
	{
		PreparedStatement l_stmt = p_dbcon.prepareStatement(p_sql);
		try
		{
			l_stmt.executeUpdate();
		}
		finally
		{
			l_stmt.close();
		}
	}
}
