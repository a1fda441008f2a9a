/*
 * Gives the Oracle SQL for steps of the global schema upgrade in GlobalSchemaUpgradeFrom41To42. It
 * adds an NVARCHAR2 column to XY_FILE_PROPERTIES and decodes private group display names. The
 * index-rename and table-repopulate steps use the same rename-or-roll-back and INSERT ... SELECT
 * approach as the earlier Oracle upgrade. setUTF8String binds each update parameter as NCHAR so
 * decoded names keep their characters.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

public class OracleGlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42
  {
  public OracleGlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
    {
    super(p_announcer);
    }

  /**
   * Adds the NVARCHAR2(2000) column; Oracle's ALTER TABLE ADD takes the column in parentheses.
   */
  public void stepAddShortString(UpgradeContext p_context) throws SQLException
    {
    // CHECKSTYLE:OFF
    p_context.getStatement().execute("ALTER TABLE XY_FILE_PROPERTIES ADD (SHORT_STRING_VALUE NVARCHAR2(2000))");
    // CHECKSTYLE:ON
    }


  /**
   * Decodes each private group display name that contains a percent sign and writes it back by old
   * name and group id. A row that fails is skipped, and the remaining rows are still processed.
   */
  public void stepUnHttpSafePrivateGroupNames(UpgradeContext p_context) throws SQLException
    {
    // CHECKSTYLE:OFF
    // retrieve from XY_PRIVATE_GROUPS
    Connection l_dbcon = p_context.getBridelinDbConnection();
    // With ^ as the escape character, ^% is a literal percent sign, so only display names
    // containing % match.
    String l_selectSql =
        " SELECT GROUP_PRINCIPAL_ID, DISPLAY_NAME" +
        " FROM XY_PRIVATE_GROUPS " +
        " WHERE DISPLAY_NAME LIKE N'%^%%' ESCAPE N'^' ";

    // update in XY_PRIVATE_GROUPS
    String l_updateSql = " UPDATE XY_PRIVATE_GROUPS" +
        " SET DISPLAY_NAME = ? " +
        " WHERE DISPLAY_NAME = ? AND " +
        "GROUP_PRINCIPAL_ID = ? ";

    PreparedStatement l_selectPstmt = null;
    PreparedStatement l_updatePstmt = null;
    ResultSet l_rset = null;
    try
      {
      // Both statements are prepared once, and the update is rebound for every selected row.
      l_selectPstmt = l_dbcon.prepareStatement(l_selectSql);
      l_updatePstmt = l_dbcon.prepareStatement(l_updateSql);
      l_rset = l_selectPstmt.executeQuery();
      while(l_rset.next())
        {
        String l_groupPrinID = l_rset.getString(1);
        String l_displayName = l_rset.getString(2);
        String l_newDisplayName = null;

        try
          {
          // InstallerUtil.httpSafe2String decodes the name; an IllegalArgumentException from it
          // leaves that row unchanged.
          l_newDisplayName = InstallerUtil.httpSafe2String(l_displayName);
          setUTF8String(l_updatePstmt, 1, l_newDisplayName);
          setUTF8String(l_updatePstmt, 2, l_displayName);
          // The group id is also bound as NCHAR, through the same helper as the names.
          setUTF8String(l_updatePstmt, 3, l_groupPrinID);
          // Matching on both the old display name and the group id limits the update to the row
          // just read.
          l_updatePstmt.executeUpdate();
          }
        catch(IllegalArgumentException l_iae)
          {
          // names that cannot be decoded are left unchanged
          }
        catch(Exception l_e)
          {
          }
        }
      }
    // CHECKSTYLE:ON
    finally
      {
      // Each resource is closed only if it was created, because preparing or executing may have
      // failed first.
      if(l_rset != null)
        {
        l_rset.close();
        l_rset = null;
        }
      if(l_selectPstmt != null)
        {
        l_selectPstmt.close();
        l_selectPstmt = null;
        }
      if(l_updatePstmt != null)
        {
        l_updatePstmt.close();
        l_updatePstmt = null;
        }
      }
    }


  protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
    {
    // CHECKSTYLE:OFF
    try
      {
      // A failed rename is rolled back and not rethrown, so an index that was already renamed does
      // not stop the upgrade.
      p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
      }
    catch(SQLException l_sqe)
      {
      // If the index is already renamed, keep going;
      // if the index wasn't renamed because of something serious, the next step will signal
      // an error
      try
        {
        p_dbcon.rollback();
        }
      catch(SQLException l_sqe2)
        {
        }
      }
    // CHECKSTYLE:ON
    }


  /**
   * The same column array builds both the insert list and the select list. UTF-8 string columns
   * are wrapped in TRANSLATE ... USING NCHAR_CS, and the rows are read from the table named by
   * InstallerUtil.truncateTableName.
   */
  protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException
    {
    //insert into ${table_name} (${column_list}1) select ${column_list}2 from v400_${table_name}
    StringBuffer l_sql = new StringBuffer("INSERT INTO ");
    l_sql.append(p_table.getName());
    l_sql.append(" (");
    StringBuffer l_table2sql = new StringBuffer(); // unused
    Column[] l_columns = p_table.getColumns(4, 1, 1);
    for(int i=0;i<l_columns.length;i++)
      {
      l_sql.append(l_columns[i].getName());
      if(i+1<l_columns.length)
        {
        l_sql.append(",");
        }
      }

    l_sql.append(") SELECT ");
    boolean l_isUTF8 = false;
    for(int i=0;i<l_columns.length;i++)
      {
      // The flag is reset for each column so that only UTF-8 string columns are wrapped.
      l_isUTF8 = false;
      if((l_columns[i] instanceof StringColumn) && ((StringColumn)l_columns[i]).isUTF8())
        {
        l_isUTF8 = true;
        l_sql.append("TRANSLATE(");
        }
      l_sql.append(l_columns[i].getName());
      if(l_isUTF8)
        {
        l_sql.append(" USING NCHAR_CS)");
        }
      if(i+1<l_columns.length)
        {
        l_sql.append(",");
        }
      }
    l_sql.append(" FROM ");
    l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
    // The insert is executed without a commit in this method.
    p_regStmt.execute(l_sql.toString());
    }


  /**
   * setFormOfUse must precede setString for the NCHAR form to apply. The cast requires an
   * OraclePreparedStatement.
   */
  protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException
    {
    ((OraclePreparedStatement)p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
    p_stmt.setString(p_parameterIndex, p_String);
    }

  /**
   * Registers this class's revision header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom41To42.java,v 1.13 2004/11/22 19:40:27 builder1 Exp $");

  }
