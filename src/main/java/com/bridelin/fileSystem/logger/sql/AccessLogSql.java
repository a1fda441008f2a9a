/*
 * Writes, reads and deletes rows of the XYF_LOGS access-log table over a caller-supplied
 * JDBCConnection, one SQL statement per method. addEntry records one access to a path on a virtual
 * server and commits. getLogEntries and getDeletedEntryLastOwner read one path's history in
 * access-date order. deleteLogEntries removes one path's history, and deleteEntries removes rows
 * older than a cutoff. Path parameters are bound through the JDBCPreparedStatement UTF-8 setter,
 * so the connection must hand back that type, and each SQLException is rethrown inside an
 * InternalException carrying a location tag.
 */
package com.bridelin.fileSystem.logger.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AccessLogSql
	{

	/**
	 * Inserts one log row and commits on the same connection. The parameters fill the ten
	 * placeholders in column order; for example, p_revision goes to VERSION_ID and p_owner goes to
	 * OWNER_PRINCIPAL_ID.
	 */
	public void addEntry(JDBCConnection p_dbcon, String p_fullPath, int p_virtualServer, int p_revision, int p_userPrincipalID, String p_action,
			Timestamp p_rightNow, String p_IP, String p_extraInfo, long p_fileSize, int p_owner)
			throws InternalException
		{
            PreparedStatement l_stmt=null;
            try{
               try{
                  l_stmt=p_dbcon.prepareStatement("INSERT INTO XYF_LOGS (FULL_PATH, "
                                     + "VIRTUAL_SERVER, VERSION_ID, ACCESSING_PRINCIPAL_ID, ACTION, "
                                     +"ACCESS_DATE, IP_ADDRESS, EXTRA_INFO, FILE_SIZE, OWNER_PRINCIPAL_ID) VALUES "
                                     +"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                  ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fullPath);
                  l_stmt.setInt(2, p_virtualServer);
                  l_stmt.setInt(3, p_revision);
                  l_stmt.setInt(4, p_userPrincipalID);
                  l_stmt.setString(5, p_action);
                  l_stmt.setTimestamp(6, p_rightNow);
                  l_stmt.setString(7, p_IP);
                  l_stmt.setString(8, p_extraInfo);
                  l_stmt.setLong(9, p_fileSize);
                  l_stmt.setInt(10, p_owner);
                  
                  l_stmt.execute();
                  // Reached only when execute succeeded, so a failed insert is never committed.
                  // The finally block closes the statement either way, and a failure from close is
                  // wrapped the same way as one from execute.
                  p_dbcon.commit();
               }finally{
                  if(l_stmt!=null){ 
                    l_stmt.close();
                    l_stmt = null;
                  }
               }
            }catch(SQLException l_sqe){
               throw new InternalException("AccessLogSql:80",l_sqe);
            }
		}

	/**
	 * Deletes every row for the path on that virtual server. Unlike addEntry, no commit is issued
	 * here, so the change is settled by what the caller later does with p_dbcon.
	 */
	public void deleteLogEntries(JDBCConnection p_dbcon, String p_fileFullPath, int p_virtualServer)
			throws InternalException
		{
            PreparedStatement l_stmt=null;

            try
            {
               try
               {
                  l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_LOGS WHERE "
                        + "FULL_PATH = ? AND VIRTUAL_SERVER = ?");

                  ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fileFullPath);
                  l_stmt.setInt(2, p_virtualServer);
                  l_stmt.execute();
               } finally {
                  if(l_stmt!=null){ 
                    l_stmt.close();
                    l_stmt = null;
                  }
               }
            } catch (SQLException l_sqe){
               throw new InternalException("AccessLogSql:104",l_sqe );
            }
		}

	/**
	 * The WHERE clause fixes the path, so ordering by FULL_PATH first changes nothing and rows
	 * come back oldest access first.
	 */
	public JDBCResultSet getLogEntries(JDBCConnection p_dbcon, String p_fileFullPath, int p_virtualServer)
			throws InternalException
		{
            JDBCResultSet l_return;
            PreparedStatement l_stmt=null;
            ResultSet l_rset=null;
            try{
               l_stmt = p_dbcon.prepareStatement("SELECT VERSION_ID, ACCESSING_PRINCIPAL_ID, "
                  + "ACTION, ACCESS_DATE, IP_ADDRESS, EXTRA_INFO, FILE_SIZE, OWNER_PRINCIPAL_ID FROM "
                  + "XYF_LOGS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? ORDER BY FULL_PATH, ACCESS_DATE ASC");
               
               ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fileFullPath);
               l_stmt.setInt(2, p_virtualServer);
               l_rset=l_stmt.executeQuery();
               // On success the statement and result set stay open and are both passed to
               // getJDBCResultSet, so releasing them rests with whoever holds the returned object.
               // They are closed here only on failure.
               l_return= p_dbcon.getJDBCResultSet(l_stmt,l_rset);
               return l_return;
            } catch (SQLException l_sqe) {
               try {
                  if(l_rset!=null){
                   l_rset.close();
                  }
                  if(l_stmt!=null){
                    l_stmt.close();
                  }
               } catch (SQLException l_sqe2){}
               throw new InternalException("AccessLogSql:137",l_sqe);
            }
        }
        
        
        /*
         * access method to deal with last owner logging information for deleted file entries.
         */
	public String getDeletedEntryLastOwner(JDBCConnection p_dbcon, String p_entryName, int p_virtualServer)
			    throws InternalException
		{
            PreparedStatement l_stmt=null;
            ResultSet l_rset=null;
            String l_owner=null;
            try{
                l_stmt = p_dbcon.prepareStatement("SELECT OWNER_PRINCIPAL_ID "
                    + "FROM XYF_LOGS "
                    + " WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? "
                    +" ORDER BY ACCESS_DATE ASC");
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_entryName);
                l_stmt.setInt(2, p_virtualServer);
                l_rset=l_stmt.executeQuery();
                // Each row overwrites the previous one, so with ascending dates the result is the
                // owner of the most recent row. For example, rows dated day 1 with owner 5 and day
                // 3 with owner 9 yield "9". No matching rows leaves null.
                while (l_rset.next()){
                    // The integer owner id is read back as a string.
                    l_owner=l_rset.getString(1);
                  }
               l_rset.close();
               l_rset=null;
               l_stmt.close();
               l_stmt=null;
               return l_owner;
            } catch (SQLException l_sqe){
               try {
                  if(l_rset!=null){
                   l_rset.close();
                  }
                  if(l_stmt!=null){
                   l_stmt.close();
                  }
               } catch (SQLException l_sqe2){}
               throw new InternalException("AccessLogSql:171",l_sqe);
            }
          
        }

	public void deleteEntries(JDBCConnection p_dbcon, Timestamp p_dateCutoff)
			throws InternalException
		{
            PreparedStatement l_stmt=null;
            try {
               try {
                  // The comparison is strictly earlier, so a row stamped exactly at p_dateCutoff
                  // survives. As in deleteLogEntries, no commit follows.
                  l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_LOGS WHERE ACCESS_DATE < ? ");
                  l_stmt.setTimestamp(1, p_dateCutoff);
                  l_stmt.executeUpdate();
               } finally {
                  if(l_stmt!=null){ 
                    l_stmt.close();
                    l_stmt = null;
                  }
               }
            } catch (SQLException l_sqe){
               throw new InternalException("AccessLogSql:191",l_sqe);
            }
        }

   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/logger/sql/AccessLogSql.java,v 42.0 2003/12/05 01:58:18 devuser1 Exp $");
}
