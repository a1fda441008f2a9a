/*
 * Reads and writes rows of the XY_DIR_CFG table, where directory templates form a tree linked
 * through PARENT_DIR_ID, and a user template points at its root row through
 * XY_USER_TEMPLATE.ROOT_DIR_CFG. The two query methods run a parameterised SELECT and hand the
 * still-open statement and result set back inside the JDBCResultSet built by the connection.
 * Create, update and delete each run one statement and close it in a finally block. Every method
 * works only on the caller's JDBCConnection, none of them commits, and a SQLException from the
 * main work is rethrown as an InternalException naming the method.
 */
package com.bridelin.storageServer.userTemplates.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

 /**
 *
 *  The purpose of this class is to own the SQL for the directory templates in the database.
 * 
 */

public class DirectoryTemplateSql 
{

  /**
   * Returns only the direct children of the given parent, one level down, so walking a whole tree
   * means calling this again for each returned DIR_CFG_ID. A parent with no children yields an
   * empty result rather than an error.
   */
  public JDBCResultSet getChildDirectoryTemplates(JDBCConnection p_dbConn,int p_parentDirectoryTemplateID) throws InternalException{
    JDBCResultSet l_stmtRset = null;    
	PreparedStatement l_stmt = null; 
    ResultSet l_rset = null;
    try{
      String l_sql = "SELECT DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID "+
        "FROM XY_DIR_CFG "+
        "WHERE PARENT_DIR_ID = ? ";
      l_stmt = p_dbConn.prepareStatement(l_sql);
      l_stmt.setInt(1,p_parentDirectoryTemplateID);
      l_rset = l_stmt.executeQuery();
      // The statement and result set stay open past this return because the JDBCResultSet wraps
      // both, so they are not closed here on success.
      l_stmtRset = p_dbConn.getJDBCResultSet(l_stmt,l_rset);
      return l_stmtRset;
    }catch(SQLException l_sqlEx){
      // Cleanup only runs on failure, and any error from closing is swallowed so that the first
      // SQLException is the one wrapped and thrown.
      try{if(l_rset != null) l_rset.close();if(l_stmt != null) l_stmt.close();}
      catch(SQLException l_sqlEx2){}
      String l_msg = "DirectoryTemplateSql.getChildDirectoryTemplates():74";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }


  /**
   * Joins the two tables so the row returned is the directory template whose DIR_CFG_ID equals the
   * user template's ROOT_DIR_CFG; an unknown template ID gives an empty result.
   */
  public JDBCResultSet getHomeDirectoryTemplate(JDBCConnection p_dbConn,int p_templateID) throws InternalException{
    JDBCResultSet l_stmtRset = null;    
	PreparedStatement l_stmt = null; 
    ResultSet l_rset = null;
    try{
      String l_sql = "SELECT XD.DIR_CFG_ID, XD.NAME, XD.ROOT_FLAG, XD.PARENT_DIR_ID "+
        "FROM XY_DIR_CFG XD, XY_USER_TEMPLATE XU "+
        "WHERE XD.DIR_CFG_ID = XU.ROOT_DIR_CFG AND XU.TEMPLATE_ID = ?";
      l_stmt = p_dbConn.prepareStatement(l_sql);
      l_stmt.setInt(1,p_templateID);
      l_rset = l_stmt.executeQuery();
      l_stmtRset = p_dbConn.getJDBCResultSet(l_stmt,l_rset);
      return l_stmtRset;
    }catch(SQLException l_sqlEx){
      try{if(l_rset != null) l_rset.close();if(l_stmt != null) l_stmt.close();}
      catch(SQLException l_sqlEx2){}
      String l_msg = "DirectoryTemplateSql.getHomeDirectoryTemplate():111";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }


  /**
   * Inserts only when no row already has this ID, by selecting the values from BRIDELIN_DUAL under
   * a NOT EXISTS guard instead of relying on a key violation. The root flag is stored as "Y" or
   * "N".
   */
  public void create(JDBCConnection p_dbConn,int p_id, 
                     String p_name, boolean p_isRoot,
                     int p_parentDirID) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try {
        String l_sql =
          "INSERT INTO XY_DIR_CFG "+" (DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID)"+
          " SELECT ?, ?, ?, ? "+
          " FROM BRIDELIN_DUAL "+
          " WHERE NOT EXISTS "+
          " (SELECT 1 FROM XY_DIR_CFG WHERE (DIR_CFG_ID = ?)) ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_stmt.setInt(1,p_id);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_name);
        l_stmt.setString(3,(p_isRoot?"Y":"N"));
        l_stmt.setInt(4,p_parentDirID);
        // The same ID is bound a second time for the NOT EXISTS subquery, so placeholders 1 and 5
        // must stay equal.
        l_stmt.setInt(5,p_id);
        int l_numInserted = l_stmt.executeUpdate();
        // For example, if ID 7 already exists, the guarded SELECT yields no row, executeUpdate
        // returns 0 and this throws an InternalException with no cause and a message ending
        // "l_numInserted: 0".
        if (l_numInserted != 1) {
          String l_msg = "DirectoryTemplateSql.create():158 - l_numInserted: " + l_numInserted; 
          throw new InternalException(l_msg);
        }
      }finally{
        // This runs before either the row-count InternalException or a wrapped SQLException leaves
        // the method, so the statement is closed on every path.
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "DirectoryTemplateSql.create():170 - Exception"; 
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Overwrites name, root flag and parent for one ID; the update count is ignored, so an ID with
   * no row changes nothing and raises no error.
   */
  public void update(JDBCConnection p_dbConn,int p_id, 
                     String p_name, boolean p_isRoot,
                     int p_parentDirID) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = 
          "UPDATE XY_DIR_CFG "+
          "SET NAME = ?, ROOT_FLAG = ?, PARENT_DIR_ID = ? "+
          "WHERE DIR_CFG_ID = ? ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
        l_stmt.setString(2,(p_isRoot?"Y":"N"));
        l_stmt.setInt(3,p_parentDirID);
        l_stmt.setInt(4,p_id);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "DirectoryTemplateSql.update():250";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Removes only the row with this ID; rows whose PARENT_DIR_ID points at it are left in place,
   * and a missing ID is not reported.
   */
  public void delete(JDBCConnection p_dbConn,
                     int p_id) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = 
          "DELETE FROM XY_DIR_CFG "+
          " WHERE DIR_CFG_ID = ?  ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_stmt.setInt(1,p_id);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "DirectoryTemplateSql.delete():333 - Exception";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }




  public static String m_className = "com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql";
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/DirectoryTemplateSql.java,v 42.1 2003/12/12 20:06:33 devuser1 Exp $");
}
