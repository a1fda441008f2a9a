package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Database work for the directory size manager: expiring pending size offsets and applying
 * committed ones to XYF_FILES.
 */
public class DirectorySizeManagerThreadSql {	
  
  /**	
   * Deletes rows in the XYF_SIZE_OFFSET table with a request time older than the passed p_expiration timestamp.
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @param p_expiration
   * @return rows deleted
   * @throws InternalException database problem
   */
  
    public int removeExpired(JDBCConnection p_dbcon, Timestamp p_expiration) throws InternalException
    { //begin removeExpired()
        PreparedStatement l_stmt = null;
        
        try{
          try{
	      // The ?::TIMESTAMPTZ form is a PostgreSQL cast that turns the bound timestamp into a
	      // timestamp with time zone before it is compared with REQ_TIME. Rows whose REQ_TIME
	      // equals p_expiration are kept.
	      l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET WHERE REQ_TIME < ?::"
				    + "TIMESTAMPTZ ");
	      l_stmt.setTimestamp(1, p_expiration);
          
	      return(l_stmt.executeUpdate());
          }
          finally { //begin finally
	      if (l_stmt!=null)
	        l_stmt.close();
          } //end finally
        }
        catch(SQLException l_se) { //begin catch
        	throw new InternalException("DirectorySizeManagerThreadSql:51", l_se);
        } //end catch
	    
    } //end removeExpired()
    
  /**
   * Applies all committed offsets held in the XYF_SIZE_OFFSET_COMMITTED table.
   * <br><br>
   * @param p_dbcon JDBCConnection to the database
   * @throws InternalException database problem
   */
    public void applyCommitted(JDBCConnection p_dbcon) throws InternalException
    { //begin applyCommitted()
        PreparedStatement l_stmt1 = null; //update statement
        PreparedStatement l_stmt2 = null; //delete statement
        PreparedStatement l_checkStmt = null; //statement used to select the rows to be applied
        
        int l_fileID = 0;
        int l_offsetID = 0;
        long l_fileSize = 0;
        ResultSet l_rset = null; //storage for the rows to be applied;
        
        //SQL statements to check for committed offsets and update/delete them if found
        String l_checkSql = "SELECT OFFSET_ID, FILE_ID, FILE_SIZE FROM XYF_SIZE_OFFSET_COMMITTED LIMIT 1; ";
        // This one statement runs two commands on the driver: it adds the offset to the file size
        // and drops the matching pending offset. Parameters: 1 is the size delta, 2 is FILE_ID, 3
        // is OFFSET_ID.
        String l_updateSql1 = "UPDATE XYF_FILES SET FILE_SIZE = FILE_SIZE + ? WHERE FILE_ID = ?; DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?; ";
        String l_updateSql2 = "DELETE FROM XYF_SIZE_OFFSET_COMMITTED WHERE OFFSET_ID = ? AND FILE_ID = ? AND FILE_SIZE = ?; ";
        
        try {
          try {
            l_checkStmt = p_dbcon.prepareStatement(l_checkSql);
            l_stmt1 = p_dbcon.prepareStatement(l_updateSql1);
            l_stmt2 = p_dbcon.prepareStatement(l_updateSql2);
            
            // Each pass handles one committed row and commits it alone, so a failure undoes only
            // the current row. The loop ends only when the committed table returns no row.
            while(true)
            {
                // Re-executing the statement closes the result set from the previous pass, as JDBC
                // requires.
                l_rset = l_checkStmt.executeQuery();
                
                if (l_rset.next())
                {
                    l_offsetID = l_rset.getInt(1);
                    l_fileID = l_rset.getInt(2);
                    l_fileSize = l_rset.getLong(3);
                } else break; //break when no more rows are found
                
                l_stmt1.setLong(1, l_fileSize); //update the file size
                l_stmt1.setInt(2, l_fileID);
                l_stmt1.setInt(3, l_offsetID); //remove the pending offset
                
                l_stmt1.execute();
                
                //commit if the delete was successful
                l_stmt2.setInt(1, l_offsetID);
                l_stmt2.setInt(2, l_fileID);
                l_stmt2.setLong(3, l_fileSize);
                
                // A count other than 1 means another transaction already removed or changed this
                // row. Rolling back undoes the size update so the offset is not applied twice.
                int l_count = l_stmt2.executeUpdate();
                if (l_count != 1) {
                    p_dbcon.rollback();
                    continue;
                }
                
                p_dbcon.commit();
            }
          }
          finally{ //begin finally		
        	if (l_rset != null) l_rset.close();
            if (l_stmt1 != null) l_stmt1.close();
            if (l_stmt2 != null) l_stmt2.close();
            if (l_checkStmt != null) l_checkStmt.close();
          }
        }
        catch (SQLException l_se) { //begin catch
            // The rollback discards the current row's uncommitted update. A failed rollback is
            // ignored so that the original exception is the one reported.
            try {p_dbcon.rollback();} catch (SQLException l_sqe2) {}
            throw new InternalException("DirSizeMgrThrdSql:109", l_se);
        }
    }
    
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/DirectorySizeManagerThreadSql.java,v 42.0 2003/12/05 01:58:20 jdoe Exp $");
}
