package com.bridelin.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL for ContextImpl: reads the bandwidth usage record that governs a directory.
 */
public class ContextImplSql
{
	/**
	 * Returns PERIOD_START, BYTES_THIS_PERIOD and BYTES_TOTAL of the most specific bandwidth record
	 * for the directory (the row with the largest BANDWIDTH_ID among the top-level folder, the
	 * sub-level folder, the directory itself, the folders between them and the root '/').
	 * The caller must close the returned JDBCResultSet.
	 */
	public JDBCResultSet isBandwidthAvailable(JDBCConnection p_dbcon, String p_topLevelDirectory,
			String p_secondLevelDirectory, String p_directory, int p_virtualServerID)
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			l_stmt = p_dbcon.prepareStatement(
				"SELECT PERIOD_START, BYTES_THIS_PERIOD, BYTES_TOTAL " +
				" FROM XYF_BANDWIDTH_USAGE " +
				" WHERE BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM " +
				" (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
				" UNION ALL" +
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
				" UNION ALL" +
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
				" UNION ALL" +
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || '/%' AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
				" UNION ALL" +
				" SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID)");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_topLevelDirectory);
			l_stmt.setInt(2, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_secondLevelDirectory);
			l_stmt.setInt(4, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_directory);
			l_stmt.setInt(6, p_virtualServerID);
			((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_secondLevelDirectory);
			((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_directory);
			l_stmt.setInt(9, p_virtualServerID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {}
			throw new InternalException("ContextImplSql:60", l_sqe);
		}
	}
}
