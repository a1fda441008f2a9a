/*
 * Sums BLOB_SIZE over every blob that the versions of one file reference, joining
 * XYF_FILE_VERSIONS to XYF_BLOBS. The open statement and result set are returned wrapped as a
 * JDBCResultSet.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FileSql
{	
	public JDBCResultSet getTotalSize(JDBCConnection p_dbcon, int p_fileID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try 
		{				
			l_stmt = p_dbcon.prepareStatement("SELECT SUM(BLOB_SIZE) "
				 + "FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB "
				 + "WHERE XFV.FILE_ID = ? AND XFV.BLOB_ID = XB.BLOB_ID ");

			l_stmt.setInt(1, p_fileID);
			l_rset = l_stmt.executeQuery();

			// The single row holds NULL rather than 0 when the file has no versions, because SQL
			// SUM over no rows yields NULL.
			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
 		} // end try
		catch(SQLException l_sqe) 
		{
			// Closing errors are ignored so that the original SQLException is the one that gets
			// wrapped.
			try {
				if (l_rset!=null)
					l_rset.close();
				if (l_stmt!=null)
					l_stmt.close();
			} catch(SQLException l_sqe2) 
			{
			}
			throw new InternalException("FileSql:20", l_sqe);
 		} // end catch
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/FileSql.java,v 42.0 2003/12/05 01:58:20 jdoe Exp $");
}
