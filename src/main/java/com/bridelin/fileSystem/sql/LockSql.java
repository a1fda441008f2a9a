package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LockSql {

	/**
	 * Returns the FILE_ID of every file covered by the lock, which may be none. The caller closes
	 * the returned wrapper.
	 */
	public JDBCResultSet getLockedFiles(JDBCConnection p_dbcon, int p_lockID) throws InternalException{
		PreparedStatement l_pstm = null;
		ResultSet l_rs = null;
		try{
			l_pstm = p_dbcon.prepareStatement("SELECT FILE_ID FROM XYF_FILE_LOCKS WHERE LOCK_ID = ?");
			l_pstm.setInt(1, p_lockID);
			l_rs = l_pstm.executeQuery();
			return(p_dbcon.getJDBCResultSet(l_pstm, l_rs));
		}
		catch(SQLException l_sqe){
			try {
				if (l_rs!=null)
					l_rs.close();
				if (l_pstm!=null)
					l_pstm.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("LockSql:10", l_sqe);
		}
	}
	
	/**
	 * Returns one row per lock on the file by joining the detail table to the lock headers. Files
	 * with no locks give an empty result.
	 */
	public JDBCResultSet getLocksOnFile(JDBCConnection p_dbcon, int p_fileID) throws InternalException{
		PreparedStatement l_pstm = null;
		ResultSet l_rs = null;
		
		try{
			l_pstm = p_dbcon.prepareStatement("SELECT XL.LOCK_ID, XL.LOCK_PRINCIPAL_ID, XL.CREATION_DATE, "
							+"XL.LOCK_TYPE, XL.EXPIRATION_DATE, XL.OWNER, XL.DEPTH , XL.LOCK_TARGET "
							+"FROM XYF_LOCKS XL, XYF_FILE_LOCKS XFL "
							+"WHERE XFL.FILE_ID = ? "
							+"AND XFL.LOCK_ID = XL.LOCK_ID");
			l_pstm.setInt(1, p_fileID);
			l_rs = l_pstm.executeQuery();
			return(p_dbcon.getJDBCResultSet(l_pstm, l_rs));
		}
		catch(SQLException l_sqe) 
		{
			try {
				if (l_rs!=null)
					l_rs.close();
				if (l_pstm!=null)
					l_pstm.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("LockSql:20", l_sqe);
		}
	}
	
	/**
	 * The method will delete the entry from XYF_LOCKS and XYF_FILE_LOCKS for a given lock ID
	 * <br><br>
	 * @param p_dbcon JDBCConnection to the database
	 * @param p_lockID
	 * @throws InternalException database problem
	 */
	public void deleteLock(JDBCConnection p_dbcon, int p_lockID)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{
				// The header is deleted before the detail rows. Both deletes run on the same
				// connection, so they commit together only if the caller's transaction covers
				// both.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_LOCKS WHERE LOCK_ID = ?");
				l_stmt.setInt(1, p_lockID);
				l_stmt.execute();
				// The first statement must be closed before the variable is reused. Otherwise the
				// finally block would see only the second statement, and the first would stay
				// open.
				l_stmt.close();
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_FILE_LOCKS WHERE LOCK_ID = ?");
				l_stmt.setInt(1, p_lockID);
				l_stmt.execute();
			}
			finally{
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("LockSql:40", l_sqe);}
	}//end deleteLock()
	
	/**
	 * The method will delete a node entry from a lock
	 * <br><br>
	 * @param p_dbcon JDBCConnection to the database
	 * @param p_fileID
	 * @throws InternalException database problem
	 */
	public void removeNodeFromLock(JDBCConnection p_dbcon,int p_fileID)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{
				// Removes the file from every lock that covers it. The XYF_LOCKS headers are left
				// in place, even if they no longer cover any file.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_FILE_LOCKS WHERE FILE_ID = ?");
				l_stmt.setInt(1, p_fileID);
				l_stmt.execute();
			}
			finally{
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("LockSql:50", l_sqe);}
	}//end removeNodeFromLock()
	
  /**
   * The method will update the expiration date in the XYF_LOCKS table for a given ID
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @param p_newTime Timestamp
   * @param p_lockID
   * @throws InternalException database problem
   */
	public void refreshLock(JDBCConnection p_dbcon, Timestamp p_newTime, int p_lockID)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{				
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_LOCKS SET EXPIRATION_DATE = ? WHERE LOCK_ID = ?");
				l_stmt.setTimestamp(1, p_newTime);
				l_stmt.setInt(2, p_lockID);
				// The update count is ignored, so an unknown lock ID changes nothing and raises no
				// error.
				l_stmt.executeUpdate();
			}
			finally{
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("LockSql:70", l_sqe);}
	}//end refreshLock()
	
  /**
   * The method will create an entry for the XYF_LOCKS table
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @param p_lockID
   * @param p_lockingUser
   * @param p_rightNow
   * @param p_lockType
   * @param p_expires
   * @param p_webdavOwner
   * @param p_depth
   * @param p_lockTarget
   * @throws InternalException database problem
   */
	public void createLockHeader(JDBCConnection p_dbcon,int p_lockID, int p_lockingUser,Timestamp p_rightNow,String p_lockType,Timestamp p_expires,String p_webdavOwner,String p_depth,String p_lockTarget)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{			
				// Column order matches parameter indexes 1 to 8. Only OWNER is bound through
				// setUTF8String; the other strings are bound as plain strings.
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_LOCKS (LOCK_ID, LOCK_PRINCIPAL_ID, CREATION_DATE, "
							+"LOCK_TYPE, EXPIRATION_DATE, OWNER, DEPTH, LOCK_TARGET) "
							+"VALUES "
							+"(?, ?, ?, ?, ?, ?, ?, ?)");
				l_stmt.setInt(1, p_lockID);
				l_stmt.setInt(2, p_lockingUser);
				l_stmt.setTimestamp(3, p_rightNow);
				l_stmt.setString(4, p_lockType);
				l_stmt.setTimestamp(5, p_expires);
				((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_webdavOwner);
				l_stmt.setString(7, p_depth);
				l_stmt.setString(8,p_lockTarget);
				l_stmt.execute();
			}
			finally{
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("LockSql:80", l_sqe);}
	}//end createLockHeader()
	
  /**
   * The method will create an entry for the XYF_FILE_LOCKS table
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @param p_fileID
   * @param p_lockID
   * @throws InternalException database problem
   */
	public void createLockDetail(JDBCConnection p_dbcon, int p_fileID, int p_lockID)  throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try{				
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_FILE_LOCKS (FILE_ID, LOCK_ID) VALUES (?, ?)");
				l_stmt.setInt(1, p_fileID);
				l_stmt.setInt(2, p_lockID);
				l_stmt.execute();
			}
			finally{
				if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;}
			}		
		}
		catch (SQLException l_sqe)
		{throw new InternalException("LockSql:90", l_sqe);}
	}//end createLockDetail()
	
  /**
   * Finds and returns one lock whose expiration date is before the given timestamp,
   * selected for update.
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @param p_rightNow Timestamp (current time)
   * @throws InternalException database problem
   */
	public JDBCResultSet getExpiredLock(JDBCConnection p_dbcon, Timestamp p_rightNow) throws InternalException{
		PreparedStatement l_pstm = null;
		ResultSet l_rs = null;
		try{
						
			// FOR UPDATE holds the row lock until the transaction ends, so the connection is
			// marked as needing a commit.
			p_dbcon.setNeedToCommit(true);
			
			// LIMIT 1 means each call locks at most one expired lock. The strict less-than keeps a
			// lock that expires exactly at p_rightNow.
			l_pstm = p_dbcon.prepareStatement("SELECT LOCK_ID" 
                                            + " FROM XYF_LOCKS WHERE EXPIRATION_DATE < ?" 
                                            + " FOR UPDATE LIMIT 1 ");	
			l_pstm.setTimestamp(1, p_rightNow);
	
			l_rs = l_pstm.executeQuery();
			return(p_dbcon.getJDBCResultSet(l_pstm, l_rs));
		}
		catch(SQLException l_se) 
		{
			try {
				if (l_rs!=null)
					l_rs.close();
				if (l_pstm!=null)
					l_pstm.close();
			} catch(SQLException l_sqe2) 
			{
			} // end catch
			throw new InternalException("LockSql:245", l_se);
		}
	}
		private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/LockSql.java,v 42.2 2005/04/19 20:38:52 mlee Exp $");
}
