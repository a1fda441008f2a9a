/*
 * Stores per-principal access rules for directory templates in the XY_ACL_CFG table, one row for
 * each pair of DIR_CFG_ID and PRINCIPAL_ID. Each row holds four permission flags (read, write,
 * delete, permission) and four matching CHILD_INHERIT flags, all written as "Y" or "N" from Java
 * booleans. The lookup returns an open JDBCResultSet for every principal on a directory template.
 * Update, delete and create address a single row by that pair, bind the principal through
 * setUTF8String, and close their statement in a finally block. SQL failures surface as
 * InternalException.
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
 *  The purpose of this class is to own the SQL for the permissions templates in the database.
 * 
 */

public class PermissionsTemplateSql 
{

  /**
   * Lists every principal entry on one directory template; the rows carry the raw "Y" and "N"
   * strings, and a template with no entries yields an empty result. On success the statement and
   * result set stay open inside the returned wrapper.
   */
  public JDBCResultSet getPermissionsTemplatesForDirectoryTemplate(JDBCConnection p_dbConn, int p_dirCfgID) throws InternalException{
    JDBCResultSet l_stmtRset = null;    
    PreparedStatement l_stmt = null; 
    ResultSet l_rset = null;
    try{
      String l_sql = "SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION "+
        "FROM XY_ACL_CFG " +
        "  WHERE DIR_CFG_ID = ? ";
      l_stmt = p_dbConn.prepareStatement(l_sql);
      l_stmt.setInt(1, p_dirCfgID);
      l_rset = l_stmt.executeQuery();
      l_stmtRset = p_dbConn.getJDBCResultSet(l_stmt,l_rset);
      return l_stmtRset;
    }catch(SQLException l_sqlEx){
      try{if(l_rset != null) l_rset.close();if(l_stmt != null) l_stmt.close();}
      catch(SQLException l_sqlEx2){}
      String l_msg = "PermissionsTemplateSql.getPermissionsTemplatesForDirectoryTemplate():88";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }


  /**
   * Rewrites all eight flags of the row for this directory template and principal. The update
   * count is ignored, so if the pair has no row nothing is written and no error is raised, which
   * means callers must use create to add an entry.
   */
  public void update(JDBCConnection p_dbConn,int p_dirCfgID,
                     String p_principalID,
                     boolean p_read, boolean p_write, boolean p_delete,
                     boolean p_permission,
                     boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete,
                     boolean p_childInheritPermission) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = "UPDATE XY_ACL_CFG "+
          "SET READ_FLAG = ?, WRITE_FLAG = ?, DELETE_FLAG = ?, PERMISSION_FLAG = ?, "+
          "CHILD_INHERIT_READ = ?, CHILD_INHERIT_WRITE = ?, CHILD_INHERIT_DELETE = ?, CHILD_INHERIT_PERMISSION = ? "+
          "WHERE (DIR_CFG_ID = ? AND PRINCIPAL_ID = ?)";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        // Each boolean becomes "Y" when true and "N" otherwise. The placeholders 1 to 8 follow the
        // column order of the SET clause, so reordering the SQL means renumbering these calls.
        String l_read = "N";
        if(p_read) l_read = "Y";
        l_stmt.setString(1,l_read);
        String l_write = "N";
        if(p_write) l_write = "Y";
        l_stmt.setString(2,l_write);
        String l_delete = "N";
        if(p_delete) l_delete = "Y";
        l_stmt.setString(3,l_delete);
        String l_permission = "N";
        if(p_permission) l_permission = "Y";
        l_stmt.setString(4,l_permission);
        String l_childInheritRead = "N";
        if(p_childInheritRead) l_childInheritRead = "Y";
        l_stmt.setString(5,l_childInheritRead);
        String l_childInheritWrite = "N";
        if(p_childInheritWrite) l_childInheritWrite = "Y";
        l_stmt.setString(6,l_childInheritWrite);
        String l_childInheritDelete = "N";
        if(p_childInheritDelete) l_childInheritDelete = "Y";
        l_stmt.setString(7,l_childInheritDelete);
        String l_childInheritPermission = "N";
        if(p_childInheritPermission) l_childInheritPermission = "Y";
        l_stmt.setString(8,l_childInheritPermission);
        // The key pair comes last in this statement, directory ID at 9 and principal at 10, which
        // is the reverse of the order used in create.
        l_stmt.setInt(9, p_dirCfgID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(10, p_principalID);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "PermissionsTemplateSql.update():217 - Exception";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Deletes the single entry for this directory template and principal; a pair with no row is not
   * reported.
   */
  public void delete(JDBCConnection p_dbConn,int p_dirCfgID,String p_principalID) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = "DELETE FROM XY_ACL_CFG "+
          " WHERE (DIR_CFG_ID = ? AND PRINCIPAL_ID = ?)";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_stmt.setInt(1,p_dirCfgID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "PermissionsTemplateSql.delete():244";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }


  /**
   * Adds an entry only when the pair is not already present: the values are selected from one
   * BRIDELIN_DUAL row that the NOT EXISTS subquery filters out if a matching row exists.
   */
  public void create(JDBCConnection p_dbConn,int p_dirCfgID,
                     String p_principalID,
                     boolean p_read, boolean p_write, boolean p_delete,
                     boolean p_permission,
                     boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete,
                     boolean p_childInheritPermission) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try {
        String l_sql =
          "INSERT INTO XY_ACL_CFG "+
          "  (PRINCIPAL_ID, DIR_CFG_ID, "+ 
          " READ_FLAG, WRITE_FLAG, "+
          " DELETE_FLAG, PERMISSION_FLAG, "+
          " CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, "+
          " CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION) "+
          " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "+
          " FROM BRIDELIN_DUAL "+
          " WHERE NOT EXISTS "+
          " (SELECT 1 FROM XY_ACL_CFG WHERE (PRINCIPAL_ID = ? AND DIR_CFG_ID = ?)) ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_principalID);
        // Here the principal is bound first and the directory ID second, to match the INSERT
        // column list, which starts with PRINCIPAL_ID.
        l_stmt.setInt(2,p_dirCfgID);
        String l_read = "N";
        if(p_read) l_read = "Y";
        l_stmt.setString(3,l_read);
        String l_write = "N";
        if(p_write) l_write = "Y";
        l_stmt.setString(4,l_write);
        String l_delete = "N";
        if(p_delete) l_delete = "Y";
        l_stmt.setString(5,l_delete);
        String l_permission = "N";
        if(p_permission) l_permission = "Y";
        l_stmt.setString(6,l_permission);
        String l_childInheritRead = "N";
        if(p_childInheritRead) l_childInheritRead = "Y";
        l_stmt.setString(7,l_childInheritRead);
        String l_childInheritWrite = "N";
        if(p_childInheritWrite) l_childInheritWrite = "Y";
        l_stmt.setString(8,l_childInheritWrite);
        String l_childInheritDelete = "N";
        if(p_childInheritDelete) l_childInheritDelete = "Y";
        l_stmt.setString(9,l_childInheritDelete);
        String l_childInheritPermission = "N";
        if(p_childInheritPermission) l_childInheritPermission = "Y";
        l_stmt.setString(10,l_childInheritPermission);
	((JDBCPreparedStatement)l_stmt).setUTF8String(11,p_principalID);
	// Placeholders 11 and 12 repeat the principal and directory ID for the NOT EXISTS check and
	// must equal the values bound at 1 and 2. Otherwise the duplicate check looks at a different
	// pair than the one being inserted.
	l_stmt.setInt(12, p_dirCfgID);
        int l_numInserted = l_stmt.executeUpdate();
        // For example, if principal "p" already has a row on directory template 5, the guarded
        // SELECT yields nothing, executeUpdate returns 0, and an InternalException with no SQL
        // cause is thrown.
        if (l_numInserted != 1) {
          String l_msg = "PermissionsTemplateSql.create():361"; 
          throw new InternalException(l_msg);
        }
      }finally{
        // The statement is closed here whether the insert succeeds, hits a duplicate or fails with
        // a SQLException.
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "PermissionsTemplateSql.create():369";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }



  public static String m_className = "com.bridelin.custom.dirservice.homecfg.sql.PermissionsTemplateSql";
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/PermissionsTemplateSql.java,v 42.0 2003/12/05 01:58:35 devuser2 Exp $");
}
