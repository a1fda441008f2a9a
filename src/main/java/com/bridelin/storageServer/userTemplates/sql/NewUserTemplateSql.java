/*
 * Manages the XY_USER_TEMPLATE table, whose rows describe new-user templates with a name,
 * description, default flag, trash path and the ID of their root directory template.
 * getNewUserTemplates returns an open JDBCResultSet, while the write methods each prepare one
 * statement, bind its parameters by position and close it in a finally block. Names, descriptions
 * and trash paths are bound through JDBCPreparedStatement.setUTF8String, which requires the
 * connection to hand back statements of that type. setDefault is the method that keeps at most one
 * row flagged as default when turning a flag on.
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
 *  The purpose of this class is to own the SQL for the new user templates in the database.
 * 
 */

public class NewUserTemplateSql 
{

  /**
   * Reads every row of the table with no filter or ORDER BY, so row order is whatever the database
   * returns. The statement and result set remain open inside the returned wrapper and are closed
   * here only when a SQLException occurs.
   */
  public JDBCResultSet getNewUserTemplates(JDBCConnection p_dbConn) throws InternalException{
    JDBCResultSet l_stmtRset = null;    
	PreparedStatement l_stmt = null; 
    ResultSet l_rset = null;
    try{
      String l_sql = "SELECT TEMPLATE_ID, NAME, DESCRIPTION, DEFAULT_FLAG, TRASH_PATH "+
        "FROM XY_USER_TEMPLATE ";
      l_stmt = p_dbConn.prepareStatement(l_sql);
      l_rset = l_stmt.executeQuery();
      l_stmtRset = p_dbConn.getJDBCResultSet(l_stmt,l_rset);
      return l_stmtRset;
    }catch(SQLException l_sqlEx){
      try{if(l_rset != null) l_rset.close();if(l_stmt != null) l_stmt.close();}
      catch(SQLException l_sqlEx2){}
      String l_msg = "NewUserTemplateSql.getNewUserTemplates():118 ";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }


  /**
   * The insert happens only if no row already has this TEMPLATE_ID, because the values come from a
   * single BRIDELIN_DUAL row filtered by NOT EXISTS. Placeholder 7 repeats the ID for that check.
   */
  public void create(JDBCConnection p_dbConn,int p_id, 
                     String p_name, String p_desc,
                     int p_rootDirectoryTemplateID,String p_trash, 
                     boolean p_isDefault) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try {
        String l_sql =
          "INSERT INTO XY_USER_TEMPLATE "+
          "  (TEMPLATE_ID, NAME,  DESCRIPTION, DEFAULT_FLAG, ROOT_DIR_CFG, TRASH_PATH) "+
          " SELECT ?, ?, ?, ?, ?, ? "+
          " FROM BRIDELIN_DUAL "+
          " WHERE NOT EXISTS "+
          " (SELECT 1 FROM XY_USER_TEMPLATE WHERE (TEMPLATE_ID = ?)) ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_stmt.setInt(1,p_id);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_name);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(3,p_desc);
        // Unlike setDefault, this writes the flag on one row only, so creating a default template
        // here does not clear the flag on others.
        l_stmt.setString(4,(p_isDefault?"Y":"N"));
        l_stmt.setInt(5,p_rootDirectoryTemplateID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(6,p_trash);
        l_stmt.setInt(7,p_id);
        int l_numInserted = l_stmt.executeUpdate();
        // A duplicate TEMPLATE_ID makes executeUpdate return 0, and this throws an
        // InternalException without a SQLException cause; the finally block still closes the
        // statement first.
        if (l_numInserted != 1) {
          String l_msg = "NewUserTemplateSql.create():158"; 
          throw new InternalException(l_msg);
        }
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "NewUserTemplateSql.create():165 "; 
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Replaces all five editable columns of one template by ID. The affected row count is not
   * checked, so an unknown ID leaves the table unchanged without an error.
   */
  public void update(JDBCConnection p_dbConn,int p_id, 
                     String p_name, String p_desc,
                     int p_rootDirectoryTemplateID, String p_trash, 
                     boolean p_isDefault) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = 
          "UPDATE XY_USER_TEMPLATE "+
          "SET "+
          "  NAME = ?, "+
          "  DESCRIPTION = ?, "+
          "  DEFAULT_FLAG = ?, "+
          "  ROOT_DIR_CFG = ?, "+
          "  TRASH_PATH = ? "+
          "WHERE TEMPLATE_ID = ? ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_desc);
        l_stmt.setString(3,(p_isDefault?"Y":"N"));
        l_stmt.setInt(4,p_rootDirectoryTemplateID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(5,p_trash);
        l_stmt.setInt(6,p_id);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "NewUserTemplateSql.update():207 ";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Matches on NAME rather than TEMPLATE_ID, so every row sharing that name is removed, and a name
   * with no match deletes nothing silently.
   */
  public void delete(JDBCConnection p_dbConn,
                     String p_name) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = 
          "DELETE FROM XY_USER_TEMPLATE "+
          " WHERE NAME = ? ";
        l_stmt = p_dbConn.prepareStatement(l_sql);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "NewUserTemplateSql.delete():239 - Exception";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  /**
   * Builds one of two UPDATE statements, and both bind the template ID as their single
   * placeholder.
   */
  public void setDefault(JDBCConnection p_dbConn,
						 int p_id,
						 boolean p_default) throws InternalException{
    PreparedStatement l_stmt = null;
    try{
      try{
        String l_sql = "UPDATE XY_USER_TEMPLATE SET  ";
		// Turning the flag off touches only the given row. Turning it on has no WHERE clause and
		// rewrites every row: with templates 1, 2 and 3 where 2 is the default, setDefault for 3
		// with true leaves 3 as "Y" and 1 and 2 as "N", and an ID that matches no row leaves every
		// row at "N".
		if(p_default == false){
			l_sql += " DEFAULT_FLAG = 'N' "+
				"WHERE TEMPLATE_ID = ? ";
		}
		else {
			// make this template the only default one
			l_sql += " DEFAULT_FLAG = CASE WHEN TEMPLATE_ID = ? THEN 'Y' "+
				"ELSE 'N' END ";
		}
        l_stmt = p_dbConn.prepareStatement(l_sql);
        l_stmt.setInt(1,p_id);
        l_stmt.executeUpdate();
      }finally{
        if(l_stmt != null)l_stmt.close();
      }
    }catch(SQLException l_sqlEx){
      String l_msg = "NewUserTemplateSql.setDefault():253 - Exception";
      throw new InternalException(l_msg,l_sqlEx);
    }
  }

  public static String m_className = "com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql";
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/NewUserTemplateSql.java,v 42.3 2004/05/26 17:35:35 devuser1 Exp $");
}
