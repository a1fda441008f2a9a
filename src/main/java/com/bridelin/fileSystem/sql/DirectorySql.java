/*
 * Runs two queries against the directory tables for one virtual server. getAvailableQuota reads
 * the quota, the stored size and the pending size offsets of each directory along the path to a
 * named entry. lockDBDepthInfinity issues an update that changes nothing on a directory and on
 * every row whose path lies beneath it. On SQLException both methods close what they opened and
 * throw InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectorySql
{
	public JDBCResultSet getAvailableQuota(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try 
		{
			// A null QUOTA is reported as -1, and the subquery totals the pending XYF_SIZE_OFFSET
			// rows for each directory. The clause is left open as "(1=0" so each path test can be
			// appended with a leading OR.
			StringBuffer l_strbuf = new StringBuffer("SELECT /*+ RULE */ "
					+ "CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END, XF.FILE_SIZE, " 
					+ " (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = XF.FILE_ID), "
					+ " XF.FILE_ID, XU.FULL_PATH "
					+ " FROM XYF_FILES XF, XYF_URLS XU "
					+ " WHERE XF.FILE_ID = XU.FILE_ID "
					+ " AND XU.VIRTUAL_SERVER = ? "
					+ " AND XF.FILE_TYPE_CODE = 'D' "
					+ " AND (1=0 ");

			String[] l_parts = FileSystemUtil.parseName(p_direntName);
			StringBuffer l_path = new StringBuffer();

			String l_parser[] = new String[l_parts.length];
			// For parts {"a","b"}, the loop builds /a and then /a/b, adding one FULL_PATH clause
			// per prefix so every ancestor on the path is matched. With no parts the condition
			// stays 1=0 and no rows come back.
			for (int i = 0; i < l_parts.length; i++)
			{
				l_path.append("/").append(l_parts[i]);
				l_strbuf.append(" OR FULL_PATH = ? ");
				l_parser[i] = l_path.toString();
			} //end for() 
			l_strbuf.append(")");

			l_stmt = p_dbcon.prepareStatement(l_strbuf.toString());
			l_stmt.setInt(1, p_virtualServer);
			// Parameter 1 is the virtual server, so prefix i binds at index i+2.
			for (int i = 0; i < l_parser.length; i++)
				((JDBCPreparedStatement)l_stmt).setUTF8String(i+2, l_parser[i]);
			l_rset = l_stmt.executeQuery();

			
			// The statement and result set stay open on success and are handed over inside the
			// JDBCResultSet.
			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		} 
		catch(SQLException l_sqe) 
		{
			try {
				if (l_rset!=null)
					l_rset.close();
				if (l_stmt!=null)
					l_stmt.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("DirectorySql:10", l_sqe);
		} // end catch
	} // end getAvailableQuota()

	public void lockDBDepthInfinity(JDBCConnection p_dbcon, int p_vsID, String p_directoryName) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try 
		{
			try 
			{
				// Setting FILE_ID to itself leaves the data unchanged, but the UPDATE still takes
				// row locks on the directory and on every path below it.
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES"
					+ " SET FILE_ID = XYF_FILES.FILE_ID"
					+ " FROM XYF_URLS XU"
					+ " WHERE XYF_FILES.FILE_ID = XU.FILE_ID"
					+ " AND XU.VIRTUAL_SERVER = ?"
					+ " AND (XU.FULL_PATH = ?"
					+ " OR (XU.FULL_PATH LIKE ? || '/%'))");

				l_stmt.setInt(1, p_vsID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_directoryName);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, JDBCUtil.escapeStandardLikeString(p_directoryName));
				l_stmt.executeUpdate();
			} // end try
			finally 
			{
				if (l_stmt!=null) {l_stmt.close(); l_stmt = null;}
			} // end finally
		}
		catch(SQLException l_se) 
		{
			throw new InternalException("DirectorySql:20", l_se);
		} // end catch
	}// end lockDBDepthInfinity()
	
	 /**
	  * Registers the header string with ClassVersionCache when the class loads.
	  */
	 private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/DirectorySql.java,v 42.4 2005/03/10 16:32:52 asmith Exp $");
}
