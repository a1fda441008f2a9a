/*
 * Maps namespace names to integer IDs and back through XY_NAMESPACES. Both lookups bind their key,
 * run the query on the caller's connection and return the still-open statement and result set
 * wrapped together, so the caller reads and releases them. create inserts one pair and commits at
 * once.
 */
package com.bridelin.fileSystem.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NamespaceSql {  

  
  /**
   * The wrapper's rows hold the NAMESPACE_ID for the name; an unknown name gives an empty result,
   * not an error.
   */
  public JDBCResultSet findFromName(JDBCConnection p_dbcon, String p_namespace) throws InternalException {
    
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try { 

      String l_query = "SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?";
      l_stmt = p_dbcon.prepareStatement(l_query);
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_namespace);
      l_rset = l_stmt.executeQuery();

      // On success nothing is closed here, because the statement and result set pass to the
      // wrapper; closing them would leave the caller with a dead cursor.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

    }
    catch (SQLException l_sqe) {
      // Close whatever was opened before rethrowing.
      try {
        // Closing happens only on failure, and an error while closing is swallowed so that the
        // first SQLException is the one wrapped.
        if(l_rset != null) l_rset.close();
        if(l_stmt != null) l_stmt.close();
      }
      catch(SQLException l_sqe2) {}
      throw new InternalException("NamespaceSql:67", l_sqe);
    }

  }

  
  /**
   * Reverse lookup that yields the NAMESPACE_NAME for an ID, with the same hand-over of statement
   * and result set.
   */
  public JDBCResultSet findFromID(JDBCConnection p_dbcon, int p_namespaceID) throws InternalException {
    
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try { 

      String l_query = "SELECT NAMESPACE_NAME FROM XY_NAMESPACES WHERE NAMESPACE_ID = ?";
      l_stmt = p_dbcon.prepareStatement(l_query);
      l_stmt.setInt(1, p_namespaceID);
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);

    }
    catch (SQLException l_sqe) {
      // Close whatever was opened before rethrowing.
      try{
        if(l_rset != null) l_rset.close();
        if(l_stmt != null) l_stmt.close();
      }
      catch(SQLException l_sqe2) {}
      throw new InternalException("NamespaceSql:93", l_sqe);
    }

  }
  

  public void create(JDBCConnection p_dbcon, int p_namespaceID, String p_namespace) throws InternalException {

    PreparedStatement l_stmt = null;

    try {

      try {
        
        String l_query = "INSERT INTO XY_NAMESPACES "
                       +   "(NAMESPACE_ID, NAMESPACE_NAME) VALUES (?, ?)";
        l_stmt = p_dbcon.prepareStatement(l_query);
        l_stmt.setInt(1, p_namespaceID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_namespace);
        l_stmt.execute();
        
        // The commit applies to the whole shared connection, so any other uncommitted work on it
        // is committed too.
        p_dbcon.commit();

      }
      finally {
        // The statement is closed whether the insert succeeded or failed; an error from close is
        // itself reported through the outer catch.
        if(l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

    }
    catch (SQLException l_sqe) {
      throw new InternalException("NamespaceSql:117", l_sqe);
    }

  }


  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/NamespaceSql.java,v 42.1 2004/04/13 05:37:42 wiggs Exp $");
}
