package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
Helper class for storage thread
*/
public class StorageThreadSql {
	
	/**
	Deletes all delete history audit entries that are older than p_deleteTime
	and returns the number of entries deleted
	*/
	public int deleteSystemDeleteAudit(JDBCConnection p_dbcon, Timestamp p_deleteTime) throws InternalException {
		PreparedStatement l_stmt = null;
		try {
			try {
				// The ::TIMESTAMPTZ cast is PostgreSQL syntax. The test is strictly less than, so
				// an entry deleted exactly at p_deleteTime is kept.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_DELETE_HISTORY WHERE DELETION_DATE < ?::TIMESTAMPTZ ");
				l_stmt.setTimestamp(1, p_deleteTime);	
				// Returns the number of rows removed, which is zero when nothing is old enough.
				return l_stmt.executeUpdate();
			}
			finally {
				if(l_stmt != null) {
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_se) {
			throw new InternalException("StorageThreadSql:10", l_se);
		}
	}
	
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/StorageThreadSql.java,v 42.0 2003/12/05 01:58:20 devthree Exp $");
}
