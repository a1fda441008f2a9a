/*
 * Reads, adds and removes language codes in XY_LANGUAGES over a connection the caller supplies.
 * The query method passes its open statement and result set to the connection's getJDBCResultSet,
 * and closes them itself only when an SQLException occurs. The two write methods always close
 * their statement in a finally block. Every SQLException leaves as an InternalException tagged
 * with the class name and a distinct number.
 */
package com.bridelin.common.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LanguageSql
{
  public JDBCResultSet getLanguages( JDBCConnection p_dbcon ) throws InternalException
  {
     PreparedStatement l_stmt = null;
     ResultSet l_rset = null;
     try
     {
       // Returns every row's LANGUAGE_CODE with no filter or ordering, so an empty table gives an
       // empty result and not an error.
       l_stmt = p_dbcon.prepareStatement( ""
         +"SELECT LANGUAGE_CODE "
         +"FROM XY_LANGUAGES" );

       l_rset = l_stmt.executeQuery();

       return p_dbcon.getJDBCResultSet( l_stmt, l_rset );
     }
     catch( SQLException l_sqe )
     {
       // Failures while closing are swallowed, so the first SQLException is the one that gets
       // wrapped and thrown.
       try {
         if( l_rset != null ) l_rset.close();
         if( l_stmt != null ) l_stmt.close();
       } catch( SQLException l_sqe2 ) {}

       throw new InternalException( "LanguageSql:10", l_sqe );
     }
  }

  /**
   * Insert-if-absent. Selecting from BRIDELIN_DUAL under NOT EXISTS makes re-adding an existing code
   * a no-op instead of a duplicate row.
   */
  public void addLanguage( JDBCConnection p_dbcon, String p_langCode, Timestamp p_creationDate, String p_creatingUser ) throws InternalException
  {
      PreparedStatement l_stmt = null;
      try
      {
          try {
              l_stmt = p_dbcon.prepareStatement(""
              +"INSERT INTO XY_LANGUAGES "
              +"(LANGUAGE_CODE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY) "
              +"SELECT ?, ?, ?, ?, ? "
              +"FROM BRIDELIN_DUAL "
              +"WHERE NOT EXISTS "
              +"(SELECT -1 FROM XY_LANGUAGES "
              +"WHERE LANGUAGE_CODE = ?)" );
              
              // The code is bound twice: at 1 for the new row and at 6 for the NOT EXISTS check.
              // The date and user likewise fill both the creation and the last-update columns.
              l_stmt.setString(1, p_langCode);
              l_stmt.setTimestamp(2, p_creationDate);
              ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_creatingUser);
              l_stmt.setTimestamp(4, p_creationDate);
              ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_creatingUser);
              l_stmt.setString(6, p_langCode);
              l_stmt.execute();
          }
          
          finally {
              if(l_stmt != null) {
                  l_stmt.close();
                  l_stmt = null;
              }
          }
      }
      catch (SQLException l_sqe) {
          throw new InternalException("LanguageSql:20", l_sqe);
      }
  }//end addLanguage method
  
  public void deleteLanguage( JDBCConnection p_dbcon, String p_langCode ) throws InternalException
  {
      PreparedStatement l_stmt = null;
      try
      {
          try {
              l_stmt = p_dbcon.prepareStatement(
              "DELETE FROM XY_LANGUAGES WHERE LANGUAGE_CODE = ?");
              
              l_stmt.setString(1, p_langCode);
              // An unknown code deletes no rows and raises no error, since the update count is
              // never checked.
              l_stmt.execute();
          }
          
          finally {
              if(l_stmt != null) {
                  l_stmt.close();
                  l_stmt = null;
              }
          }
      }
      catch (SQLException l_sqe) {
          throw new InternalException("LanguageSql:30", l_sqe);
      }
  }
  
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/sql/LanguageSql.java,v 42.0 2003/12/05 01:58:14 devuser3 Exp $");
    
}//end LanguageSql
